/*
 * Stand-in server for tests and the start: a small loopback HTTP server on 127.0.0.1:47123 that
 * serves what the sections' data (src/main/res/values/arrays.xml) points at, in place of the real
 * web hosts: the remote audio files (/audio/NAME.mp3, the bytes of the bundled chime.mp3), the
 * podcast feed (/podcast.xml, RSS 2.0 whose enclosures point back here), the live stream (/live, a
 * few audio bytes) and the stream server's SHOUTCAST v1 status page (/7.html).
 */
package com.solvivel.babbalrai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public final class StubServer {

    public static final String BASE = "http://localhost:47123";

    private static final List<String> AUDIO_FILES = Arrays.asList(
            "harbour.mp3", "market.mp3", "garden.mp3", "river.mp3", "episode1.mp3", "episode2.mp3");

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
            + "<channel>\n"
            + "<title>Babbalrai Podcast</title>\n"
            + "<description>Sounds from the Babbalrai studio.</description>\n"
            + "<link>" + BASE + "/podcast</link>\n"
            + "<category>Music</category>\n"
            + "<itunes:author>Babbalrai Studio</itunes:author>\n"
            + "<image><url>" + BASE + "/podcast.png</url><title>Babbalrai Podcast</title>"
            + "<link>" + BASE + "/podcast</link></image>\n"
            + "<item><title>Episode 1: Dawn</title><description>The first light.</description>"
            + "<enclosure url=\"" + BASE + "/audio/episode1.mp3\" length=\"2266\" type=\"audio/mpeg\"/></item>\n"
            + "<item><title>Episode 2: Dusk</title><description>The last light.</description>"
            + "<enclosure url=\"" + BASE + "/audio/episode2.mp3\" length=\"2266\" type=\"audio/mpeg\"/></item>\n"
            + "</channel>\n"
            + "</rss>\n";

    // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE
    private static final String STATUS_PAGE =
            "<html><body>3,1,10,100,5,128,Babbalrai Live - Morning Show</body></html>";

    private static HttpServer server;

    private StubServer() {
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Run from the project folder (it
     * reads src/main/assets/chime.mp3). The JDK binds its listening socket with SO_REUSEADDR on
     * Linux, so a new run can take the port at once.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/chime.mp3"));
        // Another run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47123), 0);
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/audio/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            if (AUDIO_FILES.contains(name)) {
                send(exchange, "audio/mpeg", audio);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.createContext("/podcast.xml",
                exchange -> send(exchange, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8)));
        // A real live stream keeps sending audio; this one ends after 512 bytes, zero-padded if
        // chime.mp3 is shorter.
        server.createContext("/live",
                exchange -> send(exchange, "audio/mpeg", Arrays.copyOf(audio, 512)));
        // The reply never changes, whereas a real SHOUTCAST server reports its current listeners
        // and song title.
        server.createContext("/7.html",
                exchange -> send(exchange, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
