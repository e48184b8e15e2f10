/*
 * Checks KMLReader by writing a KML body between KMLOverlayTest's HEAD and TAIL to a file on the
 * host's SD card, reading it back, and inspecting the reader's styles map, placemark list, ground
 * overlays and last point. Each test makes one read call, so the completion counter must stand at
 * exactly one afterwards.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/** KMLReader's rules: styles, each geometry kind, coordinates. */
public class KMLReaderTest extends AppTestCase {

    /**
     * Counts the reader's completion callbacks; JUnit makes a new instance for each test, so it
     * starts at 0 in each.
     */
    private int completed = 0;

    /**
     * Every call overwrites the same rules.kml. The tests expect the callback that bumps completed
     * to have run once by the time readKMLDocument returns.
     */
    private KMLReader read(String body) throws IOException {
        File file = new File(host.sdCard(), "rules.kml");
        // The try-with-resources closes and flushes the writer before the reader opens the file;
        // without it the body could be cut short.
        try (FileWriter out = new FileWriter(file)) {
            out.write(KMLOverlayTest.HEAD + body + KMLOverlayTest.TAIL);
        }
        KMLReader reader = new KMLReader(() -> completed++, host.app);
        reader.readKMLDocument(file.getPath());
        return reader;
    }

    @Test
    public void sharedStylesByIdKeepTheFirstOfARepeatedIdAndAStyleInAPlacemarkIsItsOwn() throws Exception {
        // The body's order checks that state resets between elements: an id-less Style, then a
        // Placemark with its own Style, then a second Style with id 's' (white, width 9) that must
        // not replace the first, then a Placemark style after that repeat.
        KMLReader kr = read("<Style id=\"s\"><LineStyle><color>7f0000ff</color><width>5</width></LineStyle>"
                + "<PolyStyle><color>4000ff00</color></PolyStyle></Style>"
                + "<Style><LineStyle><width>7</width></LineStyle></Style>"
                + "<Placemark><Style><LineStyle><color>ff00ff00</color><width>2</width></LineStyle></Style>"
                + "<LineString><coordinates>1,2,3 4,5,6</coordinates></LineString></Placemark>"
                + "<Style id=\"s\"><LineStyle><color>ffffffff</color><width>9</width></LineStyle></Style>"
                + "<Placemark><styleUrl>#s</styleUrl><LineString><coordinates>1,2,3 4,5,6</coordinates></LineString></Placemark>"
                + "<Placemark><Style><LineStyle><width>3</width></LineStyle></Style>"
                + "<LineString><coordinates>1,2,3 4,5,6</coordinates></LineString></Placemark>"
                + "<Style id=\"t\"><LabelStyle><color>ff0000ff</color></LabelStyle><LineStyle><width>4</width></LineStyle>"
                + "<PolyStyle><fill>1</fill></PolyStyle></Style>");
        assertEquals(1, completed);
        assertEquals("the first 's' and 't', none for the style without id", 2, kr.styles.size());
        assertNull("a label colour is not the line's", kr.styles.get("t").lineStyle.colour);
        assertNull("a polygon without colour keeps none", kr.styles.get("t").polyStyle.colour);
        KMLReader.Style shared = kr.styles.get("s");
        assertEquals(5f, shared.lineStyle.width.width, 0);
        // KML writes colour as aabbggrr, so 7f0000ff reads as alpha 7f, blue 00, green 00, red ff,
        // giving ARGB 0x7FFF0000; 4000ff00 below keeps its bytes because its blue and red are both
        // 00.
        assertEquals(0x7FFF0000, shared.lineStyle.colour.getARGB());
        assertEquals(0x4000FF00, shared.polyStyle.colour.getARGB());

        KMLReader.Style embedded = kr.placeMarks.get(0).embeddedStyle;
        assertEquals("embedded", embedded.id);
        assertEquals(2f, embedded.lineStyle.width.width, 0);
        assertEquals(0xFF00FF00, embedded.lineStyle.colour.getARGB());
        assertNull("no style carries over to the next placemark", kr.placeMarks.get(1).embeddedStyle);
        assertEquals("#s", kr.placeMarks.get(1).styleURL);
        assertEquals("a repeated id does not swallow the next embedded style",
                3f, kr.placeMarks.get(2).embeddedStyle.lineStyle.width.width, 0);
    }

    @Test
    public void eachGeometryKindAndCoordinatesWithAndWithoutAltitude() throws Exception {
        String ring = "<LinearRing><coordinates>1,1,1 2,1,1 2,2,1 1,1,1</coordinates></LinearRing>";
        KMLReader kr = read("<name>site</name><description>about</description><Placemark><name>line</name><LineString><coordinates>10.5,50.2,100 10.6,50.3,120</coordinates></LineString></Placemark>"
                + "<Placemark><Polygon><outerBoundaryIs>" + ring + "</outerBoundaryIs><innerBoundaryIs>" + ring
                + "</innerBoundaryIs><innerBoundaryIs>" + ring + "</innerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><Polygon><outerBoundaryIs>" + ring + "</outerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><Point><coordinates>7.5,45.5,3</coordinates></Point></Placemark>"
                + "<Placemark><Point><coordinates>7.5,45.5</coordinates></Point></Placemark>"
                + "<Placemark><Point><coordinates>7.5,45.5,0</coordinates></Point></Placemark>"
                + "<Placemark><MultiGeometry><Point><coordinates>8,46,1</coordinates></Point>"
                + "<LineString><coordinates>8,46,1 9,47,1</coordinates></LineString><Polygon><outerBoundaryIs>" + ring
                + "</outerBoundaryIs></Polygon></MultiGeometry></Placemark>"
                + "<GroundOverlay><name>plan</name><Icon><href>none.png</href></Icon><LatLonBox><north>51</north>"
                + "<south>50</south><east>11</east><west>10</west><rotation>45</rotation></LatLonBox></GroundOverlay>");
        // The seven placemarks are one line, two polygons, three points and one MultiGeometry; the
        // GroundOverlay goes only to groundOverlays.
        assertEquals(7, kr.placeMarks.size());

        KMLReader.PlaceMark line = kr.placeMarks.get(0);
        assertEquals("line", line.name);
        assertNull("the document's description is not the placemark's", line.description);
        // Coordinates come as longitude,latitude[,altitude] and LatLng prints latitude first, so
        // 10.5,50.2 reads back as (50.2,10.5).
        assertEquals("[lat/lng: (50.2,10.5), lat/lng: (50.3,10.6)]", line.getLineStringLatLngList().toString());
        assertEquals(120, line.lineString.coordinates.coordinates[1].altitude, 0);

        // The closed ring has four points, the last repeating the first, and all four are kept.
        assertEquals(4, kr.placeMarks.get(1).getPolygonOuterLatLngList().size());
        assertEquals(2, kr.placeMarks.get(1).getPolygonHoleCount());
        assertEquals("the next polygon starts without holes", 0, kr.placeMarks.get(2).getPolygonHoleCount());

        assertEquals("lat/lng: (45.5,7.5)", kr.placeMarks.get(3).getPointLatLng().toString());
        assertEquals("a pair without altitude is kept", "lat/lng: (45.5,7.5)", kr.placeMarks.get(4).getPointLatLng().toString());
        assertEquals("a point at altitude 0 is kept", "lat/lng: (45.5,7.5)", kr.placeMarks.get(5).getPointLatLng().toString());

        KMLReader.PlaceMark multi = kr.placeMarks.get(6);
        assertEquals(3, multi.multiGeometry.elements.size());
        assertEquals(KMLReader.Point.class, multi.multiGeometry.elements.get(0).getClass());
        assertEquals(2, multi.getLineStringLatLngList((KMLReader.LineString) multi.multiGeometry.elements.get(1)).size());
        assertEquals(4, multi.getPolygonOuterLatLngList((KMLReader.Polygon) multi.multiGeometry.elements.get(2)).size());

        KMLReader.GroundOverlay plan = kr.groundOverlays.get(0);
        assertEquals("plan", plan.name);
        // The box's south and west give the southwest corner (50,10), north and east the northeast
        // (51,11), and rotation 45 becomes the bearing.
        assertEquals("lat/lng: (50.0,10.0)", plan.latLngBounds.southwest.toString());
        assertEquals("lat/lng: (51.0,11.0)", plan.latLngBounds.northeast.toString());
        assertEquals(45f, plan.bearing, 0);
        assertNull("a missing image gives no bitmap", plan.icon.bitmap);
        // The last coordinate in the body is the closing 1,1,1 of the MultiGeometry's ring; the
        // LatLonBox after it does not move finalLatLng.
        assertEquals("the last point read", "lat/lng: (1.0,1.0)", kr.finalLatLng.toString());
    }
}
