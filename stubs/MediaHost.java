// Stand-in for the app's web host and its SHOUTcast v1 radio server, for local runs only.
// It serves the podcast feeds and remote audio files under stubs/media/ on http://localhost:8000/,
// streams stubs/media/live.mp3 in a loop at /live and answers SHOUTcast v1's /7.html status page
// from its own listener counts. Start it from the project root: java stubs/MediaHost.java
// The placeholder audio was made once with sox (a sine tone) and lame (-b 8 --resample 16 -m m --id3v1-only).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaHost {

    static final int PORT = 8000;
    static final int MAX_LISTENERS = 32;
    // Layer III bitrates (kbps) by header index: MPEG-1, then MPEG-2 / 2.5
    static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    static Path root;
    static byte[] live;
    static int liveStart, liveEnd, bitrate;
    static String songTitle;

    static int currentListeners, peakListeners;
    static final Set<String> listenerAddresses = new HashSet<>();

    public static void main(String[] args) throws IOException {
        root = Paths.get(args.length > 0 ? args[0] : "stubs/media").toAbsolutePath().normalize();
        Path liveFile = root.resolve("live.mp3");
        live = Files.readAllBytes(liveFile);
        liveEnd = live.length;
        songTitle = liveFile.getFileName().toString();
        // an ID3v1 tag (the last 128 bytes) holds the title; it is not streamed
        if (liveEnd >= 128 && new String(live, liveEnd - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            liveEnd -= 128;
            String title = new String(live, liveEnd + 3, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
            if (!title.isEmpty()) {
                songTitle = title;
            }
        }
        // the first frame header gives the bitrate
        while (liveStart + 3 < liveEnd && !((live[liveStart] & 0xff) == 0xff && (live[liveStart + 1] & 0xe0) == 0xe0)) {
            liveStart++;
        }
        bitrate = BITRATES[(live[liveStart + 1] & 0x08) != 0 ? 0 : 1][(live[liveStart + 2] & 0xf0) >> 4];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/7.html")) {
                serveStatus(exchange);
            } else {
                serveFile(exchange, path);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaHost serving " + root + " on http://localhost:" + PORT + "/ ("
                + bitrate + " kbps, \"" + songTitle + "\" at /live)");
    }

    static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
        send(exchange, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // SHOUTcast v1: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    static void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (MediaHost.class) {
            // STREAMSTATUS is always 1 in this stub, whereas a real SHOUTcast v1 server reports 0
            // while no source is connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + bitrate + "," + songTitle;
        }
        send(exchange, HttpURLConnection.HTTP_OK, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
    }

    static void serveLive(HttpExchange exchange) throws IOException {
        synchronized (MediaHost.class) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", "Server Full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // icy-name carries the song title here, whereas a real SHOUTcast v1 server sends the
            // station name configured by its source.
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // The reply starts with an ordinary HTTP 200 status line rather than SHOUTcast v1's
            // "ICY 200 OK". No icy-metaint header or in-stream metadata is ever sent, even when
            // the client asks with Icy-MetaData: 1, which a real SHOUTcast v1 server would honour.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            // a quarter second of audio every quarter second, round and round the file
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            int position = liveStart;
            while (true) {
                int length = Math.min(chunk, liveEnd - position);
                out.write(live, position, length);
                out.flush();
                position += length;
                if (position >= liveEnd) {
                    position = liveStart;
                }
                Thread.sleep(250L * length / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (MediaHost.class) {
                currentListeners--;
            }
            exchange.close();
        }
    }
}
