/*
 * Runs the offline-map features end to end against the tile server that TileServerTestCase
 * provides, checking what lands in the osm folder of the app's SD card and what the server was
 * asked. The area, line, refresh and delete tests go through MainActivity's buttons and menu,
 * confirm the dialog it shows, and wait for OSMTileDownloadService to start and then stop; the
 * cancel test starts that service directly. Where progress matters, the server is held before the
 * download starts and released only once the status screen, opened from the download notification,
 * has bound to the service, so no tile finishes before that screen can show it. Expected tile
 * numbers are recomputed with TileMathTest.tile and compared with what TileMathTest.storedTiles
 * finds on disk.
 */
package com.IxdaZo.VMS;

import static com.IxdaZo.VMS.TileMathTest.storedTiles;
import static com.IxdaZo.VMS.TileMathTest.tile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Offline maps: area and line downloads, progress and Cancel, refresh and delete, the offline map view. */
public class OfflineMapsTest extends TileServerTestCase {

    /**
     * Resolves a path under the osm tile folder of the SD card, such as "3/3/3.png"; osm("") is
     * the folder itself, which the walk, the stored-tile sets and the final listing start from.
     */
    private File osm(String zxy) {
        return new File(host.sdCard(), Constants.PathOSM + File.separator + zxy);
    }

    /** The files under the osm folder, as the Refresh All / Delete All dialogs count them. */
    private long osmFileCount() throws Exception {
        // Walks the tree at every depth and keeps regular files only, so folders are not counted
        // but any other file in the tree is, whatever its name.
        return Files.walk(osm("").toPath()).filter(Files::isRegularFile).count();
    }

    private static boolean isPng(File f) throws Exception {
        // Decoding as ISO-8859-1 maps each byte to exactly one char, so the start compares byte
        // for byte with the PNG file signature; text written by write, such as "stale" or
        // "cached", fails, and a missing file gives false before any read.
        return f.exists() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG");
    }

    private void write(File f, String text) throws Exception {
        // Creates the zoom and column folders first, since Files.write does not create parent
        // folders.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** Home, Configure, Offline Maps. */
    private MainActivity openOfflineMaps() {
        MainActivity activity = host.start();
        // but4 and then but5 are pressed, and the 100 ms run lets the screen switch before its
        // title is checked.
        activity.but4.performClick();
        activity.but5.performClick();
        host.run(100);
        assertEquals("Offline Maps", activity.getTitle().toString());
        return activity;
    }

    /** The next confirmation dialog the app shows (after the given one). */
    private AlertDialog dialogAfter(AlertDialog previous) {
        // Waits up to 10 s for a showing dialog other than previous; pass null for a test's first
        // dialog, and pass the earlier dialog when there is one, since it stays the latest until a
        // new one opens.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // The title is read through the Robolectric shadow, which keeps what the app set.
        return shadowOf(dialog).getTitle().toString();
    }

    private void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for OSMTileDownloadService to start and then to end. */
    private void awaitDownload() {
        // The start must be seen first: a service that has not started yet would satisfy the
        // second wait at once.
        assertTrue(host.runUntil(() -> host.isRunning(OSMTileDownloadService.class), 10000));
        assertTrue(host.runUntil(() -> !host.isRunning(OSMTileDownloadService.class), 60000));
    }

    /** The status screen, opened from the download notification. */
    private OSMTileDownloadServiceStatusActivity statusFromNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 12987 to be posted; its content intent is what a tap
        // on it would send.
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(12987) != null, 10000));
        Intent intent = shadowOf(shadowOf(nm).getNotification(12987).contentIntent).getSavedIntent();
        // setup() creates, starts and resumes the status screen, and the wait below lets it bind
        // to the service before the caller releases the server.
        OSMTileDownloadServiceStatusActivity status = Robolectric.buildActivity(OSMTileDownloadServiceStatusActivity.class, intent).setup().get();
        assertTrue(host.runUntil(() -> status.mService != null, 10000));
        return status;
    }

    @Test
    public void areaDownloadStoresEveryTileOfItsBoxesWithProgressToTheEnd() throws Exception {
        MainActivity activity = openOfflineMaps();
        // the user zooms the map to 7 at (0,0) and narrows the area to under a thousandth of a degree
        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 7));
        // Each DOWN click shrinks loadMapLongBounds and each LEFT click loadMapLatBounds, and the
        // loops stop once a value is at or under 0.001; the expected tiles below take the first as
        // the latitude half-span and the second as the longitude half-span.
        while (activity.loadMapLongBounds > 0.001) {
            activity.findViewById(R.id.ButtonDOWN).performClick();
        }
        while (activity.loadMapLatBounds > 0.001) {
            activity.findViewById(R.id.ButtonLEFT).performClick();
        }
        // A tile of the area written beforehand; the download must leave its text as it is and ask
        // the server for one tile fewer.
        File cached = osm("3/3/3.png");
        write(cached, "cached");
        // Slows each answer so a status text with a count partway through can be caught.
        server.delay(30);
        server.hold();   // until the status screen is up
        activity.findViewById(R.id.ButtonMAPSDOWNLOAD).performClick();
        AlertDialog dialog = dialogAfter(null);
        // the area is 2x2 tiles at each zoom, around (0,0)
        assertEquals("Download 60 Map Tiles ?", title(dialog));
        yes(dialog);

        OSMTileDownloadServiceStatusActivity status = statusFromNotification();
        server.release();
        Set<String> shown = new TreeSet<String>();
        // Records each distinct status text seen at every poll, until the status screen finishes
        // itself at the end of the download.
        assertTrue(host.runUntil(() -> {
            shown.add(status.tvDownloadStatus.getText().toString());
            return status.isFinishing();
        }, 30000));
        assertEquals(100, status.pb.getProgress());
        assertTrue(status.tvDownloadStatus.getText().toString().startsWith("Downloading: 60 of 60 "));
        // The pattern [1-5]\d stands for 10 to 59, so at least one count shown lay strictly
        // between start and end; on failure the message lists every text seen.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Downloading: [1-5]\\d of 60 .*")));
        // The status screen finishing does not mean the service has stopped, so the files are
        // checked only after it has.
        assertTrue(host.runUntil(() -> !host.isRunning(OSMTileDownloadService.class), 30000));

        double lat = activity.loadMapLongBounds;
        double lon = activity.loadMapLatBounds;
        Set<String> expected = new TreeSet<String>();
        // For each zoom the north-west corner is (lat, -lon) and the south-east corner (-lat,
        // lon); tile returns [x, y], and both loops run from the north-west tile to the south-east
        // one, which here spans two by two at each zoom.
        for (int z = 3; z <= 17; z++) {
            int[] nw = tile(lat, -lon, z);
            int[] se = tile(-lat, lon, z);
            for (int x = nw[0]; x <= se[0]; x++) {
                for (int y = nw[1]; y <= se[1]; y++) {
                    expected.add(z + "/" + x + "/" + y);
                }
            }
        }
        assertEquals(60, expected.size());
        assertEquals(expected, storedTiles(osm("")));
        // the tile already stored was skipped
        assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
        // 60 tiles less the one already stored gives 59 requests.
        assertEquals(59, server.count());
    }

    /**
     * Each event is stamped with the current uptime, sent through dispatchTouchEvent so the view's
     * own touch handling runs, and recycled to MotionEvent's pool afterwards.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void lineDownloadStoresTheTilesAlongADrawnLineAndAGpsLogTrack() throws Exception {
        MainActivity activity = openOfflineMaps();
        // Three RMC fixes make a track of three points, the first of which the map moves to once
        // loaded.
        write(new File(host.sdCard(), Constants.PathLOG + "/track.nmea"),
                "$GPRMC,120000,A,4722.200,N,00832.400,E,0.0,0.0,010120,,,A*00\n"
                        + "$GPRMC,120010,A,4722.260,N,00832.700,E,0.0,0.0,010120,,,A*00\n"
                        + "$GPRMC,120020,A,4722.200,N,00833.000,E,0.0,0.0,010120,,,A*00\n");
        // Menu item 9 opens NMEAFileListActivity; row 0 is the one file written above, and
        // receiveResult hands that screen's result back to MainActivity as the platform would.
        shadowOf(activity).clickMenuItem(9);   // Load GPS Data
        Activity list = host.startedActivity(activity, NMEAFileListActivity.class).get();
        shadowOf(((NMEAFileListActivity) list).NMEAListView).performItemClick(0);
        shadowOf(activity).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the map moves to the track's start
        assertTrue(host.runUntil(() -> activity.lastZoom == 16f, 10000));

        // After ButtonLOCK, the second child of fl takes touches as a drawn line: down, move and
        // up give its three points.
        activity.findViewById(R.id.ButtonLOCK).performClick();
        View overlay = activity.fl.getChildAt(1);
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 300);
        touch(overlay, MotionEvent.ACTION_MOVE, 200, 250);
        touch(overlay, MotionEvent.ACTION_UP, 300, 300);
        List<PolylineOptions> lines = activity.googleMap.getPolylines();
        // Two lines: the loaded track and the one just drawn, with three points each.
        assertEquals(2, lines.size());
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(3, lines.get(1).getPoints().size());

        activity.findViewById(R.id.ButtonMAPSDOWNLOAD).performClick();
        AlertDialog dialog = dialogAfter(null);
        String title = title(dialog);
        assertTrue(title, title.matches("Download \\d+ Map Tiles \\?"));
        // The title's second word is the count; the tiles a line crosses are not worked out here
        // in full, so the count the app states is what the store and the server are checked
        // against.
        int count = Integer.parseInt(title.split(" ")[1]);
        yes(dialog);
        awaitDownload();

        Set<String> stored = storedTiles(osm(""));
        assertEquals(count, stored.size());
        // Nothing was cached beforehand, so every stored tile came from a request.
        assertEquals(count, server.count());
        // every tile along both lines, at every zoom
        for (PolylineOptions line : lines) {
            List<LatLng> p = line.getPoints();
            for (int i = 1; i < p.size(); i++) {
                // Each segment is sampled at 11 points, in tenths from one end to the other, and
                // each sample's tile at zooms 3 to 17 must be stored; this checks coverage along
                // the lines, while the exact total rests on the count above.
                for (int s = 0; s <= 10; s++) {
                    double lat = p.get(i - 1).latitude + (p.get(i).latitude - p.get(i - 1).latitude) * s / 10;
                    double lon = p.get(i - 1).longitude + (p.get(i).longitude - p.get(i - 1).longitude) * s / 10;
                    for (int z = 3; z <= 17; z++) {
                        int[] t = tile(lat, lon, z);
                        assertTrue(z + "/" + t[0] + "/" + t[1], stored.contains(z + "/" + t[0] + "/" + t[1]));
                    }
                }
            }
        }
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        // Answers are slowed and held; the command below lists four "lat,lon" corners, one per
        // line, at ±0.0007 degrees around (0,0), as bytes in the extra the service reads.
        server.delay(100);
        server.hold();   // until the status screen is up
        // a 2x2-tile area at each zoom (60 tiles), as MainActivity sends it
        host.app.startService(new Intent(host.app, OSMTileDownloadService.class).putExtra("com.IxdaZo.VMS.OSMCommand",
                "-0.0007,-0.0007\n-0.0007,0.0007\n0.0007,0.0007\n0.0007,-0.0007\n".getBytes()));
        OSMTileDownloadServiceStatusActivity status = statusFromNotification();
        server.release();
        // The pattern matches 1 to 59 of 60, so the download has begun and is not done when Cancel
        // is pressed.
        assertTrue(host.runUntil(() -> status.tvDownloadStatus.getText().toString().matches("Downloading: ([1-9]|[1-5]\\d) of 60 .*"), 20000));
        // Requests made up to the click; the bound below lets at most nine more come after Cancel.
        int askedBeforeCancel = server.count();
        status.buCancelDownload.performClick();
        assertTrue(status.isFinishing());
        // Cancel finishes the status screen at once, but the service ends on its own time, so the
        // test waits for it.
        assertTrue(host.runUntil(() -> !host.isRunning(OSMTileDownloadService.class), 30000));
        // the three downloaders end with the tiles they have under way, far from the 60
        int asked = server.count();
        assertTrue(asked + " after " + askedBeforeCancel, asked <= askedBeforeCancel + 9);
        // Half a second more without a new request shows the downloaders have stopped, not merely
        // slowed.
        host.run(500);
        assertEquals(asked, server.count());
        // No tile is stored without a request, so the store cannot exceed the number asked.
        assertTrue(storedTiles(osm("")).size() <= asked);
    }

    @Test
    public void refreshAllAndDeleteAllOverTheCachedTiles() throws Exception {
        MainActivity activity = openOfflineMaps();
        // Three stale tiles, two of them side by side at zoom 17; the refresh must ask for exactly
        // these.
        String[] cached = { "3/4/2", "17/65489/43584", "17/65490/43584" };
        for (String t : cached) {
            write(osm(t + ".png"), "stale");
        }
        shadowOf(activity).clickMenuItem(11);   // Refresh All Map Tiles
        AlertDialog refresh = dialogAfter(null);
        // The dialog's number is the file count of the osm tree at this moment, so the expected
        // title is computed the same way instead of being fixed at three.
        assertEquals("Refresh ALL " + osmFileCount() + " Map Tiles ?", title(refresh));
        yes(refresh);
        awaitDownload();
        List<String> asked = new ArrayList<String>();
        // Strips the server prefix with any of the a, b or c subdomains, so the check does not
        // depend on which one each request used; sorting as strings puts "17/…" before "3/…".
        for (String url : server.requests()) {
            asked.add(url.replaceFirst("http://[abc]\\.tile\\.openstreetmap\\.org/", ""));
        }
        asked.sort(null);
        assertEquals("[17/65489/43584.png, 17/65490/43584.png, 3/4/2.png]", asked.toString());
        for (String t : cached) {
            // Each stale file has been overwritten with the PNG the server sent.
            assertTrue(t, isPng(osm(t + ".png")));
        }

        shadowOf(activity).clickMenuItem(10);   // Delete All Map Tiles
        // The refresh dialog stays the latest until a new one opens, so it is passed in to wait
        // for the next one.
        AlertDialog delete = dialogAfter(refresh);
        assertEquals("Delete ALL " + osmFileCount() + " Map Tiles ?", title(delete));
        yes(delete);
        // The delete also runs in OSMTileDownloadService, so it is awaited the same way.
        awaitDownload();
        // tiles and their emptied folders are gone
        assertArrayEquals(new String[] { ".nomedia" }, osm("").list());
    }

    @Test
    public void offlineMapViewReadsTheCacheAndRefreshStoresWhereItReads() throws Exception {
        MainActivity activity = host.start();
        // The tile numbers below are worked out for this same point and zoom.
        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.37, 8.54), 15));
        shadowOf(activity).clickMenuItem(5);   // Map Views: Offline Map
        // Menu item 5 sets the map type to none and adds a tile overlay, whose UrlTileProvider is
        // taken from the first overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, activity.googleMap.getMapType());
        UrlTileProvider tiles = (UrlTileProvider) activity.googleMap.getTileOverlays().get(0).getTileProvider();

        // the OSM attribution drawn over the offline map
        List<String> texts = new ArrayList<String>();
        // A Canvas that records each drawText call instead of drawing, so the texts drawn by fl's
        // second child can be inspected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        activity.fl.getChildAt(1).draw(canvas);
        assertTrue(texts.toString(), texts.contains("\u00a9 OpenStreetMap contributors"));

        int[] t = tile(47.37, 8.54, 15);
        int x = t[0];
        int y = t[1];
        File cached = osm("15/" + x + "/" + y + ".png");
        write(cached, "cached");
        // A stored tile is served by its file URL, and no request reaches the server.
        assertEquals(cached.toURI().toURL().toString(), tiles.getTileUrl(x, y, 15).toString());
        assertEquals(0, server.count());
        // a missing tile is fetched and stored where the map reads it
        assertEquals(osm("15/" + (x + 1) + "/" + y + ".png").toURI().toURL().toString(), tiles.getTileUrl(x + 1, y, 15).toString());
        // That fetch went to the a subdomain and is the only request so far.
        assertEquals("[http://a.tile.openstreetmap.org/15/" + (x + 1) + "/" + y + ".png]", server.requests().toString());
        // a tile the server refuses falls back to the online tile, nothing stored
        server.fail("15/" + (x + 2) + "/" + y);
        assertEquals("http://a.tile.openstreetmap.org/15/" + (x + 2) + "/" + y + ".png", tiles.getTileUrl(x + 2, y, 15).toString());
        assertFalse(osm("15/" + (x + 2) + "/" + y + ".png").exists());
        // At zoom 19 the provider gives no URL at all.
        assertNull(tiles.getTileUrl(0, 0, 19));

        shadowOf(activity).clickMenuItem(6);   // Refresh Map View
        // Refresh Map View fetches the cached tile again; the wait ends when the "cached" text has
        // been replaced by a PNG, and a read error counts as not yet.
        assertTrue(host.runUntil(() -> {
            try {
                return isPng(cached);
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // Every file left in the zoom-15 columns ends in .png, so the fetches left nothing under
        // another name.
        for (File column : osm("15").listFiles()) {
            for (String name : column.list()) {
                assertTrue(column.getName() + "/" + name, name.endsWith(".png"));
            }
        }
    }
}
