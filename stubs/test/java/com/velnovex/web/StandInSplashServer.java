// Stands in for the "what's new" web server http://splash.example, which these machines cannot
// reach: a small HTTP server on 127.0.0.1 that serves /android_updated.txt (the time of the last
// update, in seconds) and /android_img1.png ... /android_imgN.png (plain placeholder pages, one
// solid colour each). The app keeps its own URL: start() points the JVM's HTTP proxy setting at
// this server, which answers requests for splash.example and refuses any other host (502), as a
// proxy that cannot reach it would. Local addresses (the Parse server) bypass the proxy as usual.
package com.velnovex.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInSplashServer {
    public static final String HOST = "splash.example";
    private static final Pattern IMAGE = Pattern.compile("/android_img([0-9]+)\\.png");
    /** Page colours: blue, green, orange, purple, then repeating. */
    private static final int[] COLOURS = {0x1E5AC8, 0x28A046, 0xE68C14, 0x8C3CB4};

    private final HttpServer server;
    private volatile long updatedSeconds;
    private volatile int imageCount;
    /** The access log: how often each path was asked for. */
    private final Map<String, Integer> served = new ConcurrentHashMap<String, Integer>();

    private StandInSplashServer(long updatedSeconds, int imageCount) throws IOException {
        this.updatedSeconds = updatedSeconds;
        this.imageCount = imageCount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts the server with the given update time and number of pages, and routes the JVM's
     * plain HTTP through it.
     */
    public static StandInSplashServer start(long updatedSeconds, int imageCount) throws IOException {
        StandInSplashServer splash = new StandInSplashServer(updatedSeconds, imageCount);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(splash.server.getAddress().getPort()));
        return splash;
    }

    /** The site publishes an update at this time (seconds since 1970). */
    public void setUpdated(long seconds) {
        updatedSeconds = seconds;
    }

    public void setImageCount(int count) {
        imageCount = count;
    }

    /** How many requests for this path (e.g. "/android_updated.txt") were answered. */
    public int served(String path) {
        Integer count = served.get(path);
        return count == null ? 0 : count;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        served.merge(path, 1, Integer::sum);
        if (host == null || !host.split(":")[0].equalsIgnoreCase(HOST)) {
            send(exchange, 502, "text/plain", "No route to " + host);
        } else if (path.equals("/android_updated.txt")) {
            send(exchange, 200, "text/plain", String.valueOf(updatedSeconds));
        } else if (image.matches() && Integer.parseInt(image.group(1)) >= 1 && Integer.parseInt(image.group(1)) <= imageCount) {
            send(exchange, 200, "image/png", page(Integer.parseInt(image.group(1))));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static byte[] page(int number) throws IOException {
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        int colour = COLOURS[(number - 1) % COLOURS.length];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // one request per connection, so a client never retries on a stale kept-alive one
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
