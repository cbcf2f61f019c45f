/*
 * Keeps the 20 most recent songs, newest first, behind a lock on the list. add resolves each
 * song's art to a full URL before storing it. Evicted and cleared entries have their art URL
 * invalidated in HistoryArtCache.
 */
package com.talremex.client.service;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.model.SongInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Song history — stores the last 20 played songs.
 */
public class SongHistory {

    private static final int MAX = 20;
    /**
     * Each entry is {title, artist, album, circle, artUrl}, and every access holds this list's
     * monitor.
     */
    private static final LinkedList<Object[]> history = new LinkedList<>();
    private static final String GR_BASE = "https://gensokyoradio.net/images/albums/200/";
    private static final String LM_BASE = "https://cdn.listen.moe/covers/";

    /** Called when a new song starts. */
    public static void add(SongInfo song) {
        if (song == null || song.getTitle().isEmpty()) return;

        String artFn = song.getAlbumArtFilename();
        String artUrl = "";
        // An absolute URL is kept as is. A bare filename is encoded and prefixed by the base
        // chosen by station. A missing filename yields an empty URL.
        if (artFn != null && !artFn.isEmpty()) {
            if (artFn.startsWith("http://") || artFn.startsWith("https://")) {
                artUrl = artFn;
            } else {
                if (song.getStation().equals("LISTEN_MOE")) {
                    artUrl = LM_BASE + AlbumArtManager.encodeUri(artFn);
                } else {
                    artUrl = GR_BASE + AlbumArtManager.encodeUri(artFn);
                }
            }
        }

        Object[] entry = {song.getTitle(), song.getArtist(), song.getAlbum(),
                          song.getCircle(), artUrl};

        TalreMexRadioMod.LOGGER.info("[Hist] add: '{}' artUrl='{}'", song.getTitle(), artUrl);

        synchronized (history) {
            // Avoid consecutive duplicates
            if (!history.isEmpty()) {
                Object[] top = history.getFirst();
                // Only title and artist are compared, and only with the newest entry, so a song
                // re-added after another song is stored again.
                if (top[0].equals(entry[0]) && top[1].equals(entry[1])) return;
            }
            history.addFirst(entry);
            // E.g. the 21st add raises size to 21, so the oldest entry is dropped and its art
            // released.
            while (history.size() > MAX) {
                Object[] removed = history.removeLast();
                HistoryArtCache.invalidate((String) removed[4]);
            }
        }
    }

    /** Returns the history list (newest first). */
    public static List<Object[]> getList() {
        synchronized (history) {
            // Callers get a snapshot they can iterate without the lock; the entry arrays
            // themselves are shared.
            return new ArrayList<>(history);
        }
    }

    public static void clear() {
        synchronized (history) {
            for (Object[] e : history) HistoryArtCache.invalidate((String) e[4]);
            history.clear();
        }
    }
}
