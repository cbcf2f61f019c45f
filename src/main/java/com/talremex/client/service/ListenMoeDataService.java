/*
 * Keeps the currently playing song and its listener count for the configured listen.moe channel
 * (jpop or kpop) in one shared instance. start runs an HTTP GraphQL fetch and opens a WebSocket
 * that speaks the graphql-transport-ws handshake. Pushed songAdded events and HTTP results both
 * flow into updateSong, which swaps currentSong and, on a change, notifies song history, album art
 * and the HUD. tick, called repeatedly by the client, drives listener polling and slow or fallback
 * song polling. All network work runs on one daemon thread, so connects and fetches run one after
 * another; fields are volatile because tick, WebSocket callbacks and that thread all read them.
 */
package com.talremex.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talremex.TalreMexRadioMod;
import com.talremex.client.TalreMexConfig;
import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches currently playing song from listen.moe via WebSocket subscription
 * (primary) and HTTP polling (fallback).
 */
public class ListenMoeDataService {

    /**
     * Subscription endpoint; connectWs opens it with the graphql-transport-ws subprotocol.
     */
    private static final String WS_URL = "wss://listen.moe/subscriptions";
    /**
     * POST target for both the current-song query and the listener-count query.
     */
    private static final String GRAPHQL_URL = "https://listen.moe/graphql";
    private static final String LISTENERS_URL = "https://listen.moe/api/listeners";

    /**
     * One client for every request; connects give up after 10 seconds, and each request sets its
     * own overall timeout.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * A single worker thread: a blocking WebSocket connect here delays queued fetches until it
     * finishes, and scheduled retries and verification polls share the same queue. It is a daemon
     * so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TalreMexRadio-ListenMoe");
        t.setDaemon(true);
        return t;
    });

    /**
     * Checked against the reassembly buffer in WsListener, counted in chars.
     */
    private static final int MAX_WS_MSG_SIZE = 64 * 1024; // 64KB — drop the message if the buffer exceeds this

    private static final ListenMoeDataService INSTANCE = new ListenMoeDataService();

    /**
     * Null until the first accepted song; replaced whole on each update, though fetchListeners
     * writes the count into the current object in place.
     */
    private volatile SongInfo currentSong = null;
    private volatile boolean running = false;
    private volatile WebSocket ws = null;
    /**
     * True only between connection_ack and the next close or error; tick reads it to choose
     * between fallback and slow polling.
     */
    private volatile boolean wsConnected = false;
    /**
     * lastPollTime paces fallback polls, lastListenerPollTime the listener poll, lastSongPollTime
     * the slow sync poll; start sets all three to now, so each first periodic poll waits a full
     * interval.
     */
    private volatile long lastPollTime = 0;
    private volatile long lastListenerPollTime = 0;
    private volatile long lastSongPollTime = 0;

    private static final long POLL_FALLBACK_MS = 15_000;
    private static final long LISTENER_POLL_MS = 5_000;  // listener count every 5s
    private static final long SONG_POLL_MS = 60_000;      // HTTP song poll every 60s when WS active
    /**
     * Set while a connect task is queued or running, so overlapping connectWs calls start only one
     * socket.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Incremented by each refused connect and each close or error; reset to 0 on connection_ack,
     * start, stop and reset. At MAX_WS_FAILS no new connect is tried: a socket closing while the
     * count is 2 makes it 3, and tick switches to polling every 15 seconds.
     */
    private volatile int wsFailCount = 0;
    private static final int MAX_WS_FAILS = 3; // after this many WS failures, poll-only

    public static ListenMoeDataService getInstance() { return INSTANCE; }
    private ListenMoeDataService() {}

    /**
     * Does nothing while already running. The HTTP fetch is needed because the socket only pushes
     * when the next song is added.
     */
    public void start() {
        if (running) return;
        running = true;
        wsFailCount = 0;
        lastListenerPollTime = System.currentTimeMillis();
        lastPollTime = System.currentTimeMillis();
        lastSongPollTime = System.currentTimeMillis();
        // Immediate poll so we don't wait for the first song
        fetchCurrentSong();
        connectWs();
    }

    /**
     * Clearing running makes updateSong ignore late results and makes pending retries and polls
     * skip; the fail count resets so a later start gets fresh attempts.
     */
    public void stop() {
        running = false;
        wsFailCount = 0;
        closeWs();
    }

    /**
     * Sends a normal close (code 1000) if a socket exists; any exception is swallowed so the
     * fields are still cleared. If the listener's onClose then runs onWsClosed, it schedules
     * nothing, since both callers have cleared running.
     */
    private void closeWs() {
        wsConnected = false;
        try {
            if (ws != null) ws.sendClose(1000, "bye");
        } catch (Exception ignored) {}
        ws = null;
        connecting.set(false);
    }

    /**
     * Returns early once stopped, once out of attempts, or while another connect is pending.
     */
    private void connectWs() {
        if (!running || wsFailCount >= MAX_WS_FAILS) return;
        if (!connecting.compareAndSet(false, true)) return;

        executor.submit(() -> {
            try {
                // join blocks the worker thread until the handshake completes or fails; a failure
                // lands in the catch below.
                ws = http.newWebSocketBuilder()
                        .subprotocols("graphql-transport-ws")
                        .buildAsync(URI.create(WS_URL), new WsListener())
                        .join();
                // First step of the graphql-transport-ws handshake; the server's connection_ack
                // reply triggers the subscribe in onWsMessage.
                ws.sendText("{\"type\":\"connection_init\"}", true);
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[ListenMoe-WS] Connect failed: {}", e.getMessage());
                wsFailCount++;
                if (wsFailCount >= MAX_WS_FAILS) {
                    TalreMexRadioMod.LOGGER.info("[ListenMoe] WS failed {} times, using poll fallback", wsFailCount);
                    // Out of attempts: one immediate HTTP fetch, after which tick keeps polling
                    // every POLL_FALLBACK_MS.
                    fetchCurrentSong();
                } else {
                    // A refused connect spends an attempt as a closed socket does, and is retried
                    // the same way, so three refusals lead to the poll fallback.
                    executor.schedule(() -> { if (running) connectWs(); }, 3, TimeUnit.SECONDS);
                }
            } finally {
                // Cleared on both paths so a scheduled retry can pass the compareAndSet.
                connecting.set(false);
            }
        });
    }

    /**
     * Each poll is gated by elapsed wall-clock time, so the call rate only affects timing
     * precision. With the socket connected, listeners are fetched about every 5 seconds and the
     * song every 60.
     */
    public void tick() {
        if (!running) return;

        // Listener count polling runs always — independent of WS/poll mode
        if (System.currentTimeMillis() - lastListenerPollTime >= LISTENER_POLL_MS) {
            lastListenerPollTime = System.currentTimeMillis();
            fetchListeners();
        }

        // Fallback: poll song if WS not connected and given up on
        if (!wsConnected && wsFailCount >= MAX_WS_FAILS) {
            // Reached only after MAX_WS_FAILS attempts with no socket; while the socket is
            // connected or still retrying, the 60-second sync in the else branch applies instead.
            if (System.currentTimeMillis() - lastPollTime >= POLL_FALLBACK_MS) {
                lastPollTime = System.currentTimeMillis();
                fetchCurrentSong();
            }
        } else {
            // Periodic song sync even when WS active
            if (System.currentTimeMillis() - lastSongPollTime >= SONG_POLL_MS) {
                lastSongPollTime = System.currentTimeMillis();
                fetchCurrentSong();
            }
        }
    }

    /**
     * Handles one complete text message. Any parse or shape error is logged at debug and the
     * message dropped, leaving state as it was.
     */
    private void onWsMessage(String msg) {
        try {
            JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
            // A missing type becomes empty, so none of the branches below match.
            String type = json.has("type") ? json.get("type").getAsString() : "";

            if ("connection_ack".equals(type)) {
                // The handshake finished, so the full attempt budget is restored.
                wsConnected = true;
                wsFailCount = 0;
                // The channel is read from config here, once per connection; a later config change
                // applies from the next connection.
                String svc = TalreMexConfig.listenMoeService == TalreMexConfig.ListenMoeService.KPOP ? "kpop" : "jpop";
                // Subscribes to the queue's songAdded events under id sub1, asking for the same
                // song fields as the HTTP query so SongInfo.fromListenMoe parses both alike.
                String sub = "{\"id\":\"sub1\",\"type\":\"subscribe\",\"payload\":{\"query\":\"subscription{" +
                        "queue(service:" + svc + "){songAdded{id title titleRomaji duration played " +
                        "artists{name nameRomaji}albums{name image}sources{name}}}}\"}}";
                ws.sendText(sub, true);
                TalreMexRadioMod.LOGGER.info("[ListenMoe-WS] Subscribed");
                // Fetch the current song over HTTP as well
                fetchCurrentSong();
                return;
            }

            // Walks payload.data.queue.songAdded; a missing level or a null song is skipped
            // without logging.
            if ("next".equals(type) && json.has("payload")) {
                JsonObject payload = json.getAsJsonObject("payload");
                if (payload.has("data")) {
                    JsonObject data = payload.getAsJsonObject("data");
                    if (data.has("queue")) {
                        JsonObject queue = data.getAsJsonObject("queue");
                        if (queue.has("songAdded") && !queue.get("songAdded").isJsonNull()) {
                            // The pushed song starts at played 0; the follow-up poll can replace
                            // it with the server's createdAt-based position.
                            updateSong(queue.getAsJsonObject("songAdded"));
                            // Verify with a poll shortly after the song change
                            executor.schedule(() -> { if (running) fetchCurrentSong(); }, 2, TimeUnit.SECONDS);
                        }
                    }
                }
            }

            if ("error".equals(type)) {
                TalreMexRadioMod.LOGGER.debug("[ListenMoe-WS] Error: {}", msg);
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[ListenMoe-WS] Parse error: {}", e.getMessage());
        }
    }

    /**
     * HTTP GraphQL query for current play statistics.
     * Updates the currently playing song.
     */
    private void fetchCurrentSong() {
        // Runs on the worker thread; every early return leaves currentSong unchanged.
        executor.submit(() -> {
            try {
                // Asks for recent play statistics; the first entry is taken as the song playing
                // now.
                String query = "{\"query\":\"{ playStatistics { songs { createdAt song { id title titleRomaji duration played artists { name nameRomaji } albums { name image } sources { name } } } } }\"}";
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(GRAPHQL_URL))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "TalreMexRadio/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(query))
                        .build();
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                // Non-200 statuses are logged and ignored; the next scheduled poll tries again.
                if (resp.statusCode() != 200) {
                    TalreMexRadioMod.LOGGER.debug("[ListenMoe-API] HTTP {}", resp.statusCode());
                    return;
                }
                String body = resp.body();
                TalreMexRadioMod.LOGGER.info("[ListenMoe-API] Response length={}", body.length());
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // A GraphQL-level error can come with status 200, so it is checked separately.
                if (json.has("errors")) {
                    TalreMexRadioMod.LOGGER.warn("[ListenMoe-API] GraphQL errors: {}", json.getAsJsonArray("errors"));
                    return;
                }
                if (!json.has("data")) return;
                JsonObject data = json.getAsJsonObject("data");
                if (!data.has("playStatistics") || data.get("playStatistics").isJsonNull()) return;
                JsonObject ps = data.getAsJsonObject("playStatistics");
                if (!ps.has("songs")) return;
                JsonArray arr = ps.getAsJsonArray("songs");
                // An empty list leaves the current song in place.
                if (arr.isEmpty()) return;
                JsonObject playStat = arr.get(0).getAsJsonObject();
                if (!playStat.has("song") || playStat.get("song").isJsonNull()) return;
                JsonObject songObj = playStat.getAsJsonObject("song");
                SongInfo song = SongInfo.fromListenMoe(songObj);
                TalreMexRadioMod.LOGGER.info("[ListenMoe-API] Song: title='{}' artist='{}' dur={}",
                        song.getTitle(), song.getArtist(), song.getDuration());
                // Derive played time from createdAt
                if (playStat.has("createdAt") && !playStat.get("createdAt").isJsonNull()) {
                    try {
                        // createdAt is treated as milliseconds and cut to seconds before
                        // subtracting: createdAt 5,000,000 with now at 5,090 seconds gives elapsed
                        // 90, so the song shows as 90 seconds in.
                        long createdAt = playStat.get("createdAt").getAsLong();
                        if (createdAt > 0) {
                            long nowSec = System.currentTimeMillis() / 1000;
                            song.setLastUpdateTime(nowSec);
                            int elapsed = (int) (nowSec - createdAt / 1000);
                            // A negative gap (createdAt later than the local clock) is not
                            // applied, so played keeps whatever fromListenMoe set.
                            if (elapsed >= 0) song.setPlayed(elapsed);
                        }
                    } catch (Exception e) { /* ignore */ }
                }
                // The count comes from its own poll; as for a pushed song, it carries over.
                song.setListeners(currentSong != null ? currentSong.getListeners() : 0);
                updateSong(song);
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.warn("[ListenMoe-API] Fetch failed: {}", e.getMessage());
            }
        });
    }

    /** REST API query for the current song. */
    private void fetchCurrentSongRest() {
        // Runs on the caller's thread, unlike the other fetches. Accepts either a data.songs
        // array, using its first entry, or a single data.song object; the listener count is not
        // carried over here.
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("https://listen.moe/api/songs"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("User-Agent", "TalreMexRadio/1.0")
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return;
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("data") || json.get("data").isJsonNull()) return;
            JsonObject data = json.getAsJsonObject("data");
            if (data.has("songs") && data.get("songs").isJsonArray()) {
                JsonArray arr = data.getAsJsonArray("songs");
                if (!arr.isEmpty()) {
                    JsonObject songObj = arr.get(0).getAsJsonObject();
                    SongInfo song = SongInfo.fromListenMoe(songObj);
                    song.setLastUpdateTime(System.currentTimeMillis() / 1000);
                    updateSong(song);
                }
            } else if (data.has("song") && !data.get("song").isJsonNull()) {
                JsonObject songObj = data.getAsJsonObject("song");
                SongInfo song = SongInfo.fromListenMoe(songObj);
                song.setLastUpdateTime(System.currentTimeMillis() / 1000);
                updateSong(song);
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[ListenMoe-API] REST fallback failed: {}", e.getMessage());
        }
    }

    /** Fetch current listener count via listeners(service:) GraphQL query. */
    private void fetchListeners() {
        // Updates only the count on the current song object; with no song yet, the count is
        // dropped and the next 5-second poll tries again.
        executor.submit(() -> {
            try {
                // Read on every call, so the count follows a config change at once.
                String svc = TalreMexConfig.listenMoeService == TalreMexConfig.ListenMoeService.KPOP ? "kpop" : "jpop";
                String query = "{\"query\":\"{ listeners(service: " + svc + ") { count } }\"}";
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(GRAPHQL_URL))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "TalreMexRadio/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(query))
                        .build();
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return;
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                if (!json.has("data") || json.get("data").isJsonNull()) return;
                JsonObject data = json.getAsJsonObject("data");
                if (!data.has("listeners") || data.get("listeners").isJsonNull()) return;
                JsonObject listeners = data.getAsJsonObject("listeners");
                if (listeners.has("count")) {
                    int count = listeners.get("count").getAsInt();
                    if (currentSong != null) {
                        currentSong.setListeners(count);
                    }
                }
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[ListenMoe] Listener fetch failed: {}", e.getMessage());
            }
        });
    }

    private void updateSong(SongInfo song) {
        // Drops null songs, songs with empty titles, and any result that arrives after stop, so a
        // late fetch cannot bring back state.
        if (song == null || song.getTitle().isEmpty() || !running) return;
        // hasDifferentSong decides identity; currentSong is replaced even for the same song so the
        // refreshed played time and count show.
        boolean changed = currentSong == null || song.hasDifferentSong(currentSong);
        currentSong = song;
        // Only a real change adds history and notifies album art and the HUD, so repeated polls of
        // one song add one history entry.
        if (changed) {
            SongHistory.add(song);
            AlbumArtManager.getInstance().onSongChanged(song);
            RadioHudOverlay.onSongChanged();
        }
    }

    /** Build SongInfo from WS song data. */
    private void updateSong(JsonObject songObj) {
        SongInfo song = SongInfo.fromListenMoe(songObj);
        // Set last update time for client-side progress interpolation
        long nowSec = System.currentTimeMillis() / 1000;
        song.setLastUpdateTime(nowSec);
        // Song was just added: start progress at 0 when the duration is known
        if (song.getDuration() > 0) {
            // With duration 0 the played value from fromListenMoe is left as is.
            song.setPlayed(0);
        }
        // The count comes from its own poll, so the previous song's count stays until the next
        // poll.
        song.setListeners(currentSong != null ? currentSong.getListeners() : 0);
        updateSong(song);
    }

    /**
     * Shared by onClose and onError. Spends one attempt and retries after 3 seconds; once stopped
     * or at MAX_WS_FAILS, no retry is scheduled.
     */
    private void onWsClosed() {
        wsConnected = false;
        ws = null;
        if (running && wsFailCount < MAX_WS_FAILS) {
            wsFailCount++;
            executor.schedule(() -> { if (running) connectWs(); }, 3, TimeUnit.SECONDS);
        }
    }

    public SongInfo getCurrentSong() { return currentSong; }
    public boolean isRunning() { return running; }

    /**
     * Unlike stop, also forgets the current song, so getCurrentSong returns null until a later
     * start fetches again.
     */
    public void reset() {
        currentSong = null;
        running = false;
        closeWs();
        connecting.set(false);
        wsFailCount = 0;
    }

    /**
     * A new listener is built per connect attempt, so each socket has its own buffer.
     */
    private class WsListener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        /**
         * Fragments of one message arrive over several calls and are joined until last is true.
         */
        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buf.append(data);
            // Past 64K chars the gathered text is discarded and onWsMessage is not called for it.
            if (buf.length() > MAX_WS_MSG_SIZE) {
                // Message too large — reset buffer, drop frame
                buf.setLength(0);
                webSocket.request(1);
                return null;
            }
            if (last) {
                onWsMessage(buf.toString());
                buf.setLength(0);
            }
            // Requests the next message; without it the socket delivers nothing more. The default
            // onOpen makes the first request.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
            onWsClosed();
            return null;
        }

        /**
         * An error ends the socket like a close, so it takes the same retry path.
         */
        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            TalreMexRadioMod.LOGGER.debug("[ListenMoe-WS] Error: {}", error.getMessage());
            onWsClosed();
        }
    }
}
