/*
 * Tracks how many seconds each station has been heard, keyed by the station's enum name. tick,
 * called repeatedly, opens a session while audio plays and closes it into the per-station totals
 * when playback stops or the station changes; readers add the live session on top. Totals persist
 * to a binary file in the directory given to init, saved at most every 30 seconds while unsaved
 * time exists.
 */
package com.talremex.client.service;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.TalreMexConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-station listening duration tracker.
 * Saves to talremex-stats.dat in the given directory as binary.
 */
public class ListenStats {

    /**
     * The directory set by init; save and load do nothing while it is null.
     */
    private static File configDir;
    /**
     * Finished seconds per station name; the live session stays apart until flushSession merges
     * it.
     */
    private static final ConcurrentHashMap<String, Long> seconds = new ConcurrentHashMap<>();

    /**
     * 0 means no session is running, and sessionStation is then empty.
     */
    private static volatile long sessionStartMs = 0;
    private static volatile String sessionStation = "";
    private static volatile boolean dirty = false;
    private static volatile long lastSaveTime = 0;

    public static void init(File dir) {
        configDir = dir;
        load();
    }

    /**
     * Playback counts from the stream service or, for the SPOTIFY station, from the local player
     * check. Switching stations after 40 seconds merges 40 into the old name and starts timing the
     * new one.
     */
    public static void tick() {
        RadioStreamService svc = RadioStreamService.getInstance();
        String cur = TalreMexConfig.station.name();
        long now = System.currentTimeMillis();

        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        if (!svc.isPlaying() && !(isSpotify && SpotifyLocalService.getInstance().isSpotifyPlaying())) {
            flushSession();
            return;
        }

        if (!cur.equals(sessionStation)) {
            flushSession();
            sessionStation = cur;
            sessionStartMs = now;
        }
        if (sessionStartMs == 0) {
            sessionStation = cur;
            sessionStartMs = now;
        }
        // Saving ends the live session; the next playing tick opens a new one, so time is split
        // across sessions.
        if (dirty && now - lastSaveTime > 30_000) save();
    }

    private static void flushSession() {
        if (sessionStartMs > 0 && !sessionStation.isEmpty()) {
            // Whole seconds only: a 2.7-second session adds 2.
            long sessionSecs = (System.currentTimeMillis() - sessionStartMs) / 1000;
            if (sessionSecs > 0) {
                seconds.merge(sessionStation, sessionSecs, Long::sum);
                dirty = true;
            }
        }
        sessionStartMs = 0;
        sessionStation = "";
    }

    public static long getSeconds(String station) {
        long base = seconds.getOrDefault(station, 0L);
        if (station.equals(sessionStation) && sessionStartMs > 0) {
            base += (System.currentTimeMillis() - sessionStartMs) / 1000;
        }
        return base;
    }

    public static long getTotalSeconds() {
        long total = 0;
        for (long s : seconds.values()) total += s;
        // The live session counts once, whatever station it belongs to.
        if (sessionStartMs > 0) total += (System.currentTimeMillis() - sessionStartMs) / 1000;
        return total;
    }

    public static String formatTime(long secs) {
        // Examples: 3725 gives 1h 02m, 125 gives 2m 05s, 42 gives 42s.
        long h = secs / 3600, m = (secs % 3600) / 60, s = secs % 60;
        return h > 0 ? String.format("%dh %02dm", h, m) :
               m > 0? String.format("%dm %02ds", m, s) : s + "s";
    }

    public static void reset() {
        flushSession();
        seconds.clear();
        dirty = true;
        save();
    }

    public static void save() {
        flushSession();
        File dir = configDir;
        if (dir == null) return;
        File f = new File(dir, "talremex-stats.dat");
        // Format: an int entry count, then a UTF name and a long seconds value per entry, which
        // load reads in the same order. The file is overwritten whole.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(seconds.size());
            for (Map.Entry<String, Long> e : seconds.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeLong(e.getValue());
            }
            dirty = false;
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[Stats] Save failed", e);
        }
    }

    private static void load() {
        File dir = configDir;
        if (dir == null) return;
        File f = new File(dir, "talremex-stats.dat");
        if (!f.exists()) return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                long val = in.readLong();
                // Loaded values replace any in-memory total of the same name; other entries stay.
                seconds.put(key, val);
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[Stats] Load failed", e);
        }
    }
}
