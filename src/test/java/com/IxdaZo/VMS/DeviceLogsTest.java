package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.w3c.dom.Document;

import standin.VMS333Device;

/**
 * The device logs of a connected VMS-333: the NMEA log and the KML/KMZ that NMEABlue2Can writes
 * through KMLWriter, read after the user stops the services.
 */
public class DeviceLogsTest extends AppTestCase {

    static final String[] RUN = {
        nmea("$GPGGA,120000.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"),
        nmea("$GPRMC,120000.00,A,4807.038,N,01131.000,E,022.4,084.4,150224,003.1,W"),
        nmea("$X,1392480586"),
        nmea("$PRHS,RMT,13"),
        nmea("$PRHS,RMT,12"),
        nmea("$PRHS,RAI,19.547,116.5740,17.20,V,1392480586"),
    };

    @Test
    public void exitAndStopClosesTheNmeaLogAndTheKmlWithItsKmz() throws Exception {
        // Track icons fetched on an earlier run are in the icon cache; there is no network here.
        File icons = new File(host.sdCard(), Constants.PathKMLIcon);
        icons.mkdirs();
        List<String> iconNames = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String name = new SHA().calcBytesAsHexString(
                    ("https://earth.google.com/images/kml-icons/track-directional/track-" + i + ".png").getBytes());
            Files.write(new File(icons, name).toPath(), ("icon " + i).getBytes());
            iconNames.add(name);
        }
        VMS333Device device = bondVMS333();
        MainActivity activity = startConnected(device);
        for (String line : RUN) {
            device.send(line);
        }
        // The LRF reading, the last line, has reached the home screen, and a heartbeat followed.
        assertTrue(host.runUntil(() -> !"0.0".equals(activity.RangeValue), 10000));
        int beats = Collections.frequency(device.received(), "$X");
        assertTrue(host.runUntil(() -> Collections.frequency(device.received(), "$X") > beats, 5000));
        // The VMS-333 stores "12" as a release of trigger #2 and "13" as its press.
        assertEquals(1, lines(activity.mService.getFTPressHistory()));
        assertEquals(1, lines(activity.mService.getFTReleaseHistory()));

        assertTrue(shadowOf(activity).clickMenuItem(13));
        File kmlDir = new File(host.sdCard(), Constants.PathKML);
        assertTrue(host.runUntil(() -> complete(only(kmlDir, ".kmz"), 17), 20000));

        List<String> log = Files.readAllLines(only(new File(host.sdCard(), Constants.PathLOG), ".nmea").toPath());
        for (String line : RUN) {
            assertTrue(line, log.contains("<" + line));
        }
        assertTrue(log.contains(">$f"));
        // The home screen logs the compass with the LRF reading, forwarded to the VMS-333's log.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("^$PRHS,ACM,")));

        // A well-formed KML: the header's shared styles, then the run's placemarks in order, then
        // the trailer; the LRF source and target are joined by a line of two coordinate tuples.
        File kml = only(kmlDir, ".kml");
        Document doc = KMLWriterTest.parse(kml);
        assertEquals(50, doc.getElementsByTagName("Style").getLength());
        assertEquals(Arrays.asList("#track-icon-3", "#photo", "#poi_press", "#poi_release", "#lrf_source",
                "#lrf_target", "#lrf_linestyle"), KMLWriterTest.texts(doc, "//Placemark/styleUrl"));
        assertEquals(Arrays.asList("#1", "#2 (Pressed)", "#2 (Released)", "LRF Measure", "LRF 19.547 M"),
                KMLWriterTest.texts(doc, "//Placemark/name"));
        assertEquals(2, KMLWriterTest.texts(doc, "//LineString/coordinates").get(0).split(" ").length);
        try (ZipFile kmz = new ZipFile(only(kmlDir, ".kmz"))) {
            assertArrayEquals(Files.readAllBytes(kml.toPath()),
                    kmz.getInputStream(kmz.getEntry(kml.getName())).readAllBytes());
            for (String name : iconNames) {
                assertTrue(name, kmz.getEntry(name) != null);
            }
        }
    }

    static String nmea(String body) {
        int sum = 0;
        for (int i = 1; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return body + String.format("*%02X", sum);
    }

    private static int lines(byte[] history) {
        return new String(history).split("\n").length;
    }

    private static File only(File dir, String suffix) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files != null && files.length == 1 ? files[0] : null;
    }

    private static boolean complete(File kmz, int entries) {
        try (ZipFile zip = new ZipFile(kmz)) {
            return zip.size() == entries;
        } catch (Exception e) {
            return false;
        }
    }
}
