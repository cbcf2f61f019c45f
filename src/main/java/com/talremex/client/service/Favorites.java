/*
 * Keeps up to 50 favourite songs in memory, newest first, and mirrors them to a binary file in the
 * config directory. init sets the file and loads it once. add and addDirect insert at the front
 * unless an entry with the same title and artist already exists, then drop the oldest past 50 and
 * rewrite the whole file; remove also rewrites it. Each entry is a five-element array of title,
 * artist, album, circle and art URL, and every access to the list is synchronized on it.
 */
package com.talremex.client.service;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.model.SongInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Favorites {

    private static final int MAX = 50;
    private static final LinkedList<Object[]> favs = new LinkedList<>();
    private static File favFile;
    /**
     * Bases joined to relative art file names in add. Absolute URLs are kept as they are.
     */
    private static final String GR_BASE = "https://gensokyoradio.net/images/albums/200/";
    private static final String LM_BASE = "https://cdn.listen.moe/covers/";

    public static void init(File configDir) {
        // Until this runs, save returns without writing anything.
        favFile = new File(configDir, "talremex-favorites.dat");
        load();
    }

    public static void add(SongInfo song) {
        // A null song or an empty title is ignored and nothing is saved.
        if (song == null || song.getTitle().isEmpty()) return;
        String artFn = song.getAlbumArtFilename();
        String artUrl = "";
        if (artFn != null && !artFn.isEmpty()) {
            if (artFn.startsWith("http://") || artFn.startsWith("https://")) {
                artUrl = artFn;
            } else if (song.getStation().equals("LISTEN_MOE")) {
                artUrl = LM_BASE + AlbumArtManager.encodeUri(artFn);
            } else {
                artUrl = GR_BASE + AlbumArtManager.encodeUri(artFn);
            }
        }
        Object[] entry = { song.getTitle(), song.getArtist(), song.getAlbum(), song.getCircle(), artUrl };
        synchronized (favs) {
            for (Object[] e : favs) {
                // A duplicate means the same title and artist. The existing entry keeps its place
                // and the file is not rewritten.
                if (e[0].equals(entry[0]) && e[1].equals(entry[1])) return;
            }
            favs.addFirst(entry);
            while (favs.size() > MAX) favs.removeLast();
        }
        // Runs after the list lock is released; save takes the lock again for the write.
        save();
    }

    public static void remove(int index) {
        synchronized (favs) {
            if (index < 0 || index >= favs.size()) return;
            // The index follows the current newest-first order, the same order getList returns.
            favs.remove(index);
        }
        save();
    }

    public static boolean contains(String title, String artist) {
        synchronized (favs) {
            for (Object[] e : favs) {
                if (e[0].equals(title) && e[1].equals(artist)) return true;
            }
        }
        return false;
    }

    public static void addDirect(String title, String artist, String album,
                                  String circle, String artUrl) {
        // Unlike add, this stores empty strings for null optional fields.
        if (title == null || title.isEmpty()) return;
        Object[] entry = { title, artist != null ? artist : "",
                album != null ? album : "", circle != null ? circle : "",
                artUrl != null ? artUrl : "" };
        synchronized (favs) {
            for (Object[] e : favs) {
                if (e[0].equals(entry[0]) && e[1].equals(entry[1])) return;
            }
            favs.addFirst(entry);
            while (favs.size() > MAX) favs.removeLast();
        }
        save();
    }

    public static List<Object[]> getList() {
        // Returns a copy, so callers can iterate without holding the lock; the entry arrays inside
        // are shared.
        synchronized (favs) { return new ArrayList<>(favs); }
    }

    public static void save() {
        if (favFile == null) return;
        synchronized (favs) {
            // File layout: the entry count as an int, then five writeUTF strings per entry in
            // field order, with null fields written as empty.
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(favFile))) {
                dos.writeInt(favs.size());
                for (Object[] e : favs) {
                    dos.writeUTF((String) e[0]);
                    dos.writeUTF(e[1] != null ? (String) e[1] : "");
                    dos.writeUTF(e[2] != null ? (String) e[2] : "");
                    dos.writeUTF(e[3] != null ? (String) e[3] : "");
                    dos.writeUTF(e[4] != null ? (String) e[4] : "");
                }
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.warn("[Fav] Save failed: {}", e.getMessage());
            }
        }
    }

    private static void load() {
        if (favFile == null || !favFile.exists()) return;
        synchronized (favs) {
            try (DataInputStream dis = new DataInputStream(new FileInputStream(favFile))) {
                int n = dis.readInt();
                // Reads at most 50 entries even if the stored count is larger. On a read error,
                // the entries read before it stay loaded.
                for (int i = 0; i < n && i < MAX; i++) {
                    String title = dis.readUTF();
                    String artist = dis.readUTF();
                    String album = dis.readUTF();
                    String circle = dis.readUTF();
                    String artUrl = dis.readUTF();
                    favs.add(new Object[]{ title, artist, album, circle, artUrl });
                }
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.warn("[Fav] Load failed: {}", e.getMessage());
            }
        }
    }
}
