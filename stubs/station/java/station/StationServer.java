/*
 * Stand-in for the station's servers (api.station.example, api.radio.example, the car browser's
 * api.example, the image, audio and stream hosts, and Firestore's REST address). It listens on
 * this machine's loopback address, on ports 80 and 443, for every host name in stubs/hosts; a run
 * points those names here with -Djdk.net.hosts.file=stubs/hosts and trusts its certificate with
 * -Djavax.net.ssl.trustStore. Its content is read from stubs/station/data; what the app posts is
 * kept in memory and answered from.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationServer {

    private static StationServer instance;

    private final JSONObject station;
    private final JSONObject articles;
    private final JSONArray competitions;
    private final JSONArray events;
    private final JSONArray schedules;
    private final JSONObject charts;

    /** What the app posted, by endpoint name (the last part of its path), oldest first. */
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    /** Likes and dislikes per song id. */
    private final Map<Integer, int[]> votes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The host and path of every request, oldest first. */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    /** The host and path of every request that came over plain HTTP. */
    private final List<String> plain = Collections.synchronizedList(new ArrayList<>());
    /** Paths answered with 503, as while a server is out of service. */
    private final java.util.Set<String> down = ConcurrentHashMap.newKeySet();
    /** Paths answered after 1.5 s, as by a busy server. */
    private final java.util.Set<String> slow = ConcurrentHashMap.newKeySet();
    /** Paths answered with other data than the files hold, as a server may send. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();

    private final List<HttpServer> servers = new ArrayList<>();

    /** Starts the stand-in once per process and gives it back. */
    public static synchronized StationServer start() {
        if (instance == null) {
            try {
                instance = new StationServer(System.getProperty("station.data", "stubs/station/data"));
                instance.listen();
            } catch (Exception e) {
                throw new IllegalStateException("station stand-in did not start", e);
            }
        }
        return instance;
    }

    private StationServer(String data) throws IOException, JSONException {
        station = new JSONObject(read(data, "station.json"));
        articles = new JSONObject(read(data, "articles.json"));
        competitions = new JSONArray(read(data, "competitions.json"));
        events = new JSONArray(read(data, "events.json"));
        schedules = new JSONArray(read(data, "schedules.json"));
        charts = new JSONObject(read(data, "charts.json"));
    }

    private static String read(String folder, String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(folder, name)), StandardCharsets.UTF_8);
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::exchange);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "station-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            servers.add(server);
        }
        // One handshake now sets up the JDK's TLS classes before Robolectric puts its own
        // security provider first, which they can't start with.
        try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) SSLContext.getDefault().getSocketFactory()
                .createSocket(loopback, 443)) {
            socket.startHandshake();
        }
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("station.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("station.keystore", "target/stub-tls/station.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Bodies posted to the endpoint whose path ends in {@code name}, oldest first. */
    public List<String> posted(String name) {
        return posted.getOrDefault(name, Collections.emptyList());
    }

    /** {likes, dislikes} of a song. */
    public int[] votes(int songId) {
        return votes.getOrDefault(songId, new int[2]).clone();
    }

    public byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Whether anything asked for this host and path, such as "edge.iono.fm/xice/47_medium.mp3". */
    public boolean requested(String hostAndPath) {
        return requested.contains(hostAndPath);
    }

    /** Whether this host and path was asked for over plain HTTP. */
    public boolean requestedInPlain(String hostAndPath) {
        return plain.contains(hostAndPath);
    }

    /** Answers {@code path} with this JSON text from now on; null answers it from the data files again. */
    public void setReply(String path, String json) {
        if (json == null) {
            replies.remove(path);
        } else {
            replies.put(path, json);
        }
    }

    /** Makes the addresses whose path starts with {@code path} answer 1.5 s late, or in time again. */
    public void setSlow(String path, boolean isSlow) {
        if (isSlow) {
            slow.add(path);
        } else {
            slow.remove(path);
        }
    }

    /** Takes the addresses whose path starts with {@code path} out of service, or back in. */
    public void setDown(String path, boolean isDown) {
        if (isDown) {
            down.add(path);
        } else {
            down.remove(path);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            requested.add(exchange.getRequestHeaders().getFirst("Host") + path);
            if (!(exchange instanceof HttpsExchange)) {
                plain.add(exchange.getRequestHeaders().getFirst("Host") + path);
            }
            if (slow.stream().anyMatch(path::startsWith)) {
                Thread.sleep(1500);
            }
            Reply reply = down.stream().anyMatch(path::startsWith) ? Reply.text(503, "Service Unavailable")
                    : replies.containsKey(path) ? Reply.json(replies.get(path)) : answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    query(exchange.getRequestURI().getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
        } finally {
            exchange.close();
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NEWS = Pattern.compile("/api/News/(\\w+)/(\\d+)/(\\d+)");
    private static final Pattern ARTICLE = Pattern.compile("/api/News/Article/(\\d+)");
    private static final Pattern LIST = Pattern.compile("/api/(Competitions|Events)/List/(\\d*)");
    private static final Pattern IONO = Pattern.compile("(?:/fallback)?/e/(\\w+)");
    private static final Pattern DOCUMENT = Pattern.compile("/v1/projects/[^/]+/databases/\\(default\\)/documents/ListenLive/NowPlaying");

    private Reply answer(String method, String path, Map<String, String> query, byte[] body, String type) throws Exception {
        String lower = path.toLowerCase();
        Matcher m;
        if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
            return new Reply(200, "image/png", picture(path));
        }
        if (lower.endsWith(".mp3")) {
            return new Reply(200, "audio/wav", sound(path));
        }
        if ((m = IONO.matcher(path)).matches()) {
            JSONObject page = station.getJSONObject("ionoPages").optJSONObject(m.group(1));
            if (page == null) {
                return Reply.text(404, "no such episode");
            }
            String html = "<html><body><a href=\"/e/" + m.group(1) + "\">" + page.getString("title")
                    + "</a> <a href=\"" + page.getString("audio") + "\">Download</a></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (DOCUMENT.matcher(path).matches()) {
            JSONObject playing = station.getJSONArray("nowPlaying").getJSONObject(0);
            JSONObject fields = new JSONObject();
            for (String key : new String[]{"Heading", "ImageUrl", "Presenter", "Show", "ShowImage", "StreamUrl"}) {
                fields.put(key, new JSONObject().put("stringValue", playing.getString(key)));
            }
            fields.put("Subheading", new JSONObject().put("stringValue", playing.getString("Subheading")));
            fields.put("MediaId", new JSONObject().put("stringValue", "1"));
            return Reply.json(new JSONObject().put("name", path).put("fields", fields));
        }
        if ((m = NEWS.matcher(path)).matches()) {
            JSONArray section = articles.optJSONArray(m.group(1));
            if (section == null) {
                return Reply.text(404, "no such section");
            }
            JSONArray page = new JSONArray();
            int from = Integer.parseInt(m.group(2));
            int to = Math.min(section.length(), from + Integer.parseInt(m.group(3)));
            for (int i = from; i < to; i++) {
                page.put(withThumbnail(section.getJSONObject(i)));
            }
            return Reply.json(page);
        }
        if ((m = ARTICLE.matcher(path)).matches()) {
            JSONObject article = article(Integer.parseInt(m.group(1)));
            return article == null ? Reply.text(404, "no such article") : Reply.json(article);
        }
        if ((m = LIST.matcher(path)).matches()) {
            JSONArray all = m.group(1).equals("Events") ? events : competitions;
            if (m.group(2).isEmpty()) {
                return Reply.json(olderCompetitions());
            }
            JSONArray page = new JSONArray();
            for (int i = 0; i < Math.min(all.length(), Integer.parseInt(m.group(2))); i++) {
                page.put(all.get(i));
            }
            return Reply.json(page);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("POST")) {
            return post(name, query, body, type);
        }
        switch (lower) {
            case "/api/nowplaying/get":
                return Reply.json(station.getJSONArray("nowPlaying"));
            case "/api/nowplaying/likesong":
            case "/api/nowplaying/dislikesong":
                vote(Integer.parseInt(query.get("songId")), name.equalsIgnoreCase("LikeSong") ? 0 : 1,
                        Integer.parseInt(query.getOrDefault("option", "0")));
                return Reply.json("true");
            case "/api/nowplaying/getstationextra":
                return Reply.json(station.getJSONObject("stationExtra"));
            case "/api/cashcall/cashcall":
                return Reply.json(station.getJSONObject("cashCall"));
            case "/api/settings/ismimoactive":
                return Reply.text(200, String.valueOf(station.getBoolean("mimoActive")));
            case "/api/podcasts/presenter":
                return Reply.json("\"" + station.getString("presenterPodcast") + "\"");
            case "/api/blogs/getlatest":
                return Reply.json(station.getJSONObject("latestBlog"));
            case "/api/preroll/getpreroll":
                return Reply.json(station.getJSONObject("preroll"));
            case "/api/awnw/getawnwcontent":
                return Reply.json(station.getJSONObject("awnwContent"));
            case "/api/traffic/updates":
                return Reply.json(station.getJSONArray("traffic"));
            case "/api/schedule/completeschedules":
                return Reply.json(schedules);
            case "/api/charts/getcatchartinfo":
                return Reply.json(charts.getJSONObject("info"));
            case "/api/charts/globaltop30":
                return Reply.json(charts.getJSONArray("globaltop30"));
            case "/api/charts/top40":
                return Reply.json(charts.getJSONArray("top40"));
            case "/api/podcastchannellist":
                return Reply.json(new JSONObject().put("status", 1).put("message", "OK")
                        .put("count", station.getJSONArray("carPodcasts").length())
                        .put("data", new JSONObject().put("category_Name", "Podcasts").put("channelList", channels("carPodcasts"))));
            case "/api/catchupradiolist":
                JSONArray list = channels("carCatchUp");
                return Reply.json(new JSONObject().put("status", 1).put("message", "OK").put("pageIndex", 1)
                        .put("pageSize", list.length()).put("count", list.length()).put("catchUpRadioList", list));
            case "/api/getcatchupdetailsbyid":
            case "/api/getpodcastdetailbyid":
                boolean podcast = lower.endsWith("podcastdetailbyid");
                JSONObject channel = channel(podcast ? "carPodcasts" : "carCatchUp", Integer.parseInt(query.get("id")));
                if (channel == null) {
                    return Reply.text(404, "no such channel");
                }
                JSONArray episodes = channel.getJSONArray("episodes");
                int size = Integer.parseInt(query.getOrDefault("PageSize", "5"));
                int from = (Integer.parseInt(query.getOrDefault("PageNumber", "1")) - 1) * size;
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(episodes.length(), from + size); i++) {
                    page.put(episodes.get(i));
                }
                JSONObject detail = new JSONObject().put("id", channel.getInt("channelid"))
                        .put("heading", channel.getString("title")).put("imageUrl", channel.getString("imageurl"));
                return Reply.json(new JSONObject().put("status", 1).put("message", "OK").put("epiCount", episodes.length())
                        .put(podcast ? "podcastDetail" : "catchUpDetail", detail)
                        .put(podcast ? "podcastepisodelist" : "episodelist", page));
            default:
                return Reply.text(404, "not found: " + path);
        }
    }

    private Reply post(String name, Map<String, String> query, byte[] body, String type) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (name.toLowerCase()) {
            case "changemimostatus":
                // Only the station's own administrators may switch the game on or off.
                return Reply.text(401, "Authorization has been denied for this request.");
            case "uploadimage":
                String file = store(name, upload(body, type));
                return Reply.json(new JSONObject().put("Message", file));
            case "loglistenlivepreroll":
                store(name, new JSONObject(query).toString());
                return Reply.json("true");
            case "postcompetition":
            case "createentry":
            case "register":
            case "postawnw":
            case "postnaughtynetwork":
                if (text.trim().startsWith("[")) {
                    new JSONArray(text);
                } else {
                    new JSONObject(text);
                }
                int id = store(name, text);
                if (name.equals("register")) {
                    return Reply.json(id);
                }
                if (name.equals("PostNaughtyNetwork")) {
                    JSONObject request = new JSONObject(text);
                    JSONObject stored = new JSONObject().put("TID", id);
                    for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        stored.put(key, request.get(key));
                    }
                    return Reply.json(stored);
                }
                if (name.equals("PostAwnw")) {
                    return Reply.json(JSONObject.quote("true"));
                }
                return Reply.json(new JSONObject().put("Message", "Entry " + id + " received"));
            default:
                return Reply.text(404, "not found: " + name);
        }
    }

    /** Keeps a posted body; its number (from 1) is the new record's id. */
    private synchronized int store(String name, String body) {
        List<String> list = posted.computeIfAbsent(name, key -> Collections.synchronizedList(new ArrayList<>()));
        list.add(body);
        return list.size();
    }

    private String store(String name, Map.Entry<String, byte[]> file) {
        String stored = "uploads/" + store(name, file.getKey()) + "-" + file.getKey();
        uploads.put(stored, file.getValue());
        return stored;
    }

    /** The one file part of a multipart/form-data body: its file name and bytes. */
    private static Map.Entry<String, byte[]> upload(byte[] body, String type) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int part = latin.indexOf(boundary);
        int start = latin.indexOf("\r\n\r\n", part) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(latin.substring(part, start));
        if (part < 0 || end < 0 || !name.find()) {
            throw new IllegalArgumentException("no file in the upload");
        }
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        return new HashMap.SimpleEntry<>(name.group(1), data);
    }

    /** option 0 sets the vote, 1 moves it from the opposite one, 2 takes it back. */
    private void vote(int songId, int kind, int option) {
        int[] count = votes.computeIfAbsent(songId, id -> new int[2]);
        synchronized (count) {
            if (option == 2) {
                count[kind] = Math.max(0, count[kind] - 1);
            } else {
                count[kind]++;
                if (option == 1) {
                    count[1 - kind] = Math.max(0, count[1 - kind] - 1);
                }
            }
        }
    }

    private static JSONObject withThumbnail(JSONObject article) throws JSONException {
        return new JSONObject(article.toString()).put("thumbnail", article.getString("articleThumbnail"));
    }

    private JSONObject article(int tid) throws JSONException {
        for (java.util.Iterator<String> it = articles.keys(); it.hasNext(); ) {
            JSONArray section = articles.getJSONArray(it.next());
            for (int i = 0; i < section.length(); i++) {
                if (section.getJSONObject(i).getInt("TID") == tid) {
                    return section.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The competitions in the feed's older form: Fields as a list of {heading, requiredfield, maxlength}. */
    private JSONArray olderCompetitions() throws JSONException {
        JSONArray older = new JSONArray();
        for (int i = 0; i < competitions.length(); i++) {
            JSONObject competition = competitions.getJSONObject(i);
            JSONArray fields = new JSONArray();
            JSONObject named = competition.getJSONObject("Fields");
            // Every slot up to the last named one keeps its place; an unnamed one reads "null".
            int last = 0;
            for (int f = 1; f <= 20; f++) {
                if (!named.isNull("field" + f)) {
                    last = f;
                }
            }
            for (int f = 1; f <= last; f++) {
                fields.put(new JSONObject().put("heading", named.isNull("field" + f) ? "null" : named.getString("field" + f))
                        .put("requiredfield", "true").put("maxlength", 100));
            }
            older.put(new JSONObject().put("TID", competition.getInt("TID")).put("heading", competition.getString("heading"))
                    .put("content", competition.getString("content")).put("Image", competition.getString("Image"))
                    .put("Fields", fields));
        }
        return older;
    }

    private JSONArray channels(String kind) throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray all = station.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = new JSONObject(all.getJSONObject(i).toString());
            channel.remove("episodes");
            channels.put(channel);
        }
        return channels;
    }

    private JSONObject channel(String kind, int id) throws JSONException {
        JSONArray all = station.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("channelid") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A small plain picture, one colour per address, so that pictures can be told apart. */
    static byte[] picture(String path) throws IOException {
        int width = 64;
        int height = 48;
        int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (colour >> 16);
                raw[i++] = (byte) (colour >> 8);
                raw[i++] = (byte) colour;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A short tone, its pitch by address, as 16-bit mono PCM in a WAV file. */
    static byte[] sound(String path) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        double pitch = 330 + Math.abs(path.hashCode() % 440);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000));
        }
        return wav.array();
    }
}
