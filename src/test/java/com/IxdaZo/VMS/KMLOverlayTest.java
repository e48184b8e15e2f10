/*
 * Loads KML files through Configure → Load KML and checks what reaches the Google Map: polylines,
 * polygons with holes, markers with local or unreachable icons, and ground overlays. KML styles
 * are turned into map colours and widths. The chosen files are kept in a list file in the KML
 * folder. Ticking and unticking rows adds and removes overlays, the choice survives an activity
 * restart, and an empty choice deletes the list file. Further tests cover coordinates on indented
 * LF or CRLF lines, and files that fail to parse or hold no placemarks, which leave the map as it
 * was.
 */
package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Configure → Load KML: the chosen files' placemarks and ground overlays on the map. */
public class KMLOverlayTest extends ScreenTestCase {

    /**
     * Every test file starts with HEAD and, unless it is meant to be broken, ends with TAIL.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n";
    static final String TAIL = "</Document></kml>\n";

    /**
     * Shared styles, an embedded one, each geometry kind, a local icon and one that can't be
     * fetched; coordinates at altitude 0 and a point without altitude.
     */
    static final String SITE = HEAD
            + "<Style id=\"red\"><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style>\n"
            + "<Style id=\"pin\"><IconStyle><Icon><href>pin.png</href></Icon></IconStyle></Style>\n"
            + "<Style id=\"web\"><IconStyle><Icon><href>http://localhost:1/web.png</href></Icon></IconStyle></Style>\n"
            + "<Placemark><name>Fence</name><styleUrl>#red</styleUrl><LineString><coordinates>"
            + "10.1,50.1,0 10.2,50.2,0 10.3,50.3,0</coordinates></LineString></Placemark>\n"
            + "<Placemark><name>Field</name><Style><LineStyle><color>ff00ff00</color><width>3</width></LineStyle>"
            + "<PolyStyle><color>80ff0000</color></PolyStyle></Style><Polygon>"
            + "<outerBoundaryIs><LinearRing><coordinates>10.1,50.1,0 10.5,50.1,0 10.5,50.5,0 10.1,50.1,0</coordinates></LinearRing></outerBoundaryIs>"
            + "<innerBoundaryIs><LinearRing><coordinates>10.2,50.2,1 10.3,50.2,1 10.3,50.3,1 10.2,50.2,1</coordinates></LinearRing></innerBoundaryIs>"
            + "</Polygon></Placemark>\n"
            + "<Placemark><name>Gate</name><description>north gate</description><styleUrl>#pin</styleUrl>"
            + "<Point><coordinates>10.4,50.4</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Mast</name><styleUrl>#web</styleUrl><Point><coordinates>10.6,50.6,5</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Path</name><styleUrl>#red</styleUrl><MultiGeometry>"
            + "<LineString><coordinates>10.7,50.7,2 10.8,50.8,2</coordinates></LineString>"
            + "<Point><coordinates>10.9,50.9,0</coordinates></Point></MultiGeometry></Placemark>\n"
            + "<GroundOverlay><name>Plan</name><Icon><href>plan.png</href></Icon>"
            + "<LatLonBox><north>50.9</north><south>50.8</south><east>10.9</east><west>10.8</west><rotation>30</rotation></LatLonBox>"
            + "</GroundOverlay>\n" + TAIL;

    /**
     * A single line with no style, at altitude 9.
     */
    static final String ROAD = HEAD + "<Placemark><name>Road</name><LineString><coordinates>"
            + "11.1,51.1,9 11.2,51.2,9</coordinates></LineString></Placemark>\n" + TAIL;

    /**
     * ROAD's two points as LatLng text. KML lists longitude first, while the map text shows
     * latitude first.
     */
    static final String ROAD_POINTS = "[lat/lng: (51.1,11.1), lat/lng: (51.2,11.2)]";


    @Test
    public void loadingChosenFilesDrawsThemUntickingRemovesThemAndTheChoiceSurvivesRestart() throws Exception {
        writeKml("site.kml", SITE);
        writeKml("road.kml", ROAD);
        writeIcon("pin.png", 16);
        // The ground overlay's image. Both icons are blank PNGs, and only their presence matters.
        writeIcon("plan.png", 100);
        activity = host.start();

        load("site.kml");
        // Site alone gives 2 lines (Fence and Path's LineString), 1 polygon (Field), 3 markers
        // (Gate, Mast and Path's Point) and 1 ground overlay (Plan).
        GoogleMap map = waitForMap(2, 1, 3, 1);
        PolylineOptions fence = map.getPolylines().get(0);
        assertEquals("[lat/lng: (50.1,10.1), lat/lng: (50.2,10.2), lat/lng: (50.3,10.3)]", fence.getPoints().toString());
        assertEquals(4f, fence.getWidth(), 0);
        assertEquals(0xFFFF0000, fence.getColor());              // KML aabbggrr → ARGB
        assertEquals(0xFFFF0000, map.getPolylines().get(1).getColor()); // MultiGeometry part, placemark's style
        PolygonOptions field = map.getPolygons().get(0);
        assertEquals(4, field.getPoints().size());
        // The inner boundary becomes one hole. The outer ring's 4 coordinates, closing point
        // included, give 4 points.
        assertEquals(1, field.getHoles().size());
        assertEquals(0xFF00FF00, field.getStrokeColor());
        // PolyStyle 80ff0000 is read as aa bb gg rr: alpha 80, blue ff, green 00, red 00, which
        // gives ARGB 0x800000FF.
        assertEquals(0x800000FF, field.getFillColor());
        assertEquals(3f, field.getStrokeWidth(), 0);
        MarkerOptions gate = marker(map, "Gate");
        assertEquals("lat/lng: (50.4,10.4)", gate.getPosition().toString());
        assertEquals("north gate", gate.getSnippet());
        assertNotNull("the local icon is used", gate.getIcon());
        assertNull("an icon that can't be fetched leaves the default marker", marker(map, "Mast").getIcon());
        assertNotNull(map.getGroundOverlays().get(0).getImage());
        // The LatLonBox rotation of 30 becomes the overlay's bearing.
        assertEquals(30f, map.getGroundOverlays().get(0).getBearing(), 0);

        load("road.kml");                                        // now both files
        map = waitForMap(3, 1, 3, 1);
        // The road is found by its points because the order of lines across two files is not
        // asserted.
        PolylineOptions road = map.getPolylines().get(lines(map).indexOf(ROAD_POINTS));
        assertEquals("no style: the default width and colour", 2f, road.getWidth(), 0);
        assertEquals(0x80FFFFFF, road.getColor());
        // The chosen files are saved in the order they were ticked, one per line.
        assertEquals("site.kml\nroad.kml\n", read("kml_file_list.txt"));

        load("site.kml");                                        // untick site.kml: only the road is left
        // The line, polygon, markers and overlay from site.kml all go.
        map = waitForMap(1, 0, 0, 0);
        assertEquals(ROAD_POINTS, lines(map).get(0));

        // Destroying the main activity and starting it again reloads the saved choice.
        host.main.pause().stop().destroy();                      // the choice is reloaded at the next start
        activity = host.start();
        map = waitForMap(1, 0, 0, 0);
        assertEquals(ROAD_POINTS, lines(map).get(0));

        load("road.kml");                                        // empty choice clears the overlays
        assertEquals(0, activity.googleMap.getPolylines().size());
        // With nothing chosen, the list file is deleted.
        assertFalse(kmlFile("kml_file_list.txt").exists());
    }

    @Test
    public void coordinatesOnIndentedLinesWithLfOrCrLfGiveAllTheirPoints() throws Exception {
        // Three coordinates, each on its own indented line, with whitespace before the closing
        // tag.
        String block = "\n          10.1,50.1,100\n          10.2,50.2,100\n          10.3,50.3,100\n        ";
        writeKml("lf.kml", ROAD.replace("11.1,51.1,9 11.2,51.2,9", block));
        // The same block, with every LF in the file turned into CRLF.
        writeKml("crlf.kml", ROAD.replace("11.1,51.1,9 11.2,51.2,9", block).replace("\n", "\r\n"));
        activity = host.start();

        load("lf.kml", "crlf.kml");
        GoogleMap map = waitForMap(2, 0, 0, 0);
        String all = "[lat/lng: (50.1,10.1), lat/lng: (50.2,10.2), lat/lng: (50.3,10.3)]";
        assertEquals(Arrays.asList(all, all), lines(map));
    }

    @Test
    public void aMalformedFileOrOneWithoutPlacemarksLeavesTheMapAsItWas() throws Exception {
        writeKml("road.kml", ROAD);
        // broken.kml stops inside an open coordinates element with no closing tags. empty.kml
        // parses but holds no placemarks.
        writeKml("broken.kml", HEAD + "<Placemark><name>Half</name><LineString><coordinates>1,2,3</LineString>");
        writeKml("empty.kml", HEAD + "<Folder><name>nothing here</name></Folder>" + TAIL);
        activity = host.start();
        load("road.kml");
        waitForMap(1, 0, 0, 0);

        loadLeavesTheRoad("road.kml", "broken.kml");             // untick the road, tick the broken file
        loadLeavesTheRoad("broken.kml", "empty.kml");
    }

    private void loadLeavesTheRoad(String... toggle) {
        // The current reader is kept so the wait can tell when a new one has replaced it, which
        // shows the load was attempted.
        KMLReader before = activity.kr;
        load(toggle);
        assertTrue(host.runUntil(() -> activity.kr != null && activity.kr != before, 10000));
        // Extra time for any late drawing before checking that only the road is left.
        host.run(500);
        assertEquals(Arrays.asList(ROAD_POINTS), lines(activity.googleMap));
    }

    // --- driving the screen

    /** Configure → Load KML, tick/untick the named rows, Load. */
    private void load(String... toggle) {
        // Opens Configure only when Load KML is not already on screen.
        if (find("Load KML") == null) {
            click("Configure");
        }
        click("Load KML");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (String name : toggle) {
            // The last matching row wins, and a name not in the list leaves the row at -1.
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(list.getAdapter().getItem(i).toString())) {
                    row = i;
                }
            }
            // Clicking a row flips its tick.
            list.performItemClick(null, row, row);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the main looper's pending work; callers wait for the map drawing themselves.
        host.idle();
    }

    /** Waits until the map holds these counts of lines, polygons, markers and ground overlays. */
    private GoogleMap waitForMap(int lines, int polygons, int markers, int grounds) {
        GoogleMap map = activity.googleMap;
        // Polls for up to 15 s and then waits 300 ms more, so a count that overshoots after first
        // matching is still caught below.
        host.runUntil(() -> map.getPolylines().size() == lines && map.getPolygons().size() == polygons
                && map.getMarkers().size() == markers && map.getGroundOverlays().size() == grounds, 15000);
        host.run(300);
        // runUntil's result is not checked here; this comparison reports all four counts if the
        // wait timed out.
        assertEquals("lines, polygons, markers, ground overlays",
                Arrays.asList(lines, polygons, markers, grounds),
                Arrays.asList(map.getPolylines().size(), map.getPolygons().size(), map.getMarkers().size(), map.getGroundOverlays().size()));
        return map;
    }

    /** The points of each line on the map, as text (LatLng has no equals). */
    private static List<String> lines(GoogleMap map) {
        List<String> lines = new java.util.ArrayList<>();
        for (PolylineOptions line : map.getPolylines()) {
            lines.add(line.getPoints().toString());
        }
        return lines;
    }

    private static MarkerOptions marker(GoogleMap map, String title) {
        for (MarkerOptions marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // A missing title fails the test here, rather than later as a null.
        throw new AssertionError("no marker " + title);
    }

    // --- files

    private File kmlFile(String name) {
        // Also used for kml_file_list.txt, which sits beside the KML files.
        return new File(host.sdCard() + File.separator + Constants.PathKML, name);
    }

    private void writeKml(String name, String text) throws IOException {
        File file = kmlFile(name);
        // Creates the KML folder the first time a file is written.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private void writeIcon(String name, int size) throws IOException {
        File file = new File(host.sdCard() + File.separator + Constants.PathKMLIcon, name);
        file.getParentFile().mkdirs();
        // A fully transparent square PNG with the given side length.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    private String read(String name) throws IOException {
        // Decodes the bytes with the platform's default charset.
        return new String(java.nio.file.Files.readAllBytes(kmlFile(name).toPath()));
    }
}
