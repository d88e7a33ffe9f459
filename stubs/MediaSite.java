// Stand-in for the internet the downloader reaches: a small media web site on 127.0.0.1 (media files,
// an RSS playlist, a page with several sources, a search) and the HTTPS update server of
// https://downloader.example (update.json and the installer). Run: java stubs/MediaSite.java [workdir]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class MediaSite {
    static final String PASS = "changeit", HOST = "downloader.example", UPDATE_DIR = "/ro/utile/instrumente/pmd/";
    static Path dir;
    static int port, httpsPort;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "target/stubs/site").toAbsolutePath();
        port = Integer.parseInt(System.getenv().getOrDefault("MEDIA_SITE_PORT", "8765"));
        httpsPort = Integer.parseInt(System.getenv().getOrDefault("MEDIA_SITE_HTTPS_PORT", "443"));
        makeMedia();
        Path keystore = makeCertificates(dir.getParent());

        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", ex -> handle(ex, MediaSite::site));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Media site: http://127.0.0.1:" + port + "/ (files in " + dir + ")");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> handle(ex, MediaSite::update));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("Update server: https://" + HOST + ":" + httpsPort + UPDATE_DIR + "update.json");
    }

    interface Handler { void serve(HttpExchange ex) throws IOException; }

    static void handle(HttpExchange ex, Handler h) {
        try {
            h.serve(ex);
        } catch (IOException e) {
            // the client may close early (yt-dlp reads only the start of a media file to sniff it)
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    // ---- media files, made once with ffmpeg ----

    static final String SRC = "testsrc=size=%s:rate=15:duration=3";
    static final String TONE = "sine=frequency=%d:duration=3";
    static final Map<String, List<String>> MEDIA = new LinkedHashMap<>();
    static {
        MEDIA.put("ocean waves.mp4", List.of("-f", "lavfi", "-i", String.format(SRC, "320x240"), "-f", "lavfi", "-i", String.format(TONE, 440),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "64k"));
        MEDIA.put("ocean waves.webm", List.of("-f", "lavfi", "-i", String.format(SRC, "160x120"), "-f", "lavfi", "-i", String.format(TONE, 440),
                "-c:v", "libvpx", "-b:v", "200k", "-c:a", "libvorbis"));
        MEDIA.put("city lights.mp4", List.of("-f", "lavfi", "-i", String.format(SRC.replace("testsrc", "testsrc2"), "320x240"),
                "-f", "lavfi", "-i", String.format(TONE, 660), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "64k"));
        MEDIA.put("night song.mp3", List.of("-f", "lavfi", "-i", String.format(TONE, 330), "-c:a", "libmp3lame", "-b:a", "64k"));
    }

    static void makeMedia() throws Exception {
        Files.createDirectories(dir);
        for (var e : MEDIA.entrySet()) {
            Path file = dir.resolve(e.getKey());
            if (Files.exists(file)) continue;
            Path tmp = dir.resolve(".tmp-" + e.getKey());
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
            cmd.addAll(e.getValue());
            cmd.add(tmp.toString());
            run(cmd);
            Files.move(tmp, file);
            System.out.println("Made " + file);
        }
        // each video's sound alone, offered beside the video by its page (/watch/NAME)
        Files.createDirectories(dir.resolve("audio"));
        for (String name : MEDIA.keySet()) {
            Path audio = dir.resolve("audio").resolve(name + ".m4a");
            if (!type(name).startsWith("video/") || Files.exists(audio)) continue;
            run(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-i", dir.resolve(name).toString(),
                    "-vn", "-c:a", "aac", "-b:a", "64k", "-f", "mp4", audio.toString()));
        }
    }

    // ---- self-signed certificate for downloader.example and a truststore for the clients ----

    static Path makeCertificates(Path parent) throws Exception {
        Path keystore = parent.resolve("site.p12"), truststore = parent.resolve("truststore.p12"), cert = parent.resolve("site.crt");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keystore)) {
            Files.deleteIfExists(truststore);
            run(List.of(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASS, "-keypass", PASS));
        }
        if (!Files.exists(truststore)) {
            run(List.of(keytool, "-exportcert", "-rfc", "-alias", "site", "-keystore", keystore.toString(),
                    "-storepass", PASS, "-file", cert.toString()));
            run(List.of(keytool, "-importcert", "-noprompt", "-alias", HOST, "-file", cert.toString(), "-storetype", "PKCS12",
                    "-keystore", truststore.toString(), "-storepass", PASS));
            System.out.println("Made " + truststore);
        }
        return keystore;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    // ---- http://127.0.0.1:PORT/ ----

    static void site(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/playlist.rss")) {
            send(ex, 200, "application/rss+xml", rss("Media site playlist", files("")));
        } else if (path.equals("/search")) {
            // Search is answered from local files only: a name matches when it contains the term,
            // ignoring case, and the RSS result is cut to n names, 1000 by default.
            String term = q.getOrDefault("q", "");
            int n = Integer.parseInt(q.getOrDefault("n", "1000"));
            List<String> hits = files(term);
            send(ex, 200, "application/rss+xml", rss("Search: " + term, hits.subList(0, Math.min(n, hits.size()))));
        } else if (path.equals("/multi.html")) {
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>Ocean waves</title></head><body>\n"
                    + "<h1>Ocean waves</h1>\n<video controls>\n"
                    + "<source src=\"" + link("ocean waves.mp4") + "\" type='video/mp4; codecs=\"avc1.64000d, mp4a.40.2\"' width=\"320\" height=\"240\" label=\"mp4-240p\">\n"
                    + "<source src=\"" + link("ocean waves.webm") + "\" type='video/webm; codecs=\"vp8, vorbis\"' width=\"160\" height=\"120\" label=\"webm-120p\">\n"
                    + "</video>\n</body></html>\n");
        } else if (path.startsWith("/watch/") && files("").contains(path.substring(7)) && type(path).startsWith("video/")) {
            // a DASH manifest: the video (with its sound) and its sound alone as two representations
            String name = path.substring(7), ext = type(name).substring(6), video = name.endsWith(".webm") ? "vp8,vorbis" : "avc1.64000d,mp4a.40.2";
            send(ex, 200, "application/dash+xml", "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" "
                    + "mediaPresentationDuration=\"PT3S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period>\n"
                    + "<AdaptationSet mimeType=\"video/" + ext + "\"><Representation id=\"video\" codecs=\"" + video + "\" bandwidth=\"300000\">"
                    + "<BaseURL>" + xml(link(name)) + "</BaseURL></Representation></AdaptationSet>\n"
                    + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"audio\" codecs=\"mp4a.40.2\" bandwidth=\"64000\">"
                    + "<BaseURL>" + xml(link("audio/" + name + ".m4a")) + "</BaseURL></Representation></AdaptationSet>\n</Period></MPD>\n");
        } else {
            Path file = dir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file) || file.getFileName().toString().startsWith(".")) {
                send(ex, 404, "text/plain", "not found\n");
            } else {
                sendFile(ex, file);
            }
        }
    }

    static List<String> files(String term) throws IOException {
        try (var s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).filter(n -> !n.startsWith("."))
                    .filter(n -> n.toLowerCase().contains(term.toLowerCase())).sorted().toList();
        }
    }

    static String link(String name) {
        return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

    static String rss(String title, List<String> names) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        sb.append("<title>").append(xml(title)).append("</title>\n<link>http://127.0.0.1:").append(port).append("/</link>\n");
        sb.append("<description>").append(names.size()).append(" files</description>\n");
        for (String n : names) {
            if (type(n).startsWith("video/")) { // a video's entry is its page, which also offers the sound alone
                sb.append("<item><title>").append(xml(n)).append("</title><link>").append(xml(link("watch/" + n))).append("</link></item>\n");
                continue;
            }
            sb.append("<item><title>").append(xml(n)).append("</title><enclosure url=\"").append(xml(link(n)))
              .append("\" type=\"").append(type(n)).append("\" length=\"").append(dir.resolve(n).toFile().length())
              .append("\"/></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "mp3" -> "audio/mpeg";
            case "m4a" -> "audio/mp4";
            case "sh" -> "application/x-sh";
            default -> "application/octet-stream";
        };
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- https://downloader.example/ro/utile/instrumente/pmd/ ----

    static final String INSTALLER = "installer.sh";

    static void update(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(UPDATE_DIR + "update.json")) {
            String base = "https://" + HOST + (httpsPort == 443 ? "" : ":" + httpsPort) + UPDATE_DIR;
            // The latest version is a fixed number taken from MEDIA_SITE_LATEST or 12, the same
            // for all three platforms, with one fixed changes entry.
            String v = System.getenv().getOrDefault("MEDIA_SITE_LATEST", "12");
            send(ex, 200, "application/json", "{\"latest\":{\"linux\":" + v + ",\"windows\":" + v + ",\"mac\":" + v + "},\n"
                    + "\"changes\":[{\"version\":" + v + ",\"code\":\"3.6.0\",\"date\":\"2023-06-01\","
                    + "\"news\":\"- Faster playlist reading\\n- Fixed search results\"}],\n"
                    + "\"installer\":{\"linux\":\"" + base + INSTALLER + "\",\"windows\":\"" + base + INSTALLER
                    + "\",\"mac\":\"" + base + INSTALLER + "\"}}\n");
        } else if (path.equals(UPDATE_DIR + INSTALLER)) {
            // The installer is a fixed shell script that only prints a line and installs nothing.
            send(ex, 200, type(INSTALLER), "#!/bin/sh\necho \"Installer stand-in for version 3.6.0: nothing to install.\"\n");
        } else {
            send(ex, 404, "text/plain", "not found\n");
        }
    }

    // ---- responses ----

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }

    static void sendFile(HttpExchange ex, Path file) throws IOException {
        long size = Files.size(file), start = 0, end = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single byte range is honoured; a Range header of any other form gets the whole
        // file with 200.
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) start = Math.max(0, size - Long.parseLong(r[1]));
            else { start = Long.parseLong(r[0]); if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1])); }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type(file.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[16384];
            for (int n; len > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, len))) > 0; len -= n) out.write(buf, 0, n);
        }
    }
}
