// Stand-in for the radio stations the mod listens to, and for the iTunes search API: Gensokyo
// Radio (API, covers, stream), Listen.moe (GraphQL, graphql-transport-ws WebSocket, covers on its
// CDN, J-Pop and K-Pop streams), Rainwave (info API, covers, relay streams and Icecast status) and
// iTunes (search, covers). One Jetty server over TLS on 127.0.0.1:443 answers for all their host
// names; stubs/hosts points the names here, and the certificate made at start with keytool is
// trusted by the client. Songs come from stubs/stations/playlist.json and turn over with the clock;
// covers are generated images; each stream loops a short MP3 of stubs/stations/ at its bitrate.
package standin.stations;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationServer {
    private static final Logger LOG = LoggerFactory.getLogger("Stations");
    static final String PASSWORD = "changeit";
    private static final String[] HOSTS = {"gensokyoradio.net", "stream.gensokyoradio.net", "listen.moe",
        "cdn.listen.moe", "rainwave.cc", "relay.rainwave.cc", "itunes.apple.com"};
    private static final String[] RAINWAVE = {"", "game", "ocremix", "covers", "chiptune", "all", "chill"};
    /** An entry without a duration (an ad break) still holds the air this long. */
    private static final int AD_SECONDS = 20;
    private static final int STREAM_BYTES_PER_SEC = 128_000 / 8;

    public record Song(String title, String artist, String album, String circle, String year, int duration,
            double rating, int timesRated, String cover) {
        int airtime() { return duration > 0 ? duration : AD_SECONDS; }
    }

    /** The song on air on a list, when it started, and its place in the list. */
    public record OnAir(Song song, long startMs, int index) {}

    private final Path dir;
    private final Map<String, List<Song>> playlists;
    private final long epochMs = System.currentTimeMillis();
    private volatile long offsetMs = 0;
    private final Map<String, AtomicInteger> streamClients = new ConcurrentHashMap<>();
    private final Map<String, byte[]> covers = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Stations-Push");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean refuseWebSocket = false;
    private volatile int streamGeneration = 0;
    private volatile boolean cutStreams = false;
    private Server server;

    /** dir holds playlist.json and the MP3s (stubs/stations); work gets the key stores. */
    public StationServer(Path dir) throws Exception {
        this.dir = dir;
        JsonObject file = JsonParser.parseString(Files.readString(dir.resolve("playlist.json"))).getAsJsonObject();
        file.remove("about");
        playlists = new Gson().fromJson(file, new TypeToken<LinkedHashMap<String, List<Song>>>() { }.getType());
    }

    public static void main(String[] args) throws Exception {
        StationServer s = new StationServer(Path.of(args[0]));
        s.start(Path.of(args[1]), 443);
        s.server.join();
    }

    /** Listeners on a stream now: gensokyo, jpop, kpop or rainwave-<channel>. */
    public int streamClients(String mount) { return streamClients.computeIfAbsent(mount, k -> new AtomicInteger()).get(); }

    /** Listen.moe WebSocket clients subscribed now. */
    public int subscribers() { return subscriptions.size(); }

    /** Moves the stations' clock on, as if that much time had passed. */
    public void advance(long seconds) { offsetMs += seconds * 1000; }

    /**
     * Ends every stream under way, as a station's dropped connection does; cut, with no clean end,
     * as a network failure does.
     */
    public void dropStreams(boolean cut) {
        cutStreams = cut;
        streamGeneration++;
    }

    /** While set, the Listen.moe WebSocket answers upgrades with 503, and the open ones are closed. */
    public void setRefuseWebSocket(boolean refuse) {
        refuseWebSocket = refuse;
        if (refuse) for (Subscription sub : subscriptions) sub.session.close();
    }

    public void stop() throws Exception {
        pusher.shutdownNow();
        server.stop();
    }

    public void start(Path work, int port) throws Exception {
        Path keystore = makeCertificate(work);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.toString());
        ssl.setKeyStorePassword(PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        ssl.setSniRequired(false);
        server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container ->
            container.addMapping("/subscriptions", (rq, rs, cb) -> {
                if (refuseWebSocket || !"listen.moe".equals(rq.getHttpURI().getHost())) {
                    Response.writeError(rq, rs, cb, 503);
                    return null;
                }
                rs.setAcceptedSubProtocol("graphql-transport-ws");
                return new Subscription();
            }));
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                try {
                    route(request, response, callback);
                } catch (Exception e) {
                    LOG.warn("[Stations] {} {}: {}", request.getHttpURI().getHost(), request.getHttpURI().getPath(), e.toString());
                    Response.writeError(request, response, callback, 500);
                }
                return true;
            }
        });
        server.setHandler(ws);
        server.start();
        pusher.scheduleAtFixedRate(this::pushNewSongs, 1, 1, TimeUnit.SECONDS);
        LOG.info("[Stations] listening on 127.0.0.1:{}", port);
    }

    /**
     * A key store with one certificate for every station host, and a trust store holding it for
     * the client (-Djavax.net.ssl.trustStore), both made with the JDK's keytool if not there yet.
     */
    static Path makeCertificate(Path work) throws Exception {
        Files.createDirectories(work);
        Path keystore = work.resolve("stations.p12"), cert = work.resolve("stations.crt"), trust = work.resolve("truststore.p12");
        if (Files.exists(trust)) return keystore;
        Files.deleteIfExists(keystore);
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        keytool("-genkeypair", "-alias", "stations", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stations", "-ext", san.toString(), "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stations", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stations", "-file", cert.toString(), "-keystore",
                trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        return keystore;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    /** The stations' clock, which advance moves on. */
    public long now() { return System.currentTimeMillis() + offsetMs; }

    public OnAir onAir(String list) {
        List<Song> songs = playlists.get(list);
        long total = 0;
        for (Song s : songs) total += s.airtime() * 1000L;
        long pos = Math.floorMod(now() - epochMs, total);
        for (int i = 0; i < songs.size(); i++) {
            long len = songs.get(i).airtime() * 1000L;
            if (pos < len) return new OnAir(songs.get(i), now() - pos, i);
            pos -= len;
        }
        throw new IllegalStateException();
    }

    /** A crowd that drifts slowly with the time of day, plus whoever is on the stream right now. */
    public int listeners(String mount) {
        int base = 40 + Math.floorMod(mount.hashCode(), 90);
        int drift = (int) Math.round(15 * Math.sin(now() / 600_000.0 + base));
        return base + drift + streamClients.computeIfAbsent(mount, k -> new AtomicInteger()).get();
    }

    private void route(Request rq, Response rs, Callback cb) throws Exception {
        String host = rq.getHttpURI().getHost();
        String path = rq.getHttpURI().getDecodedPath();
        switch (host + path) {
            case "gensokyoradio.net/api/station/playing/" -> json(rs, cb, gensokyo());
            case "stream.gensokyoradio.net/1" -> stream(rs, cb, "gensokyo", "gensokyo.mp3");
            case "listen.moe/graphql" -> json(rs, cb, graphql(Content.Source.asString(rq, StandardCharsets.UTF_8)));
            case "listen.moe/fallback" -> stream(rs, cb, "jpop", "jpop.mp3");
            case "listen.moe/kpop/fallback" -> stream(rs, cb, "kpop", "kpop.mp3");
            case "rainwave.cc/api4/info" -> json(rs, cb, rainwave(Request.extractQueryParameters(rq).getValue("sid")));
            case "relay.rainwave.cc/status-json.xsl" -> json(rs, cb, icecast());
            case "itunes.apple.com/search" -> json(rs, cb, itunes(Request.extractQueryParameters(rq).getValue("term")));
            default -> {
                if (host.equals("relay.rainwave.cc") && path.endsWith(".mp3")) {
                    stream(rs, cb, "rainwave-" + path.substring(1, path.length() - 4), "rainwave.mp3");
                } else if ((host.equals("gensokyoradio.net") && path.startsWith("/images/albums/200/"))
                        || (host.equals("cdn.listen.moe") && path.startsWith("/covers/"))
                        || (host.equals("rainwave.cc") && path.startsWith("/album_art/"))
                        || (host.equals("itunes.apple.com") && path.startsWith("/art/"))) {
                    rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "image/jpeg");
                    rs.write(true, java.nio.ByteBuffer.wrap(covers.computeIfAbsent(coverKey(host, path), StationServer::cover)), cb);
                } else {
                    Response.writeError(rq, rs, cb, 404);
                }
            }
        }
    }

    /** iTunes links one album at several sizes; every size is the same cover. */
    private static String coverKey(String host, String path) {
        return host.equals("itunes.apple.com") ? path.substring(0, path.lastIndexOf('/')) : host + path;
    }

    private static void json(Response rs, Callback cb, JsonElement body) {
        rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
        Content.Sink.write(rs, true, body.toString(), cb);
    }

    private JsonObject gensokyo() {
        OnAir a = onAir("gensokyo");
        Song s = a.song();
        int played = (int) ((now() - a.startMs()) / 1000);
        JsonObject o = new JsonObject();
        JsonObject server = new JsonObject();
        server.addProperty("LISTENERS", listeners("gensokyo"));
        server.addProperty("STATUS", "ONLINE");
        o.add("SERVERINFO", server);
        JsonObject info = new JsonObject();
        info.addProperty("TITLE", s.title());
        info.addProperty("ARTIST", s.artist());
        info.addProperty("ALBUM", s.album());
        info.addProperty("CIRCLE", s.circle());
        info.addProperty("YEAR", s.year());
        o.add("SONGINFO", info);
        JsonObject times = new JsonObject();
        times.addProperty("DURATION", s.duration());
        times.addProperty("PLAYED", played);
        times.addProperty("REMAINING", Math.max(0, s.duration() - played));
        times.addProperty("SONGSTART", a.startMs() / 1000);
        times.addProperty("SONGEND", a.startMs() / 1000 + s.duration());
        o.add("SONGTIMES", times);
        JsonObject data = new JsonObject();
        data.addProperty("RATING", s.rating() > 0 ? String.format(Locale.ROOT, "%.1f/5", s.rating()) : "");
        data.addProperty("TIMESRATED", s.timesRated());
        o.add("SONGDATA", data);
        JsonObject misc = new JsonObject();
        misc.addProperty("ALBUMART", s.cover());
        o.add("MISC", misc);
        return o;
    }

    private static String service(String query, String pattern) {
        Matcher m = Pattern.compile(pattern + "\\s*:\\s*(\\w+)").matcher(query);
        return m.find() && m.group(1).equals("kpop") ? "kpop" : "jpop";
    }

    private JsonObject graphql(String body) {
        // The reply here has a fixed shape whatever fields the query selects, and a query naming
        // both playStatistics and listeners gets only playStatistics; a GraphQL server returns
        // exactly the fields selected, for every root field asked for.
        String query = JsonParser.parseString(body).getAsJsonObject().get("query").getAsString();
        JsonObject data = new JsonObject();
        if (query.contains("playStatistics")) {
            // The current song of the service named in the query; J-Pop when none is named.
            OnAir a = onAir(service(query, "service"));
            JsonObject entry = new JsonObject();
            entry.addProperty("createdAt", a.startMs());
            entry.add("song", listenMoeSong(a));
            JsonArray songs = new JsonArray();
            songs.add(entry);
            JsonObject stats = new JsonObject();
            stats.add("songs", songs);
            data.add("playStatistics", stats);
        } else if (query.contains("listeners")) {
            JsonObject count = new JsonObject();
            count.addProperty("count", listeners(service(query, "service")));
            data.add("listeners", count);
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Cannot query this field");
            JsonArray errors = new JsonArray();
            errors.add(err);
            JsonObject o = new JsonObject();
            o.add("errors", errors);
            return o;
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject listenMoeSong(OnAir a) {
        Song s = a.song();
        JsonObject o = new JsonObject();
        o.addProperty("id", a.index() + 1);
        o.addProperty("title", s.title());
        o.add("titleRomaji", null);
        o.addProperty("duration", s.duration());
        o.addProperty("played", s.timesRated());
        o.add("artists", named(s.artist(), "nameRomaji"));
        JsonObject album = new JsonObject();
        album.addProperty("name", s.album());
        album.addProperty("image", s.cover());
        JsonArray albums = new JsonArray();
        albums.add(album);
        o.add("albums", albums);
        o.add("sources", named(s.circle(), null));
        return o;
    }

    /** [{"name": n}] for each comma-separated name, with an empty extra field when one is given. */
    private static JsonArray named(String names, String extra) {
        JsonArray arr = new JsonArray();
        for (String n : names.split(", ")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", n);
            if (extra != null) o.add(extra, null);
            arr.add(o);
        }
        return arr;
    }

    private JsonObject rainwave(String sid) {
        String channel = RAINWAVE[Integer.parseInt(sid)];
        OnAir a = onAir(channel);
        Song s = a.song();
        JsonObject song = new JsonObject();
        song.addProperty("id", 1000 * Integer.parseInt(sid) + a.index());
        song.addProperty("title", s.title());
        song.addProperty("length", s.duration());
        song.addProperty("rating", s.rating());
        song.addProperty("rating_count", s.timesRated());
        song.add("artists", named(s.artist(), null));
        JsonObject album = new JsonObject();
        album.addProperty("name", s.album());
        album.addProperty("art", s.cover());
        JsonArray albums = new JsonArray();
        albums.add(album);
        song.add("albums", albums);
        song.add("groups", named(s.circle(), null));
        JsonArray songs = new JsonArray();
        songs.add(song);
        JsonObject sched = new JsonObject();
        sched.addProperty("start_actual", a.startMs() / 1000);
        sched.add("songs", songs);
        JsonObject api = new JsonObject();
        api.addProperty("time", now() / 1000);
        JsonObject o = new JsonObject();
        o.add("api_info", api);
        o.add("sched_current", sched);
        return o;
    }

    private JsonObject icecast() {
        JsonArray sources = new JsonArray();
        for (int i = 1; i < RAINWAVE.length; i++) {
            JsonObject src = new JsonObject();
            src.addProperty("listeners", listeners("rainwave-" + RAINWAVE[i]));
            src.addProperty("listenurl", "https://relay.rainwave.cc/" + RAINWAVE[i] + ".mp3");
            src.addProperty("server_name", "Rainwave " + RAINWAVE[i]);
            src.addProperty("server_type", "audio/mpeg");
            src.addProperty("bitrate", 128);
            sources.add(src);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("host", "relay.rainwave.cc");
        stats.add("source", sources);
        JsonObject o = new JsonObject();
        o.add("icestats", stats);
        return o;
    }

    /** Songs of every list whose artist and title hold all the words searched for. */
    private JsonObject itunes(String term) {
        String[] words = term == null ? new String[0] : term.toLowerCase().split("\\s+");
        JsonArray results = new JsonArray();
        for (List<Song> list : playlists.values()) {
            for (Song s : list) {
                String hay = (s.artist() + " " + s.title()).toLowerCase();
                boolean all = !s.artist().isEmpty();
                for (String w : words) all &= hay.contains(w);
                // This stub stops at five results and ignores any limit parameter, while the
                // iTunes Search API returns up to 50 results by default and honours limit up to
                // 200.
                if (!all || results.size() >= 5) continue;
                JsonObject r = new JsonObject();
                r.addProperty("wrapperType", "track");
                r.addProperty("kind", "song");
                r.addProperty("trackName", s.title());
                r.addProperty("artistName", s.artist());
                r.addProperty("collectionName", s.album());
                r.addProperty("trackTimeMillis", s.duration() * 1000L);
                r.addProperty("artworkUrl100", "https://itunes.apple.com/art/"
                        + java.net.URLEncoder.encode(s.album(), StandardCharsets.UTF_8).replace("+", "%20") + "/100x100bb.jpg");
                results.add(r);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCount", results.size());
        o.add("results", results);
        return o;
    }

    /** A cover drawn in colours taken from its name, so every album has its own. */
    private static byte[] cover(String key) {
        float hue = Math.floorMod(key.hashCode(), 360) / 360f;
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.8f, 0.9f), 200, 200, Color.getHSBColor(hue, 0.9f, 0.3f)));
        g.fillRect(0, 0, 200, 200);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.7f, 0.95f));
        g.fillOval(60, 60, 80, 80);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loops an MP3 at its bitrate's pace until the listener goes away. */
    private void stream(Response rs, Callback cb, String mount, String file) {
        AtomicInteger clients = streamClients.computeIfAbsent(mount, k -> new AtomicInteger());
        clients.incrementAndGet();
        LOG.info("[Stations] stream {} opened", mount);
        rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "audio/mpeg");
        // Any Icy-MetaData request header is ignored in this stub, so no icy-metaint header is
        // sent and no title blocks are mixed into the audio; Icecast, when a client asks for
        // metadata, puts them into the stream at a fixed byte interval.
        rs.getHeaders().put("icy-br", "128");
        try {
            OutputStream out = Content.Sink.asOutputStream(rs);
            byte[] mp3 = Files.readAllBytes(dir.resolve(file));
            int chunk = STREAM_BYTES_PER_SEC / 4, generation = streamGeneration;
            for (int pos = 0; generation == streamGeneration; pos = (pos + chunk) % mp3.length) {
                out.write(mp3, pos, Math.min(chunk, mp3.length - pos));
                out.flush();
                Thread.sleep(250L * Math.min(chunk, mp3.length - pos) / chunk);
            }
            // Failing without closing sends no last chunk: Jetty drops the connection mid-stream.
            if (cutStreams) throw new IOException("stream cut");
            out.close();
            cb.succeeded();
        } catch (Exception e) {
            cb.failed(e);
        } finally {
            clients.decrementAndGet();
            LOG.info("[Stations] stream {} closed", mount);
        }
    }

    /** Sends each subscriber the new song of its service when that service's song changes. */
    private void pushNewSongs() {
        for (Subscription sub : subscriptions) {
            if (sub.service == null) continue;
            OnAir a = onAir(sub.service);
            if (a.song().title().equals(sub.lastTitle)) continue;
            sub.lastTitle = a.song().title();
            JsonObject queue = new JsonObject();
            queue.add("songAdded", listenMoeSong(a));
            JsonObject data = new JsonObject();
            data.add("queue", queue);
            JsonObject payload = new JsonObject();
            payload.add("data", data);
            JsonObject msg = new JsonObject();
            msg.addProperty("id", sub.id);
            msg.addProperty("type", "next");
            msg.add("payload", payload);
            sub.session.sendText(msg.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }
    }

    /** One Listen.moe WebSocket client, speaking graphql-transport-ws. */
    public class Subscription implements Session.Listener.AutoDemanding {
        private Session session;
        private volatile String id, service, lastTitle;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            subscriptions.add(this);
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
            String type = msg.has("type") ? msg.get("type").getAsString() : "";
            switch (type) {
                // This stub answers a subscribe that comes before connection_init, while
                // graphql-transport-ws has the server close such a socket with code 4401.
                case "connection_init" -> session.sendText("{\"type\":\"connection_ack\"}", org.eclipse.jetty.websocket.api.Callback.NOOP);
                case "ping" -> session.sendText("{\"type\":\"pong\"}", org.eclipse.jetty.websocket.api.Callback.NOOP);
                // Each socket holds only one operation in this stub: a later subscribe replaces
                // the earlier id and service, and complete stops it whatever id it carries.
                // graphql-transport-ws lets several operations share one socket, each told apart
                // by its id.
                case "subscribe" -> {
                    id = msg.get("id").getAsString();
                    String query = msg.getAsJsonObject("payload").get("query").getAsString();
                    lastTitle = onAir(service(query, "queue\\(service")).song().title();
                    service = service(query, "queue\\(service");
                    LOG.info("[Stations] listen.moe subscription {} to {}", id, service);
                }
                case "complete" -> service = null;
                default -> { }
            }
        }

        @Override
        public void onWebSocketClose(int code, String reason) { subscriptions.remove(this); }
    }
}
