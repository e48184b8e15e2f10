package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * KMLWriter's rules, per message kind, the way NMEABlue2Can feeds it: each message carries its
 * source ('<' from the VMS-333, '>' sent to it, '^' forwarded), then stop() closes the file.
 * There is no network here, so no icon can be fetched: each file must still be written whole.
 */
public class KMLWriterTest extends AppTestCase {

    static final String GGA = "<$GPGGA,120000.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*67";
    static final String FAST = "<$GPRMC,120000.00,A,4807.038,N,01131.000,E,022.4,200.0,150224,003.1,W*6A";
    static final String AT = "11.516666666666667,48.11729999999999,545.4";

    @Test
    public void positionsPhotosAndFeatureTriggers() throws Exception {
        File icons = new File(host.sdCard(), Constants.PathFTIcons);
        icons.mkdirs();
        Files.write(new File(icons, "Gas_Leak.png").toPath(), "png".getBytes());
        Document doc = write(GGA,
                "<$GPRMC,115959.00,A,4807.038,N,01131.000,E,001.0,200.0,150224,003.1,W*6A",
                "<$GPRMC,,V,,,,,,,,,N*53", FAST,
                "<$X,1392480586*7A", "<$F*46", ">$X", "<$X*58",
                "<$PRHS,RMT,1*4A", "<$PRHS,RMT,0*4B", "<$PRHS,RMT,13*50", "<$PRHS,RMT,12*51", "<$PRHS,RMT,5*4E",
                "<$PRHS,RMT,Gas Leak,1200*11", "<$PRHS,RMT,Pothole*11",
                "<$PRHS,RMT,#f00 Main Road*22", FAST.replace("120000.00", "120002.00"),
                "<$PRHS,RMT,!#*33", FAST.replace("120000.00", "120003.00"));
        // Slow and void fixes give no track point, nor does one within 4 s of a colour point
        // unless "!#" ends the colour; only photos from the VMS-333 count; 0-3 are the plain
        // trigger, two digits a numbered one; text matching a user icon takes its style.
        assertEquals(Arrays.asList("#track-icon-8", "#photo", "#photo_confirmation", "#photo", "#poi_press",
                "#poi_release", "#poi_press", "#poi_release", "#gas_leak", "#poi_press", "#track-icon-8"),
                texts(doc, "//Placemark/styleUrl"));
        assertEquals(Arrays.asList("#1", "#1", "#2", "Feature Trigger Pressed", "Feature Trigger Released",
                "#2 (Pressed)", "#2 (Released)", "Pothole 15 Feb 2024 12:00:00 UTC"), texts(doc, "//Placemark/name"));
        assertEquals(Arrays.asList("gas_leak"), texts(doc, "/kml/Document/Style[@id='gas_leak']/@id"));
        assertEquals(Arrays.asList("1392480586"), texts(doc, "//Data[@name='eventTimestamp']/value"));
        assertEquals(AT, texts(doc, "//Point/coordinates").get(0));
        assertEquals(Arrays.asList("c00000ff"), texts(doc, "//Placemark/Style/LineStyle/color"));
        assertEquals(Arrays.asList(AT + " " + AT), texts(doc, "//Placemark/LineString/coordinates"));
    }

    @Test
    public void gasData() throws Exception {
        Document doc = write(FAST,
                "<$GFDTA,181.264825,-0.001250,1.365304,0.000000,120907,VE250500003,450*1B",
                "<$GFDTA,9.4,0.9,2.0,0.0,120907,VE250500003,450*1B",
                "<$GFDBG,30.5,0.5,0.9,0.99,0,12.1,0.01,0.02,1.5,1.6*00",
                FAST.replace("022.4", "000.5"),
                "<$GFDTA,7.0,0.9,2.0,0.0,120908,VE250500003,450*1B",
                "<$GFDTA,3.0,0.9,2.0,0.0,120909,VE250500003,450*1B");
        // A moving sample is a point and its line; slow samples gather into one chart, written
        // at stop inside the document.
        // Half-ppm bands: 4.7 ppm is in the top band, the chart's 2.5 in the one up to 3.
        assertEquals(Arrays.asList("#track-icon-8", "#gas_data_50", "#gas_line_50", "#gas_data_50", "#gas_line_50",
                "#gas_diagnostic_data", "#gas_data_30x2", "#gas_line_30"), texts(doc, "//Placemark/styleUrl"));
        assertEquals(Arrays.asList("#1", "#2", "Gas Data 120909"), texts(doc, "//Placemark/name"));
        assertEquals(Arrays.asList("132.76", "RED", "4.7", "YELLOW", "VE250500003", "1.6"), texts(doc, "//Data[@name='gas_parts_per_million' "
                + "or @name='Rank' or @name='GAS_DIAGNOSTIC' or @name='sample_attenuation_index']/value"));
        assertTrue(texts(doc, "//description").get(0).contains("<td>total gas samples</td><td>2</td>"));
        assertTrue(texts(doc, "//description").get(0).contains("<td>average gas PPM</td><td>2.5</td>"));
    }

    @Test
    public void rangeFinderAndIntervalometry() throws Exception {
        String hv = DeviceLogsTest.nmea("$PLTIT,HV,19.50,M,116.6,D,17.2,D,20.40,M");
        LaserRangeFinderMeasurement lrf = new LaserRangeFinderMeasurement();
        lrf.measurementReceived(hv, "$GPS,48.1173,11.51667,545.4,1708000000000");
        String sd = lrf.saveMeasurement(false);
        String[] target = sd.substring(0, sd.indexOf('*')).split(",");
        Document doc = write(FAST, GGA, "<$PRHS,RAI,19.547,116.5740,17.20,V,1392480586*3F", "^" + sd, "^" + hv,
                "<$PRHS,AGL,12.5,?,12:00:05*00", "<$PRHS,AGL,0.00*2E", ">$PRHS,CMD,I,1", ">$PRHS,CMD,I,0");
        assertEquals(Arrays.asList("#track-icon-8", "#lrf_source", "#lrf_target", "#lrf_linestyle", "#lrf_source",
                "#lrf_target", "#lrf_linestyle", "#lrf_agl", "#lrf_agl", "#intervalometry_on", "#intervalometry_off"),
                texts(doc, "//Placemark/styleUrl"));
        // The RAI target lies 18.67 m out and 5.78 m up; the LRF record brings its own target.
        List<String> points = texts(doc, "//Point/coordinates");
        List<String> lines = texts(doc, "//LineString/coordinates");
        assertEquals(Arrays.asList("551.18 M", String.format(java.util.Locale.US, "%,.2f M", Double.parseDouble(target[26]))),
                texts(doc, "//Placemark[styleUrl='#lrf_target']//Data[@name='targetAltitude']/value"));
        assertEquals(Arrays.asList(AT + " " + points.get(2), points.get(3) + " " + points.get(4)), lines);
        assertEquals(target[25] + "," + target[24] + "," + target[26], points.get(4));
        List<String> names = texts(doc, "//Placemark/name");
        assertEquals(Arrays.asList("LRF Measure", "LRF 19.547 M", "LRF Measure", "LRF 20.4 M"), names.subList(0, 4));
        assertTrue(names.get(4).startsWith("AGL 6.03"));
        assertEquals("AGL 12.5", names.get(5));
        assertTrue(names.get(6).startsWith("Intervalometry started") && names.get(7).startsWith("Intervalometry stopped"));
    }

    @Test
    public void malformedMessagesAreSkipped() throws Exception {
        Document doc = write("<", "<$GPRMC,120000.00,A,4807.038*00", "<$GPGGA,120000.00*00",
                "<$PRHS,RMT,text without checksum", "<$GFDTA,1,2,3*00", "<$GFDBG,1,2*00", "<$X*58");
        assertEquals(Arrays.asList("#1"), texts(doc, "//Placemark/name"));
        assertEquals(Arrays.asList("-9876.0,-9876.0,-9876.0"), texts(doc, "//Placemark/Point/coordinates"));
    }

    /** Runs a KMLWriter over the messages, as NMEABlue2Can does from connect to stop, and parses the file. */
    private Document write(String... messages) throws Exception {
        File kml = new File(host.sdCard(), Constants.PathKML + "/VMSMobile_test.kml");
        kml.getParentFile().mkdirs();
        KMLWriter writer = new KMLWriter(host.app, host.sdCard(), kml.getPath());
        writer.start();
        // The device's lines follow its setup, by which time the header (and icons) are written.
        assertTrue(host.runUntil(() -> read(kml).contains("gas_line_50"), 10000));
        for (String message : messages) {
            writer.writeToInputQueue(message);
        }
        writer.stop();
        assertTrue(host.runUntil(() -> read(kml).endsWith("</Document>\r\n</kml>\r\n"), 10000));
        return parse(kml);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    static Document parse(File kml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
    }

    /** The text of each node the XPath expression selects, in document order. */
    static List<String> texts(Document doc, String xpath) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }
}
