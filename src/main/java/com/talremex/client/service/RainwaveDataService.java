/*
 * Polls the station's current-schedule API for the now-playing song, and on a slower cadence a
 * stream relay's JSON status for the listener count, and keeps the latest SongInfo for readers on
 * other threads. The caller invokes start(), then tick() repeatedly. tick() submits each network
 * call to one daemon worker thread, so song and listener fetches never overlap each other. A
 * detected song change is pushed to SongHistory, AlbumArtManager and RadioHudOverlay. A repeat of
 * the same song keeps the listener count the previous object held.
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
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class RainwaveDataService {
    private static final String API_URL = "https://rainwave.cc/api4/info";
    private static final String ICECAST_STATUS = "https://relay.rainwave.cc/status-json.xsl";
    /**
     * Song poll interval, counted from the end of the previous song fetch rather than its start.
     */
    private static final long POLL_MS = 5000;
    private static final long LISTENER_POLL_MS = 15000;
    // Seconds subtracted from the server-reported elapsed time
    private static final int STREAM_DELAY_SEC = 8;

    private static final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();
    /**
     * With a single worker, requests are serialized, so a listener fetch queued behind a slow song
     * fetch waits for it. The daemon flag keeps the thread from holding the JVM open at exit.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TalreMexRadio-Rainwave");
        t.setDaemon(true);
        return t;
    });

    private static final RainwaveDataService INSTANCE = new RainwaveDataService();
    public static RainwaveDataService getInstance() { return INSTANCE; }

    private RainwaveDataService() {}

    /**
     * Volatile because the worker thread writes these while tick() and getters read them from
     * other threads.
     */
    private volatile SongInfo currentSong = null;
    private volatile boolean running = false;
    private volatile long lastFetchTime = 0L;
    private volatile long lastListenerFetchTime = 0L;
    /**
     * Guards only song fetches; listener fetches rely on their own timestamp instead.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public void start() {
        if (running) return;
        running = true;
        // Zeroing makes the first tick after start() fetch listeners immediately.
        lastListenerFetchTime = 0;
        fetchNow();
    }

    public void stop() { running = false; }

    public void tick() {
        if (!running) return;
        // E.g. a fetch that finished at 100000 ms is skipped by a tick at 104999 ms and repeated
        // by one at 105000 ms.
        if (!fetchInProgress.get() && System.currentTimeMillis() - lastFetchTime >= POLL_MS) {
            fetchNow();
        }
        if (System.currentTimeMillis() - lastListenerFetchTime >= LISTENER_POLL_MS) {
            // Stamped before submitting, so a slow or failing listener fetch still waits the full
            // 15 s before the next one.
            lastListenerFetchTime = System.currentTimeMillis();
            fetchListeners();
        }
    }

    public void fetchNow() {
        // Only the caller that flips the flag submits; concurrent callers return without queueing
        // a second fetch.
        if (!fetchInProgress.compareAndSet(false, true)) return;
        executor.submit(() -> {
            SongInfo song = fetchApi();
            TalreMexRadioMod.LOGGER.info("[Rainwave] Fetch result: {}",
                song != null ? "title='" + song.getTitle() + "' dur=" + song.getDuration() : "null");
            // A null result leaves currentSong as it was, and a result arriving after stop() is
            // discarded.
            if (song != null && running) {
                boolean changed = (currentSong == null || song.hasDifferentSong(currentSong));
                // Listener counts arrive only through fetchListeners, so for the same song the
                // previous value is copied onto the fresh object to avoid losing it between
                // listener polls.
                if (!changed && currentSong != null) {
                    song.setListeners(currentSong.getListeners());
                }
                currentSong = song;
                // currentSong is already replaced before the notifications, so anything they
                // trigger that calls getCurrentSong() sees the new song.
                if (changed) {
                    SongHistory.add(song);
                    AlbumArtManager.getInstance().onSongChanged(song);
                    RadioHudOverlay.onSongChanged();
                }
            }
            // Set after completion, so the 5 s interval counts from the end of the previous fetch,
            // and before the flag clears, so no tick in between fetches again at once.
            lastFetchTime = System.currentTimeMillis();
            fetchInProgress.set(false);
        });
    }

    private SongInfo fetchApi() {
        try {
            // Read on every fetch, so a station change in config takes effect at the next poll.
            int sid = TalreMexConfig.rainwaveSid();
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(API_URL + "?sid=" + sid))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("User-Agent", "TalreMexRadio/1.0")
                .GET()
                .build();

            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                TalreMexRadioMod.LOGGER.debug("[Rainwave-API] HTTP {}", resp.statusCode());
                return null;
            }

            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("sched_current")) return null;
            JsonObject sched = json.getAsJsonObject("sched_current");
            if (!sched.has("songs")) return null;
            JsonArray songs = sched.getAsJsonArray("songs");
            if (songs.isEmpty()) return null;

            // The first entry of the current schedule's songs is treated as the one playing.
            JsonObject songObj = songs.get(0).getAsJsonObject();
            SongInfo info = SongInfo.fromRainwave(songObj, sid);

            // Progress from start_actual + server time offset
            long startActual = sched.has("start_actual") ? sched.get("start_actual").getAsLong() : 0;
            long serverTime = 0;
            if (json.has("api_info") && json.getAsJsonObject("api_info").has("time")) {
                serverTime = json.getAsJsonObject("api_info").get("time").getAsLong();
            }
            // If either timestamp is missing, played keeps whatever fromRainwave set.
            if (startActual > 0 && serverTime > 0) {
                // E.g. server time 1000 and start 900 give 100 − 8 = 92 s. With a 90 s duration
                // this is clamped to 90, and a start 5 s ago gives −3, clamped to 0.
                int elapsed = (int)(serverTime - startActual) - STREAM_DELAY_SEC;
                info.setPlayed(Math.max(0, Math.min(elapsed, info.getDuration())));
                // Local epoch seconds mark when played was measured.
                info.setLastUpdateTime(System.currentTimeMillis() / 1000);
            }
            return info;

        } catch (Exception e) {
            // Any exception, including a JSON shape that does not match, becomes a null result.
            TalreMexRadioMod.LOGGER.debug("[Rainwave-API] Fetch failed: {}", e.getMessage());
            return null;
        }
    }

    private void fetchListeners() {
        executor.submit(() -> {
            try {
                // The key is searched as raw text in the status body, which is not parsed as JSON.
                String streamKey = TalreMexConfig.rainwaveStreamKey() + ".mp3";
                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(ICECAST_STATUS))
                    .timeout(Duration.ofSeconds(5))
                    .header("User-Agent", "TalreMexRadio/1.0")
                    .GET()
                    .build();
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return;

                String body = resp.body();
                // Find the listeners field in the same source object as our stream key
                int idx = body.indexOf(streamKey);
                if (idx < 0) return;
                // The window spans up to 300 characters before the key and 50 after it.
                // lastIndexOf then picks the listeners field nearest the end of that window,
                // assumed to belong to the same source object.
                int segStart = Math.max(0, idx - 300);
                // A window running past the body's end throws, and the catch below then leaves the
                // count unchanged.
                String seg = body.substring(segStart, idx + streamKey.length() + 50);
                int lisIdx = seg.lastIndexOf("\"listeners\":");
                if (lisIdx < 0) return;
                // 12 is the length of the quoted key plus colon, so start points at the number.
                int start = lisIdx + 12;
                int end = seg.indexOf(",", start);
                // The value ends at the next comma, or at the closing brace when listeners is the
                // object's last field.
                if (end < 0) end = seg.indexOf("}", start);
                if (end < 0) return;
                int count = Integer.parseInt(seg.substring(start, end).trim());
                // Runs on the same worker as fetchNow, so it cannot interleave with the song swap.
                // The count lands on whichever object is current at that moment.
                if (currentSong != null) currentSong.setListeners(count);
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[Rainwave] Listener fetch failed: {}", e.getMessage());
            }
        });
    }

    public SongInfo getCurrentSong() { return currentSong; }
    public boolean isRunning() { return running; }
}
