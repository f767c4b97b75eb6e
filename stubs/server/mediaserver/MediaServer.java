/*
 * Stand-in for the app's remote media host. NOT part of the app.
 *
 * The track arrays point at http://127.0.0.1:8089; this small HTTP server plays that host:
 * audio files (/media/<file>), a podcast feed (/podcast.xml, RSS 2.0), a SHOUTcast v1 live
 * stream (/stream) and its status page (/7.html), all built from the files of one folder.
 *
 * By hand: java stubs/server/mediaserver/MediaServer.java [port] [dir]   (defaults 8089, stubs/media)
 * From tests: MediaServer.start(port, dir) ... stop().
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {

    /** Capacity reported as MAX on /7.html. */
    static final int MAX_LISTENERS = 32;
    /** Seconds of audio sent at once when a listener connects, so a player can start buffering. */
    static final int STREAM_BURST_SECONDS = 2;
    static final int DEFAULT_BITRATE_KBPS = 128;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dir;
    private final int port;
    private volatile boolean stopped;

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        final MediaServer s = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("MediaServer: serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + s.port + "/");
        Thread.currentThread().join();
    }

    public static MediaServer start(int port, File dir) throws IOException {
        return new MediaServer(port, dir);
    }

    private MediaServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(ex, 405, "text/plain", "method not allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveFile(ex, path.substring("/media/".length()), head);
            } else if (path.equals("/podcast.xml")) {
                sendText(ex, 200, "application/rss+xml; charset=utf-8", podcastXml(ex));
            } else if (path.equals("/stream")) {
                stream(ex, head);
            } else if (path.equals("/7.html")) {
                sendText(ex, 200, "text/html; charset=utf-8", statusHtml());
            } else {
                sendText(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    // ---- /media/<file>

    private void serveFile(HttpExchange ex, String name, boolean head) throws IOException {
        File file = resolve(name);
        if (file == null) {
            sendText(ex, 404, "text/plain", "not found");
            return;
        }
        long length = file.length();
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** The regular file called name directly inside dir, or null (missing, or any path escape). */
    private File resolve(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return null;
        }
        File file = new File(dir, name);
        if (!file.isFile() || !file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
            return null;
        }
        return file;
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    /** The audio files that /media serves, sorted by name. */
    private List<File> audioFiles() throws IOException {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
            for (File f : all) {
                if (contentType(f.getName()).startsWith("audio/") && resolve(f.getName()) != null) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    // ---- /podcast.xml

    private String podcastXml(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.trim().isEmpty()) {
            host = "127.0.0.1:" + port;
        }
        String base = "http://" + host.trim();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<rss version=\"2.0\">\n<channel>\n");
        sb.append("  <title>").append(xml("Stub podcast: " + dir.getName())).append("</title>\n");
        sb.append("  <link>").append(xml(base + "/")).append("</link>\n");
        sb.append("  <description>").append(xml("Episodes served from the folder " + dir.getName()))
                .append("</description>\n");
        for (File f : audioFiles()) {
            Tags tags = Tags.read(f);
            String url = base + "/media/" + f.getName();
            String album = tags.album != null ? tags.album : dir.getName();
            sb.append("  <item>\n");
            sb.append("    <title>").append(xml(tags.titleOr(f))).append("</title>\n");
            sb.append("    <description>").append(xml("Episode from " + album)).append("</description>\n");
            sb.append("    <enclosure url=\"").append(xml(url)).append("\" length=\"").append(f.length())
                    .append("\" type=\"").append(contentType(f.getName())).append("\"/>\n");
            sb.append("    <guid>").append(xml(url)).append("</guid>\n");
            sb.append("  </item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    static String xml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // ---- /stream and /7.html

    private void stream(HttpExchange ex, boolean head) throws IOException {
        List<File> files = audioFiles();
        if (files.isEmpty()) {
            sendText(ex, 404, "text/plain", "no source");
            return;
        }
        File file = files.get(0);
        byte[] data = Files.readAllBytes(file.toPath());
        int start = Tags.audioStart(data);
        if (start >= data.length) {
            start = 0;
        }
        int bytesPerSecond = Tags.bitrateKbps(data, start) * 1000 / 8;
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // Only icy-name is sent: the Icy-MetaData request header is ignored and no icy-metaint
        // follows, unlike SHOUTcast, which interleaves title blocks into the audio for clients
        // that ask.
        ex.getResponseHeaders().set("icy-name", Tags.read(file).titleOr(file));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        // Listeners are counted but never refused. MAX_LISTENERS is only reported, while a
        // SHOUTcast v1 server turns away listeners beyond its maximum.
        int now = currentListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            // Answers as plain HTTP with a chunked body, where a SHOUTcast v1 server replies with
            // an "ICY 200 OK" status line and sends the audio unframed.
            ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
            OutputStream out = ex.getResponseBody();
            long began = System.nanoTime();
            long sent = 0;
            int pos = start;
            int chunk = Math.max(1024, bytesPerSecond / 4);
            while (!stopped) {
                long elapsedMs = (System.nanoTime() - began) / 1000000L;
                long allowed = (long) bytesPerSecond * STREAM_BURST_SECONDS + bytesPerSecond * elapsedMs / 1000;
                if (sent >= allowed) {
                    Thread.sleep(50);
                    continue;
                }
                int n = (int) Math.min(chunk, Math.min(allowed - sent, data.length - pos));
                out.write(data, pos, n);
                out.flush();
                sent += n;
                pos += n;
                if (pos >= data.length) {
                    // Loops the first audio file without end, restarting just after its ID3 tag,
                    // where SHOUTcast relays whatever its live source sends.
                    pos = start;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server is stopping
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    private String statusHtml() throws IOException {
        List<File> files = audioFiles();
        int status = files.isEmpty() ? 0 : 1;
        int bitrate = DEFAULT_BITRATE_KBPS;
        String title = "";
        if (!files.isEmpty()) {
            File file = files.get(0);
            byte[] data = Files.readAllBytes(file.toPath());
            bitrate = Tags.bitrateKbps(data, Tags.audioStart(data));
            title = Tags.read(file).titleOr(file);
        }
        String body = currentListeners.get() + "," + status + "," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + title;
        return "<html><body>" + body + "</body></html>"; // unescaped, as a SHOUTcast v1 server writes it
    }

    private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- ID3v2 tags and the first MPEG frame header

    static final class Tags {
        String title;
        String album;

        String titleOr(File f) {
            if (title != null && !title.isEmpty()) {
                return title;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }

        /** TIT2 and TALB from an ID3v2.3/2.4 tag at the start of the file; empty Tags if none. */
        static Tags read(File f) throws IOException {
            Tags tags = new Tags();
            byte[] head = new byte[10];
            try (InputStream in = Files.newInputStream(f.toPath())) {
                if (readFully(in, head) < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
                    return tags;
                }
                int version = head[3];
                int flags = head[5] & 0xff;
                byte[] body = new byte[syncsafe(head, 6)];
                int len = readFully(in, body);
                if ((version != 3 && version != 4) || (flags & 0x80) != 0) {
                    return tags; // v2.2 or unsynchronised: not read
                }
                int pos = 0;
                if ((flags & 0x40) != 0 && len >= 4) { // extended header
                    pos = version == 4 ? syncsafe(body, 0) : 4 + int32(body, 0);
                }
                while (pos + 10 <= len && body[pos] != 0) {
                    String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
                    int size = version == 4 ? syncsafe(body, pos + 4) : int32(body, pos + 4);
                    int dataStart = pos + 10;
                    if (size < 0 || dataStart + size > len) {
                        break;
                    }
                    if (id.equals("TIT2")) {
                        tags.title = text(body, dataStart, size);
                    } else if (id.equals("TALB")) {
                        tags.album = text(body, dataStart, size);
                    }
                    pos = dataStart + size;
                }
            }
            return tags;
        }

        /** Offset of the first byte after an ID3v2 tag (0 if there is none). */
        static int audioStart(byte[] data) {
            if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
                return 0;
            }
            int end = 10 + syncsafe(data, 6) + ((data[5] & 0x10) != 0 ? 10 : 0);
            return Math.min(end, data.length);
        }

        private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

        /** Bitrate of the first MPEG Layer III frame header at or after from; 128 if none is found. */
        static int bitrateKbps(byte[] data, int from) {
            for (int i = from; i + 3 < data.length && i < from + 8192; i++) {
                if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                    int versionBits = (data[i + 1] >> 3) & 3; // 3 = MPEG-1
                    int layerBits = (data[i + 1] >> 1) & 3;   // 1 = Layer III
                    int index = (data[i + 2] >> 4) & 0xf;
                    if (layerBits == 1 && versionBits != 1) {
                        int kbps = versionBits == 3 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                        if (kbps > 0) {
                            return kbps;
                        }
                    }
                }
            }
            return DEFAULT_BITRATE_KBPS;
        }

        private static String text(byte[] b, int off, int size) {
            if (size < 1) {
                return "";
            }
            Charset cs;
            switch (b[off]) {
                case 1: cs = StandardCharsets.UTF_16; break;
                case 2: cs = StandardCharsets.UTF_16BE; break;
                case 3: cs = StandardCharsets.UTF_8; break;
                default: cs = StandardCharsets.ISO_8859_1;
            }
            String s = new String(b, off + 1, size - 1, cs);
            int nul = s.indexOf('\0');
            return (nul >= 0 ? s.substring(0, nul) : s).trim();
        }

        private static int syncsafe(byte[] b, int off) {
            return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
        }

        private static int int32(byte[] b, int off) {
            return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
        }

        private static int readFully(InputStream in, byte[] buf) throws IOException {
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return n;
        }
    }
}
