/*
 * Polls a single HTTP endpoint for the current song and keeps the latest result in one shared
 * instance. tick, called repeatedly, starts a fetch once the configured interval has passed since
 * the previous fetch ended. fetchNow runs it on one daemon thread, and a flag keeps only one fetch
 * in flight. Each parsed result replaces currentSong, and a change of song or of ad-break state
 * notifies album art and the HUD.
 */
package com.talremex.client.service;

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

/**
 * Fetches currently playing song info from gensokyoradio.net API.
 */
public class RadioDataService {

    private static final String API_URL = "https://gensokyoradio.net/api/station/playing/";

    /** Poll interval in milliseconds — clamped to at least 5 seconds. */
    private static long getPollIntervalMs() {
        // Example: pollIntervalSec 2 gives 5000 ms, 12 gives 12000 ms.
        return Math.max(5000, TalreMexConfig.pollIntervalSec * 1000L);
    }

    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TalreMexRadio-API");
        t.setDaemon(true);
        return t;
    });

    private static final RadioDataService INSTANCE = new RadioDataService();

    private volatile SongInfo currentSong = null;
    private volatile boolean running = false;
    private volatile long lastFetchTime = 0;
    /**
     * True from fetchNow until its task ends, so tick and repeated fetchNow calls never queue a
     * second request.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public static RadioDataService getInstance() { return INSTANCE; }
    private RadioDataService() {}

    public void start() {
        if (running) return;
        running = true;
        fetchNow();
    }

    /**
     * Only clears running; a fetch already in flight finishes, but its result is discarded.
     */
    public void stop() {
        running = false;
    }

    /** Call from client tick to trigger polling at correct intervals. */
    public void tick() {
        if (!running || fetchInProgress.get()) return;
        if (System.currentTimeMillis() - lastFetchTime >= getPollIntervalMs()) {
            fetchNow();
        }
    }

    public void fetchNow() {
        // Returns at once if a fetch is running, without queuing one.
        if (!fetchInProgress.compareAndSet(false, true)) return;
        executor.submit(() -> {
            SongInfo song = fetchApi();
            if (song != null && running) {
                boolean wasAd = currentSong != null && currentSong.isAdBreak();
                boolean isAd = song.isAdBreak();
                // A switch into or out of an ad break counts as a change even when the song
                // comparison reports the same song.
                boolean changed = currentSong == null || song.hasDifferentSong(currentSong)
                        || wasAd != isAd;
                currentSong = song;
                if (changed) {
                    // Ad breaks still update the HUD and album art but stay out of the song
                    // history.
                    if (!song.isAdBreak()) {
                        SongHistory.add(song);
                    }
                    AlbumArtManager.getInstance().onSongChanged(song);
                    RadioHudOverlay.onSongChanged();
                }
            }
            // The interval counts from the end of the fetch, so slow responses stretch the period
            // rather than overlapping. Stamped before the flag clears, so no tick in between sees
            // the old time and fetches again at once.
            lastFetchTime = System.currentTimeMillis();
            fetchInProgress.set(false);
        });
    }

    private SongInfo fetchApi() {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(API_URL))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("User-Agent", "TalreMexRadio/1.0")
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status, parse error or network failure yields null, which leaves
            // currentSong unchanged.
            if (resp.statusCode() != 200) return null;
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            return SongInfo.fromJson(json);
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[API] Fetch failed: {}", e.getMessage());
            return null;
        }
    }

    public SongInfo getCurrentSong() { return currentSong; }
    public boolean isRunning() { return running; }
}
