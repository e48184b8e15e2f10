package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tile arithmetic the offline map counts rest on: point to tile, an area's boxes, a line's corridor. */
public class TileMathTest extends TileServerTestCase {

    /** The slippy-map tile {x, y} of a point at a zoom. */
    static int[] tile(double lat, double lon, int zoom) {
        double r = Math.toRadians(lat);
        return new int[] { (int) Math.floor((lon + 180) / 360 * (1 << zoom)),
                (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom)) };
    }

    /** "z/x/y" of every tile file stored under the osm folder. */
    static Set<String> storedTiles(File osm) {
        Set<String> tiles = new TreeSet<String>();
        File[] zooms = osm.listFiles(File::isDirectory);
        for (File z : zooms == null ? new File[0] : zooms) {
            for (File x : z.listFiles(File::isDirectory)) {
                for (String y : x.list()) {
                    tiles.add(z.getName() + "/" + x.getName() + "/" + y.replace(".png", ""));
                }
            }
        }
        return tiles;
    }

    /** "z/x/y" of one of the app's OSMTile objects (their class is private), read from its toString. */
    private static String zxy(Object osmTile) {
        Matcher m = Pattern.compile("x = (-?\\d+) y = (-?\\d+) zoom = (\\d+)").matcher(osmTile.toString());
        assertTrue(osmTile.toString(), m.find());
        return m.group(3) + "/" + m.group(1) + "/" + m.group(2);
    }

    @Test
    public void latLonToTileAtTheZoomLimits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        OSMTileDownloadService service = Robolectric.buildService(OSMTileDownloadService.class).get();
        // equator/prime meridian, the north-west and south-east corners of the map, London
        double[][] points = { { 0, 0 }, { 85.0511, -180 }, { -85.0511, 179.9999 }, { 51.5074, -0.1278 } };
        String[][] expected = { { "3/4/4", "17/65536/65536" }, { "3/0/0", "17/0/0" },
                { "3/7/7", "17/131071/131071" }, { "3/3/2", "17/65489/43584" } };
        for (int i = 0; i < points.length; i++) {
            for (int k = 0; k < 2; k++) {
                int zoom = k == 0 ? 3 : 17;
                Object byActivity = activity.getTileNumber(points[i][0], points[i][1], zoom);
                Object byService = service.getTileNumber(points[i][0], points[i][1], zoom);
                assertEquals(expected[i][k], zxy(byActivity));
                assertEquals(expected[i][k], zxy(byService));
            }
        }
    }

    @Test
    public void anAreaAcrossTheZoomsAndATileTheServerRefuses() {
        server.fail("17/65490/43587");
        // the four corners, as MainActivity sends them
        host.app.startService(new Intent(host.app, OSMTileDownloadService.class).putExtra("com.IxdaZo.VMS.OSMCommand",
                "51.5,-0.13\n51.5,-0.122\n51.504,-0.122\n51.504,-0.13\n".getBytes()));
        host.run(200);
        assertTrue(host.isRunning(OSMTileDownloadService.class));
        assertTrue(host.runUntil(() -> !host.isRunning(OSMTileDownloadService.class), 60000));

        Set<String> stored = storedTiles(new File(host.sdCard(), Constants.PathOSM));
        TreeMap<Integer, Integer> perZoom = new TreeMap<Integer, Integer>();
        for (String t : stored) {
            perZoom.merge(Integer.valueOf(t.split("/")[0]), 1, Integer::sum);
        }
        // one tile from zoom 3 to 14, then the boxes grow: 2x1, 2x2, 4x4 less the refused one
        assertEquals("{3=1, 4=1, 5=1, 6=1, 7=1, 8=1, 9=1, 10=1, 11=1, 12=1, 13=1, 14=1, 15=2, 16=4, 17=15}", perZoom.toString());
        for (int x = 65488; x <= 65491; x++) {
            for (int y = 43586; y <= 43589; y++) {
                assertEquals(!(x == 65490 && y == 43587), stored.contains("17/" + x + "/" + y));
            }
        }
        assertTrue(stored.contains("3/3/2") && stored.contains("16/32745/21794"));
        // the refused tile was tried three times, every other tile once
        List<String> asked = server.requests();
        assertEquals(3, Collections.frequency(asked, "http://a.tile.openstreetmap.org/17/65490/43587.png"));
        assertEquals(33 + 3, asked.size());
        assertFalse(new File(host.sdCard(), Constants.PathOSM + "/17/65490/43587.png").exists());
    }

    @Test
    public void aLineCorridorAcrossTheZooms() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Method corridor = MainActivity.class.getDeclaredMethod("mapLoadGetPolyLineMapTiles", Vector.class);
        corridor.setAccessible(true);
        // a line due east, about four tiles long at zoom 17
        Vector<List<LatLng>> lines = new Vector<List<LatLng>>();
        lines.add(Arrays.asList(new LatLng(47.37, 8.54), new LatLng(47.37, 8.55)));
        for (int thickness : new int[] { 3, 5 }) {   // thinner, thicker
            activity.surroundingTileCount = thickness;
            Set<String> tiles = new TreeSet<String>();
            for (Object t : (Set<?>) corridor.invoke(activity, lines)) {
                tiles.add(zxy(t));
            }
            int total = 0;
            for (int z = 3; z <= 17; z++) {
                int r = thickness / 2 + (z >= 16 ? 1 : 0);
                int[] from = tile(47.37, 8.54, z);
                int[] to = tile(47.37, 8.55, z);
                // every tile of the line with r tiles on either side of it ...
                for (int x = from[0]; x <= to[0]; x++) {
                    for (int y = from[1] - r; y <= from[1] + r; y++) {
                        assertTrue(thickness + ": " + z + "/" + x + "/" + y, tiles.contains(z + "/" + x + "/" + y));
                    }
                }
                // ... and nothing farther than r tiles from it
                for (String t : tiles) {
                    String[] p = t.split("/");
                    if (Integer.parseInt(p[0]) == z) {
                        total++;
                        int x = Integer.parseInt(p[1]);
                        int y = Integer.parseInt(p[2]);
                        assertTrue(thickness + ": " + t, x >= from[0] - r && x <= to[0] + r && Math.abs(y - from[1]) <= r);
                    }
                }
            }
            assertEquals(tiles.size(), total);
        }
        // a line to the north-east: every tile that it passes through, at every zoom
        lines.set(0, Arrays.asList(new LatLng(38.70, -9.20), new LatLng(38.74, -9.15)));
        Set<String> tiles = new TreeSet<String>();
        for (Object t : (Set<?>) corridor.invoke(activity, lines)) {
            tiles.add(zxy(t));
        }
        for (int s = 0; s <= 100; s++) {
            for (int z = 3; z <= 17; z++) {
                int[] t = tile(38.70 + 0.04 * s / 100, -9.20 + 0.05 * s / 100, z);
                assertTrue(z + "/" + t[0] + "/" + t[1], tiles.contains(z + "/" + t[0] + "/" + t[1]));
            }
        }
    }
}
