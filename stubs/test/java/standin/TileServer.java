package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the OpenStreetMap tile servers (a/b/c.tile.openstreetmap.org). A small HTTP
 * server on 127.0.0.1 that the app reaches as its HTTP proxy: start() sets Java's standard
 * http.proxyHost/http.proxyPort system properties, so the app's HttpURLConnection sends
 * "GET http://a.tile.openstreetmap.org/z/x/y.png" here while its tile URLs stay as they are.
 * Each z/x/y.png is answered with a small PNG drawn for that tile (its shade from z, x, y);
 * every request is counted; a tile named by fail(...) is answered 404; answers can be slowed
 * (delay) or held back until released, as a slow or stalled network would.
 */
public class TileServer {

    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private volatile long delayMillis;
    private volatile boolean held;

    private TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tile-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public static TileServer start() {
        try {
            TileServer tiles = new TileServer();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(tiles.server.getAddress().getPort()));
            return tiles;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Makes the tile "z/x/y" fail (404) from now on. */
    public void fail(String zxy) {
        failing.add(zxy);
    }

    /** Each answer waits this long first, as a distant server would. */
    public void delay(long millis) {
        delayMillis = millis;
    }

    /** Answers wait from now until release(). */
    public void hold() {
        held = true;
    }

    public void release() {
        held = false;
    }

    /** The URLs asked for so far, in order ("http://a.tile.openstreetmap.org/3/4/4.png"). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized int count() {
        return requests.size();
    }

    private void answer(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        byte[] body = null;
        if (m.matches() && !failing.contains(m.group(1) + "/" + m.group(2) + "/" + m.group(3))) {
            try {
                while (held) {
                    Thread.sleep(5);
                }
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body = png(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A 16x16 grey PNG whose shade tells the tile apart. */
    private static byte[] png(int z, long x, long y) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        int shade = (int) ((z * 31 + x * 7 + y * 3) & 0xff);
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                image.getRaster().setSample(i, j, 0, (shade + i + j) & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
