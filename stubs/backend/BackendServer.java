// Stand-in for the radio directory backend, the stream servers, the artwork lookup and the
// public-IP country lookup, which cannot be had here. A single-file Java program on the JDK's
// HttpServer, bound to 127.0.0.1 only:
//     java stubs/backend/BackendServer.java [port] [dataFile]
// (defaults: 8089 and stubs/backend/backend-data.txt, resolved against the working directory;
// port 0 picks a free port). It prints "listening on http://127.0.0.1:<port>/" once it serves.
// Every answer is computed from the data file and the request; URLs in answers are built from the
// request's Host header, so they point back at this server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {
    static final int SAMPLE_RATE = 8000;
    static final int META_INTERVAL = 16000;

    // One parsed data line: its kind and its fields after the kind.
    static class Row {
        final String kind;
        final String[] f;

        Row(String kind, String[] f) {
            this.kind = kind;
            this.f = f;
        }

        long id() { return Long.parseLong(f[0]); }
    }

    final List<Row> rows = new ArrayList<>();

    BackendServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            String[] fields = new String[parts.length - 1];
            System.arraycopy(parts, 1, fields, 0, fields.length);
            rows.add(new Row(parts[0], fields));
        }
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        BackendServer backend = new BackendServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataFile = args.length > 1 ? args[1] : "stubs/backend/backend-data.txt";
        HttpServer server = start(port, dataFile);
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    // ---- rows ----

    List<Row> all(String kind) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows) if (row.kind.equals(kind)) list.add(row);
        return list;
    }

    List<Row> children(String kind, int parentField, long parentId) {
        List<Row> list = new ArrayList<>();
        for (Row row : all(kind)) if (Long.parseLong(row.f[parentField]) == parentId) list.add(row);
        return list;
    }

    Row byId(String kind, long id) {
        for (Row row : all(kind)) if (row.id() == id) return row;
        return null;
    }

    // Channels and episodes share the app's Channel table, so one id finds either.
    Row channelOrEpisode(long id) {
        Row row = byId("channel", id);
        return row != null ? row : byId("episode", id);
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "GET only\n");
            } else if (path.equals("/channels")) {
                channels(ex, base, q);
            } else if (path.equals("/categories")) {
                categories(ex);
            } else if (path.equals("/podcasts/genres")) {
                podcastGenres(ex, base);
            } else if (path.equals("/podcasts")) {
                podcasts(ex, base, q);
            } else if (path.equals("/episodes")) {
                episodes(ex, base, q);
            } else if (path.equals("/ads")) {
                ads(ex, q);
            } else if (path.equals("/json")) {
                countryLookup(ex);
            } else if (path.equals("/artwork")) {
                artwork(ex, base, q);
            } else if (path.matches("/image/[A-Za-z0-9_-]+\\.png")) {
                byte[] png = png(path.substring(7, path.length() - 4));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else if (path.matches("/stream/[0-9]+")) {
                stream(ex, Long.parseLong(path.substring(8)));
            } else if (path.matches("/episode/[0-9]+\\.wav")) {
                episodeAudio(ex, Long.parseLong(path.substring(9, path.length() - 4)));
            } else {
                notFound(ex);
            }
        } catch (IOException e) {
            // The client went away (streams are read until the client closes them).
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found\n");
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body);
    }

    static Long number(String value) {
        try {
            return value == null ? null : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- directory answers ----

    // channels?category=<name> (country or World category) or channels?id=<category id>
    void channels(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        Row category = null;
        Long id = number(q.get("id"));
        String name = q.get("category");
        for (Row row : rows) {
            if (name != null && row.kind.equals("category") && row.f[1].equalsIgnoreCase(name)) category = row;
            if (id != null && (row.kind.equals("category") || row.kind.equals("genre") || row.kind.equals("sub")) && row.id() == id) category = row;
        }
        if (category == null) {
            notFound(ex);
            return;
        }
        String categoryName = category.kind.equals("sub") ? category.f[2] : category.f[1];
        Json out = new Json().open().key("category").open()
            .field("id", category.id()).field("name", categoryName)
            .field("world", category.kind.equals("category") && category.f[2].equals("world")).close()
            .key("channels").array();
        int priority = 0;
        for (Row channel : children("channel", 1, category.id())) {
            out.open().field("id", channel.id()).field("name", channel.f[2]).field("desc", channel.f[3])
                .field("url", base + "stream/" + channel.id())
                .field("image", base + "image/channel-" + channel.id() + ".png")
                .field("priority", priority++).close();
        }
        json(ex, out.end().close().toString());
    }

    // categories: the genre tree, top rows in priority order, each with its subcategories
    void categories(HttpExchange ex) throws IOException {
        Json out = new Json().open().key("categories").array();
        int priority = 0;
        for (Row genre : all("genre")) {
            out.open().field("id", genre.id()).field("name", genre.f[1]).field("priority", priority++)
                .key("subcategories").array();
            int subPriority = 0;
            for (Row sub : children("sub", 1, genre.id())) {
                out.open().field("id", sub.id()).field("name", sub.f[2]).field("priority", subPriority++).close();
            }
            out.end().close();
        }
        json(ex, out.end().close().toString());
    }

    void podcastGenres(HttpExchange ex, String base) throws IOException {
        Json out = new Json().open().key("genres").array();
        int priority = 0;
        for (Row genre : all("podcastgenre")) {
            out.open().field("id", genre.id()).field("name", genre.f[1]).field("description", genre.f[2])
                .field("image", base + "image/podcastgenre-" + genre.id() + ".png")
                .field("priority", priority++).close();
        }
        json(ex, out.end().close().toString());
    }

    // podcasts?genre=<podcast genre id>&country=<code>: the genre's podcasts for that country
    void podcasts(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        Long genre = number(q.get("genre"));
        String country = q.getOrDefault("country", "");
        if (genre == null || byId("podcastgenre", genre) == null) {
            notFound(ex);
            return;
        }
        Json out = new Json().open().key("podcasts").array();
        int priority = 0;
        for (Row podcast : children("podcast", 1, genre)) {
            boolean matches = false;
            for (String code : podcast.f[2].split(",")) {
                if (code.trim().equals("*") || code.trim().equalsIgnoreCase(country)) matches = true;
            }
            if (!matches) continue;
            out.open().field("id", podcast.id()).field("name", podcast.f[3]).field("description", podcast.f[4])
                .field("image", base + "image/podcast-" + podcast.id() + ".png")
                .field("url", base + "episodes?podcast=" + podcast.id())
                .field("priority", priority++).close();
        }
        json(ex, out.end().close().toString());
    }

    // episodes?podcast=<podcast id>
    void episodes(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        Long podcast = number(q.get("podcast"));
        if (podcast == null || byId("podcast", podcast) == null) {
            notFound(ex);
            return;
        }
        Json out = new Json().open().key("episodes").array();
        int priority = 0;
        for (Row episode : children("episode", 1, podcast)) {
            out.open().field("id", episode.id()).field("name", episode.f[2]).field("desc", episode.f[3])
                .field("url", base + "episode/" + episode.id() + ".wav")
                .field("image", base + "image/podcast-" + podcast + ".png")
                .field("duration", Long.parseLong(episode.f[4]))
                .field("priority", priority++).close();
        }
        json(ex, out.end().close().toString());
    }

    // ads?package=<package name>: the ad unit ids for that app
    void ads(HttpExchange ex, Map<String, String> q) throws IOException {
        for (Row row : all("ads")) {
            if (row.f[0].equals(q.get("package"))) {
                json(ex, new Json().open().field("package", row.f[0]).field("interstitial", row.f[1])
                    .field("rewarded", row.f[2]).field("banner", row.f[3]).field("native", row.f[4])
                    .close().toString());
                return;
            }
        }
        notFound(ex);
    }

    // json: the public-IP country lookup, answered from the geoip line of the caller's address;
    // without one it answers as a failed lookup, with no countryCode.
    void countryLookup(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        for (Row row : all("geoip")) {
            if (row.f[0].equals(address)) {
                json(ex, new Json().open().field("countryCode", row.f[1]).close().toString());
                return;
            }
        }
        json(ex, new Json().open().field("status", "fail").close().toString());
    }

    // artwork?artist=<name>: absolute image URL for an artist that plays on some channel, else empty
    void artwork(HttpExchange ex, String base, Map<String, String> q) throws IOException {
        String artist = q.getOrDefault("artist", "").trim();
        for (Row channel : all("channel")) {
            if (!artist.isEmpty() && channel.f[4].equalsIgnoreCase(artist)) {
                send(ex, 200, "text/plain", base + "image/artist-" + slug(channel.f[4]) + ".png");
                return;
            }
        }
        send(ex, 200, "text/plain", "");
    }

    static String slug(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // ---- images ----

    // A 64x64 RGB PNG: a diagonal two-colour pattern whose colours come from the name.
    static byte[] png(String name) throws IOException {
        int size = 64;
        int hash = name.hashCode();
        int[] c1 = {(hash >> 16) & 0xff | 0x40, (hash >> 8) & 0xff | 0x40, hash & 0xff | 0x40};
        int[] c2 = {255 - c1[0] / 2, 255 - c1[1] / 2, 255 - c1[2] / 2};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int[] c = ((x + y) / 16) % 2 == 0 ? c1 : c2;
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    // ---- audio ----

    // 44-byte header of a PCM WAV, 8 kHz, 16-bit, mono.
    static byte[] wavHeader(long dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(dataSize + 36, 0xffffffffL));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return b.array();
    }

    static int frequency(long id) {
        return 220 + (int) (id % 12) * 40;
    }

    // Writes `count` samples of a tone starting at sample `start`. Each sample's two bytes are the
    // same byte, so a player that does not strip the ICY blocks (and so reads the stream one byte
    // off after each block) still hears the tone, not noise.
    static void tone(byte[] out, int offset, long start, int count, int frequency) {
        for (int i = 0; i < count; i++) {
            double t = (double) (start + i) / SAMPLE_RATE;
            byte value = (byte) Math.round(40 * Math.sin(2 * Math.PI * frequency * t));
            out[offset + 2 * i] = value;
            out[offset + 2 * i + 1] = value;
        }
    }

    // stream/<channel id>: an endless WAV; with "Icy-MetaData: 1" a StreamTitle block every
    // META_INTERVAL bytes.
    void stream(HttpExchange ex, long id) throws IOException {
        Row channel = byId("channel", id);
        if (channel == null) {
            notFound(ex);
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", channel.f[2]);
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        ex.sendResponseHeaders(200, 0);

        byte[] title = ("StreamTitle='" + channel.f[4] + " - " + channel.f[5] + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (title.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(title, 0, meta, 1, title.length);

        IcyOutput out = new IcyOutput(ex.getResponseBody(), icy ? meta : null);
        out.write(wavHeader(0xfffffff0L), 44);
        byte[] audio = new byte[SAMPLE_RATE];
        int frequency = frequency(id);
        for (long sample = 0; ; sample += SAMPLE_RATE / 2) {
            tone(audio, 0, sample, SAMPLE_RATE / 2, frequency);
            out.write(audio, audio.length);
        }
    }

    // Writes the audio bytes and, when a metadata block is given, inserts it after every
    // META_INTERVAL audio bytes (the WAV header counts as audio bytes).
    static class IcyOutput {
        private final OutputStream body;
        private final byte[] meta;
        private int sinceMeta = 0;

        IcyOutput(OutputStream body, byte[] meta) {
            this.body = body;
            this.meta = meta;
        }

        void write(byte[] data, int length) throws IOException {
            int offset = 0;
            while (offset < length) {
                int n = meta == null ? length - offset : Math.min(length - offset, META_INTERVAL - sinceMeta);
                body.write(data, offset, n);
                offset += n;
                sinceMeta += n;
                if (meta != null && sinceMeta == META_INTERVAL) {
                    body.write(meta);
                    sinceMeta = 0;
                }
            }
            body.flush();
        }
    }

    // episode/<id>.wav: a finite WAV of the episode's length; honours a "Range: bytes=a-[b]".
    void episodeAudio(HttpExchange ex, long id) throws IOException {
        Row episode = byId("episode", id);
        if (episode == null) {
            notFound(ex);
            return;
        }
        int samples = Integer.parseInt(episode.f[4]) * SAMPLE_RATE;
        byte[] file = new byte[44 + samples * 2];
        System.arraycopy(wavHeader(samples * 2L), 0, file, 0, 44);
        tone(file, 44, 0, samples, frequency(id));

        int from = 0;
        int to = file.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range written as bytes=a- or bytes=a-b is read. A suffix range such as
        // bytes=-500, or a list of ranges, does not match and gets the whole file with 200,
        // although HTTP also defines those forms.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            ex.sendResponseHeaders(206, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, file.length);
        }
        ex.getResponseBody().write(file, from, to - from + 1);
    }

    // ---- a tiny JSON writer ----

    static class Json {
        private final StringBuilder sb = new StringBuilder();
        private boolean needComma = false;

        private Json comma() {
            if (needComma) sb.append(',');
            needComma = false;
            return this;
        }

        Json open() { comma(); sb.append('{'); return this; }
        Json close() { sb.append('}'); needComma = true; return this; }
        Json array() { sb.append('['); needComma = false; return this; }
        Json end() { sb.append(']'); needComma = true; return this; }
        Json key(String key) { comma(); quote(key); sb.append(':'); return this; }

        Json field(String key, Object value) {
            key(key);
            if (value instanceof String) quote((String) value);
            else sb.append(value);
            needComma = true;
            return this;
        }

        private void quote(String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        @Override
        public String toString() { return sb.toString(); }
    }
}
