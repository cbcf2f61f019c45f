/*
 * Holds one now-playing snapshot and turns it into display values for an overlay. A static factory
 * for each source (a Gensokyo-style JSON, Rainwave, LISTEN.moe, the Spotify player API, and local
 * Spotify client values) builds a fresh instance, fills what the payload offers and stamps
 * lastUpdateTime in epoch seconds. The progress, elapsed, remaining and formatted-time methods
 * then add the seconds since that stamp to played, unless progressPaused freezes them.
 * hasDifferentSong compares two snapshots by title and artist to detect a track change, and
 * setters let callers patch listeners, playback position or the timestamp without re-parsing.
 */
package com.talremex.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talremex.TalreMexRadioMod;

import java.util.Locale;

public class SongInfo {

    // === Static data (from API fetch) ===
    private String title = "";
    /**
     * String fields default to empty strings, so a field a parser does not find reads as "" rather
     * than null; getDisplayString and hasDifferentSong rely on this for title and artist.
     */
    private String artist = "";
    private String album = "";
    private String circle = "";
    private String year = "";
    private String rating = "";
    /**
     * Duration, played and remaining are whole seconds; the Spotify factory converts from
     * milliseconds. The numeric and flag fields are volatile so a write on one thread is seen by a
     * reader on another, while the string fields are not.
     */
    private volatile int duration = 0;
    /**
     * Seconds already played at the moment lastUpdateTime was taken; the time methods interpolate
     * from this base rather than reading remaining.
     */
    private volatile int played = 0;
    private volatile int remaining = 0;
    private volatile int listeners = 0;
    /**
     * For LISTEN.moe this holds the play count rather than a number of ratings.
     */
    private volatile int timesRated = 0;
    /**
     * Despite the name, this holds a bare value from the Gensokyo payload but a full image URL for
     * Rainwave, LISTEN.moe and Spotify.
     */
    private String albumArtFilename = "";

    // Timestamp when this SongInfo was populated (epoch seconds)
    private long lastUpdateTime = 0;

    // Which station this song came from
    private String station = "";

    // === Dynamic state ===
    private volatile boolean progressPaused = false;
    /**
     * Set only by fromJson; every other factory leaves it false.
     */
    private volatile boolean adBreak = false;

    // === Getters ===
    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getCircle() { return circle; }
    public String getYear() { return year; }
    public String getRating() { return rating; }
    public int getDuration() { return duration; }
    public int getPlayed() { return played; }
    public int getRemaining() { return remaining; }
    public int getListeners() { return listeners; }
    public int getTimesRated() { return timesRated; }
    public String getAlbumArtFilename() { return albumArtFilename; }
    public long getLastUpdateTime() { return lastUpdateTime; }
    public String getStation() { return station; }

    // === Setters ===
    public void setListeners(int listeners) { this.listeners = listeners; }

    /**
     * Callers changing played should also reset lastUpdateTime, otherwise the time since the old
     * stamp is added on top of the new position.
     */
    public void setPlayed(int played) {
        this.played = played;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setStation(String station) { this.station = station; }

    public void setAlbumArtFilename(String albumArtFilename) { this.albumArtFilename = albumArtFilename; }

    public void setTitle(String title) { this.title = title; }
    public void setArtist(String artist) { this.artist = artist; }
    public void setAlbum(String album) { this.album = album; }
    public void setDuration(int duration) { this.duration = duration; }

    public void setProgressPaused(boolean progressPaused) { this.progressPaused = progressPaused; }
    public boolean isAdBreak() { return adBreak; }
    public void setAdBreak(boolean adBreak) { this.adBreak = adBreak; }

    /**
     * Parse the numeric part of the rating string (e.g. "4.5/5") to a double for display.
     */
    public double getRatingValue() {
        // The part before the first slash is parsed, so "4.5/5" gives 4.5. An empty rating makes
        // parseDouble throw, and the catch returns 0.
        try {
            String[] parts = rating.split("/");
            return Double.parseDouble(parts[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get playback progress as 0.0-1.0, interpolated from API data timestamps.
     * When progressPaused is true, freezes at the last-known position.
     */
    public float getProgress() {
        // Guards the division below; a missing or zero duration shows as no progress.
        if (duration <= 0) return 0f;
        // While paused the elapsed term is 0, so the result is played/duration at the last update.
        // Example: played 60, stamped 10 seconds ago, duration 200 gives 70/200 = 0.35.
        long effectiveElapsed = progressPaused ? 0 : (System.currentTimeMillis() / 1000) - lastUpdateTime;
        float current = played + effectiveElapsed;
        // Clamped to 0..1 so a stale stamp that runs past the end of the track shows a full bar
        // instead of overshooting.
        return Math.min(1.0f, Math.max(0.0f, current / duration));
    }

    /**
     * Get remaining seconds, interpolated from API data timestamps.
     */
    public int getRemainingSeconds() {
        long effectiveElapsed = progressPaused ? 0 : (System.currentTimeMillis() / 1000) - lastUpdateTime;
        int current = (int)(played + effectiveElapsed);
        // Never below 0, but not capped at duration, unlike getElapsedSeconds.
        return Math.max(0, duration - current);
    }

    /**
     * Get elapsed (played) seconds, interpolated and clamped to [0, duration].
     */
    public int getElapsedSeconds() {
        long effectiveElapsed = progressPaused ? 0 : (System.currentTimeMillis() / 1000) - lastUpdateTime;
        int current = (int)(played + effectiveElapsed);
        // Example: played 180 stamped 400 seconds ago with duration 330 gives 580, clamped to 330.
        return Math.min(Math.max(0, current), duration);
    }

    /**
     * Format time progress string like "3:14 / 5:30 (-2:16)".
     */
    public String getFormattedTime() {
        // No duration means nothing sensible to show, so the overlay gets an empty string.
        if (duration <= 0) return "";
        int elapsed = getElapsedSeconds();
        int eMins = elapsed / 60, eSecs = elapsed % 60;
        int tMins = duration / 60, tSecs = duration % 60;
        int rem = getRemainingSeconds();
        int rMins = rem / 60, rSecs = rem % 60;
        // Both interpolated values are read at nearly the same instant, so elapsed plus remaining
        // equals duration except when a second boundary passes between the two calls. Example:
        // elapsed 194, duration 330, remaining 136 gives "3:14 / 5:30 (-2:16)".
        return String.format("%d:%02d / %d:%02d (-%d:%02d)", eMins, eSecs, tMins, tSecs, rMins, rSecs);
    }

    /**
     * Parse from Touhou Radio API JSON response.
     */
    public static SongInfo fromJson(JsonObject json) {
        SongInfo info = new SongInfo();
        // A wrong type or null in any section throws into the catch, so fields assigned before the
        // failure keep their values and the rest keep their defaults; the method still returns the
        // instance.
        try {
            // SONGINFO
            if (json.has("SONGINFO")) {
                JsonObject si = json.getAsJsonObject("SONGINFO");
                info.title = si.has("TITLE") ? si.get("TITLE").getAsString() : "";
                info.artist = si.has("ARTIST") ? si.get("ARTIST").getAsString() : "";
                info.album = si.has("ALBUM") ? si.get("ALBUM").getAsString() : "";
                info.circle = si.has("CIRCLE") ? si.get("CIRCLE").getAsString() : "";
                info.year = si.has("YEAR") ? si.get("YEAR").getAsString() : "";
            }

            // SONGTIMES
            if (json.has("SONGTIMES")) {
                JsonObject st = json.getAsJsonObject("SONGTIMES");
                info.duration = st.has("DURATION") ? st.get("DURATION").getAsInt() : 0;
                info.played = st.has("PLAYED") ? st.get("PLAYED").getAsInt() : 0;
                info.remaining = st.has("REMAINING") ? st.get("REMAINING").getAsInt() : 0;
            }

            // SONGDATA
            if (json.has("SONGDATA")) {
                JsonObject sd = json.getAsJsonObject("SONGDATA");
                info.rating = sd.has("RATING") ? sd.get("RATING").getAsString() : "";
                info.timesRated = sd.has("TIMESRATED") ? sd.get("TIMESRATED").getAsInt() : 0;
            }

            // SERVERINFO
            if (json.has("SERVERINFO")) {
                JsonObject srv = json.getAsJsonObject("SERVERINFO");
                info.listeners = srv.has("LISTENERS") ? srv.get("LISTENERS").getAsInt() : 0;
            }

            // MISC
            if (json.has("MISC")) {
                JsonObject misc = json.getAsJsonObject("MISC");
                info.albumArtFilename = misc.has("ALBUMART") ? misc.get("ALBUMART").getAsString() : "";
            }

            // Timestamp for interpolation
            info.lastUpdateTime = System.currentTimeMillis() / 1000;

            info.station = "GENSOKYO";
            // Treats the entry as an ad break when it has no duration, no title, or neither artist
            // nor art, which would otherwise show a blank or frozen overlay.
            info.adBreak = (info.duration <= 0) || info.title.isEmpty()
                    || (info.artist.isEmpty() && info.albumArtFilename.isEmpty());

        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.error("[SongInfo] Parse error (Gensokyo)", e);
        }
        return info;
    }

    /**
     * Parse from Rainwave API JSON response.
     */
    public static SongInfo fromRainwave(JsonObject json, int sid) {
        SongInfo info = new SongInfo();
        try {
            info.title = json.has("title") && !json.get("title").isJsonNull() ? json.get("title").getAsString() : "";
            info.duration = json.has("length") ? json.get("length").getAsInt() : 0;
            // Played is 0 here, so progress counts from the moment of parsing, not from the real
            // start of the track.
            info.played = 0;

            double rating = json.has("rating") ? json.get("rating").getAsDouble() : 0;
            // A missing or zero rating leaves the field empty; Locale.ROOT forces a dot decimal,
            // so 4.25 becomes "4.3/5" and getRatingValue can parse it back.
            if (rating > 0) {
                info.rating = String.format(Locale.ROOT, "%.1f/5", rating);
            }
            info.timesRated = json.has("rating_count") ? json.get("rating_count").getAsInt() : 0;

            if (json.has("artists") && json.get("artists").isJsonArray()) {
                JsonArray arr = json.getAsJsonArray("artists");
                if (!arr.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Joins every non-empty artist name with ", "; an array holding only nameless
                    // entries yields an empty artist.
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject artistJson = arr.get(i).getAsJsonObject();
                        String name = artistJson.has("name") ? artistJson.get("name").getAsString() : "";
                        if (!name.isEmpty()) {
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(name);
                        }
                    }
                    info.artist = sb.toString();
                }
            }

            if (json.has("albums") && json.get("albums").isJsonArray()) {
                JsonArray arr = json.getAsJsonArray("albums");
                if (!arr.isEmpty()) {
                    // Only the first album and, further down, the first group are used.
                    JsonObject albumJson = arr.get(0).getAsJsonObject();
                    info.album = albumJson.has("name") ? albumJson.get("name").getAsString() : "";
                    if (albumJson.has("art") && !albumJson.get("art").isJsonNull()) {
                        // "art" is a path; build full URL
                        String artPath = albumJson.get("art").getAsString();
                        // The art value is a path, so the host is prepended and the 320-pixel
                        // variant suffix appended.
                        info.albumArtFilename = "https://rainwave.cc" + artPath + "_320.jpg";
                    }
                }
            }

            if (json.has("groups") && json.get("groups").isJsonArray()) {
                JsonArray arr = json.getAsJsonArray("groups");
                if (!arr.isEmpty()) {
                    JsonObject groupJson = arr.get(0).getAsJsonObject();
                    info.circle = groupJson.has("name") ? groupJson.get("name").getAsString() : "";
                }
            }

            info.lastUpdateTime = System.currentTimeMillis() / 1000;
            info.station = "RAINWAVE";
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.error("[SongInfo] Parse error (Rainwave)", e);
        }
        return info;
    }

    /**
     * Get display string for overlay.
     */
    public String getDisplayString() {
        // Falls back to the title alone when no artist is known; the null check covers a null
        // artist passed through fromSpotifyLocal or setArtist.
        if (artist != null && !artist.isEmpty()) {
            return artist + " - " + title;
        }
        return title;
    }

    /**
     * Check if this song info is different from another (song changed).
     */
    public boolean hasDifferentSong(SongInfo other) {
        if (other == null) return true;
        // Only title and artist are compared, so a change of album, duration or station alone does
        // not count as a new song; a null other always counts as one.
        return !title.equals(other.title) || !artist.equals(other.artist);
    }

    /**
     * Parse from LISTEN.moe API response JSON.
     * Prefers romaji titles/artists when available.
     */
    public static SongInfo fromListenMoe(JsonObject json) {
        SongInfo info = new SongInfo();
        try {
            // The plain title is read first as a fallback and replaced only when a non-empty
            // romaji title is present.
            info.title = json.has("title") && !json.get("title").isJsonNull() ? json.get("title").getAsString() : "";

            // Prefer romaji title
            String romaji = json.has("titleRomaji") && !json.get("titleRomaji").isJsonNull() ? json.get("titleRomaji").getAsString() : "";
            if (!romaji.isEmpty()) {
                info.title = romaji;
            }

            if (json.has("artists") && json.get("artists").isJsonArray() && json.getAsJsonArray("artists").size() > 0) {
                // Only the first artist is kept, preferring its romaji name over the plain one.
                JsonObject artistJson = json.getAsJsonArray("artists").get(0).getAsJsonObject();
                String name = artistJson.has("name") && !artistJson.get("name").isJsonNull() ? artistJson.get("name").getAsString() : "";
                String nameR = artistJson.has("nameRomaji") && !artistJson.get("nameRomaji").isJsonNull() ? artistJson.get("nameRomaji").getAsString() : "";
                info.artist = !nameR.isEmpty() ? nameR : name;
            }

            if (json.has("albums") && json.get("albums").isJsonArray() && json.getAsJsonArray("albums").size() > 0) {
                JsonObject albumJson = json.getAsJsonArray("albums").get(0).getAsJsonObject();
                info.album = albumJson.has("name") && !albumJson.get("name").isJsonNull() ? albumJson.get("name").getAsString() : "";
                if (albumJson.has("image") && !albumJson.get("image").isJsonNull()) {
                    info.albumArtFilename = albumJson.get("image").getAsString();
                }
            }

            if (json.has("sources") && json.get("sources").isJsonArray() && json.getAsJsonArray("sources").size() > 0) {
                JsonObject sourceJson = json.getAsJsonArray("sources").get(0).getAsJsonObject();
                info.circle = sourceJson.has("name") && !sourceJson.get("name").isJsonNull() ? sourceJson.get("name").getAsString() : "";
            }

            // Duration is read as seconds and used without conversion, like the other radio
            // sources.
            info.duration = json.has("duration") ? json.get("duration").getAsInt() : 0;
            int playCount = json.has("played") ? json.get("played").getAsInt() : 0;
            // The API's played field counts plays, so the position starts at 0 and the count moves
            // to timesRated.
            info.played = 0; // "played" is a play count, not elapsed time
            info.timesRated = playCount;

            // Star rating: logarithmic scale from play count, capped at 5.0
            if (playCount > 0) {
                // Stars grow by 1.5 per tenfold plays from 1.0: 1 play gives 1.0, 10 give 2.5, 100
                // give 4.0, and from roughly 465 plays the cap of 5.0 applies.
                double stars = Math.min(5.0, 1.0 + Math.log10(playCount) * 1.5);
                info.rating = String.format(Locale.ROOT, "%.1f/5", stars);
            }

            info.lastUpdateTime = System.currentTimeMillis() / 1000;
            info.station = "LISTEN_MOE";
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.error("[SongInfo] Parse error (ListenMoe)", e);
        }
        return info;
    }

    /**
     * Parse from Spotify Web API player JSON response.
     */
    public static SongInfo fromSpotify(JsonObject json, int progressMs) {
        SongInfo info = new SongInfo();
        try {
            // With no current item (nothing playing) the empty instance is returned, with station
            // "" and lastUpdateTime 0.
            if (!json.has("item") || json.get("item").isJsonNull()) return info;
            JsonObject item = json.getAsJsonObject("item");

            info.title = item.has("name") && !item.get("name").isJsonNull() ? item.get("name").getAsString() : "";

            if (item.has("artists") && item.get("artists").isJsonArray()) {
                JsonArray arr = item.getAsJsonArray("artists");
                // Same joining as the Rainwave artists, except an empty array is not skipped
                // first, so it sets the artist to "".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject artistJson = arr.get(i).getAsJsonObject();
                    String name = artistJson.has("name") && !artistJson.get("name").isJsonNull() ? artistJson.get("name").getAsString() : "";
                    if (!name.isEmpty()) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(name);
                    }
                }
                info.artist = sb.toString();
            }

            if (item.has("album") && !item.get("album").isJsonNull()) {
                JsonObject album = item.getAsJsonObject("album");
                info.album = album.has("name") && !album.get("name").isJsonNull() ? album.get("name").getAsString() : "";
                
                if (album.has("images") && album.get("images").isJsonArray()) {
                    JsonArray imgs = album.getAsJsonArray("images");
                    if (!imgs.isEmpty()) {
                        // Use the second image when there is more than one
                        JsonObject img = imgs.get(imgs.size() > 1 ? 1 : 0).getAsJsonObject();
                        if (img.has("url") && !img.get("url").isJsonNull()) {
                            info.albumArtFilename = img.get("url").getAsString();
                        }
                    }
                }

                if (album.has("release_date") && !album.get("release_date").isJsonNull()) {
                    String date = album.get("release_date").getAsString();
                    // Only the four leading characters are kept, so "2019-05-03" and a bare "2019"
                    // both give "2019"; shorter strings leave year empty.
                    if (date.length() >= 4) {
                        info.year = date.substring(0, 4);
                    }
                }
            }

            // Milliseconds are truncated to whole seconds: 215999 ms gives 215, and progressMs
            // 61500 gives played 61.
            info.duration = item.has("duration_ms") ? item.get("duration_ms").getAsInt() / 1000 : 0;
            info.played = progressMs / 1000;
            info.lastUpdateTime = System.currentTimeMillis() / 1000;
            info.station = "SPOTIFY";
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.error("[SongInfo] Parse error (Spotify)", e);
        }
        return info;
    }

    /**
     * Factory for local Spotify client data.
     */
    public static SongInfo fromSpotifyLocal(String title, String artist, String album, int duration, int played) {
        // Nothing is parsed here, so values pass through unchecked and a null title or artist is
        // stored as given; the caller supplies duration and played in seconds.
        SongInfo info = new SongInfo();
        info.title = title;
        info.artist = artist;
        info.album = album;
        info.duration = duration;
        info.played = played;
        // Stamped now, so the played value passed in is taken as the position at the moment of the
        // call.
        info.lastUpdateTime = System.currentTimeMillis() / 1000;
        info.station = "SPOTIFY";
        return info;
    }
}
