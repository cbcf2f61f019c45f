/*
 * Maps string keys to English or Russian display text for the client's HUD, settings, statistics
 * and song-list screens, chosen by a single static language switch. A static initializer fills two
 * separate key-to-text maps once, when the class is initialised, and no other code in this class
 * writes to them. Callers choose the language with setLang, read it back with getLang and fetch
 * text with t. t reads the switch on every call, so a change applies to the next lookup. A key
 * missing from the selected map comes back unchanged as the text itself, not from the other
 * language.
 */
package com.talremex.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class holds one language setting for the whole process rather
 * than one per instance, and no instance is needed to translate.
 */
public class I18n {

    /**
     * t compares the current value only against RU, so any constant other than RU reads the
     * English map, including any constant added here later without its own map and branch in t.
     */
    public enum Lang {
        EN, RU
    }

    /**
     * Shared state that every t call reads. It starts as EN, so lookups made before any setLang
     * call return English text. Nothing is cached from it, so no rebuild is needed after a change.
     */
    private static Lang current = Lang.EN;

    /**
     * English table, and also the table t uses whenever the current language is not RU. Keys here
     * should match those in RU, because a key present only here is not used as a fallback for
     * Russian.
     */
    private static final Map<String, String> EN = new HashMap<>();
    /**
     * Russian table, filled in the same static block after the English one. A key present here but
     * not in EN shows as the raw key in English mode.
     */
    private static final Map<String, String> RU = new HashMap<>();

    static {
        // Notifications
        EN.put("notif.reconnecting", "No Connection");
        // Keys with a .msg suffix sit beside their base key as separate entries. Each one needs
        // its own entry in both maps, or that line shows the raw key text instead of a
        // translation.
        EN.put("notif.reconnecting.msg", "Radio is trying to reconnect...");
        EN.put("notif.restored", "Connection Restored");
        EN.put("notif.restored.msg", "Resuming playback");
        EN.put("notif.paused", "Paused");
        EN.put("notif.paused.msg", "Radio paused");
        EN.put("notif.resumed", "Playing");
        EN.put("notif.resumed.msg", "Radio is playing again");
        EN.put("notif.newsong", "New Song!");
        EN.put("notif.switching", "Switching...");
        EN.put("notif.connecting", "Connecting...");

        // HUD text
        EN.put("radio.waiting", "\u266a SulfiDish Radio");
        // Several HUD values open with a Unicode escape before the words. The Russian entries
        // repeat the same leading escape, so only the wording after it differs between the two
        // languages.
        EN.put("radio.reconnecting", "\u26a0 Reconnecting");
        EN.put("radio.waiting_song", "\u266a Waiting for song");
        EN.put("radio.stopped", "\u25a0 Stopped");
        EN.put("radio.pause", "\u266a Musical Pause");
        EN.put("radio.pause.sub", "Radio is on a short break");
        EN.put("radio.pause.wait", "Next song soon");
        EN.put("radio.spotify_nothing", "Open Spotify and play something");
        EN.put("radio.spotify_hint", "Play any track in Spotify desktop app");
        EN.put("radio.spotify_ad", "Spotify Ad");
        // The error labels end in a bare colon with no trailing space, unlike the setting labels,
        // which end in a colon and a space. Keep each ending the same in both maps so the spacing
        // does not change with the language.
        EN.put("radio.spotify_error", "Token error:");
        // This value ends with a space and a single letter, and the Russian entry ends the same
        // way. Whatever follows is joined straight onto that last letter.
        EN.put("update.available", "Update available! v");
        EN.put("update.click", "Click to open Modrinth");

        // Settings screen
        EN.put("setting.bossbar", "Boss Bar: ");
        // Setting labels end in a colon and a space so a value can follow directly. Trimming that
        // space in only one map would change the spacing in that language alone.
        EN.put("setting.notifications", "Notifications: ");
        EN.put("bossbar.quote", "By people, for people, enjoy listening");
        EN.put("btn.stop", "\u25a0 Stop");
        EN.put("btn.play", "\u25b6 Play");
        EN.put("btn.copy", "Copy Track");
        EN.put("btn.youtube", "YouTube");
        EN.put("notif.copied", "Copied!");
        EN.put("setting.albumart", "Album Art: ");
        EN.put("setting.progress", "Progress: ");
        EN.put("setting.rating", "Rating: ");
        EN.put("setting.listeners", "Listeners: ");
        EN.put("setting.position", "Position: ");
        EN.put("setting.language", "Language: ");
        EN.put("setting.author", "\u2764 Author: lumenfox");
        EN.put("setting.station", "Station: ");
        EN.put("setting.opacity", "Opacity: ");
        EN.put("setting.history", "History: ");
        // These two values begin with a surrogate pair, so their leading symbol counts as two
        // chars in String.length() and charAt indexing, even though it is one code point.
        EN.put("setting.chest", "\ud83d\udcbc Chest");
        EN.put("setting.stats", "\ud83d\udcca Stats");

        // Stats overlay
        EN.put("stats.title", "Listening Statistics");
        // Stats texts form their own key group. The per-station descriptions below use a
        // stats.<station>.desc pattern, so a new station needs a key of that shape in both maps.
        EN.put("stats.subtitle", "Your listening time per station");
        EN.put("stats.bug", "Found a bug? Report on Discord:");
        EN.put("stats.close", "Close");
        // Station descriptions in stats
        EN.put("stats.gensokyo.desc", "Touhou & anime doujin music");
        EN.put("stats.listenmoe.desc", "Anime & J-Pop / K-Pop 24/7");
        EN.put("stats.rainwave.desc", "Video game music with 6 channels");
        EN.put("stats.spotify.desc", "Your Spotify playback in the HUD");

        // Song chest
        EN.put("tab.history", "History");
        // Tab titles and the song-list texts below differ from the btn.* keys. For example,
        // history.copy and btn.copy are separate keys, so changing one label leaves the other as
        // it was.
        EN.put("tab.favorites", "Favorites");
        EN.put("history.reset_warn", "Resets on station switch");
        EN.put("favorites.hint", "Tracks you liked are saved here");
        EN.put("history.copy", "Copy");
        EN.put("history.youtube", "YT");
        // history.like and history.unlike hold only a symbol, while btn.like adds a word after the
        // same symbol. Each map sets all three separately.
        EN.put("history.like", "\u2665");
        EN.put("history.unlike", "\u2661");
        EN.put("history.empty", "No songs yet");
        EN.put("favorites.empty", "No favorites yet");
        EN.put("history.clear", "Clear");
        EN.put("favorites.clear", "Clear");
        EN.put("btn.like", "\u2665 Like");
        // The on and off values carry an escape prefix before the word. The Russian entries keep
        // the same prefixes and change only the word.
        EN.put("on", "\u00a7aON");
        EN.put("off", "\u00a7cOFF");

        // Keybind descriptions
        EN.put("key.hide", "Hide");
        // Keybind labels are plain words with no trailing separator, unlike the setting labels
        // above.
        EN.put("key.settings", "Settings");
        EN.put("key.mute", "Mute");
        EN.put("key.interact", "Interact");
        EN.put("key.history", "Chest");

        // Listen.moe
        EN.put("setting.listenmoe_svc", "Listen.moe: ");

        // Spotify
        EN.put("setting.spotify_token", "Spotify Token: ");
        // Like the off value, this entry starts with the same escape prefix as off. The Russian
        // entry keeps that prefix and changes only the words after it.
        EN.put("setting.spotify_no_token", "\u00a7cSet Token");
        EN.put("setting.spotify_hint", "Paste your Spotify OAuth token here");
        EN.put("setting.spotify_status", "Spotify: ");
        EN.put("setting.spotify_not_playing", "Not playing");
        EN.put("radio.spotify_auth", "Click heart to connect Spotify");
        EN.put("radio.spotify_saving", "Saving to Liked Songs...");

        // Listeners
        EN.put("listeners.online", " online");

        // Status labels
        EN.put("status.connecting", "Connecting...");
        // The status labels overlap in text with some notif.* values but are separate keys.
        // Editing one group leaves the other unchanged.
        EN.put("status.buffering", "Buffering...");
        EN.put("status.playing", "Playing");
        EN.put("status.no_connection", "No Connection");
        EN.put("status.reconnecting", "Reconnecting...");
        EN.put("status.disconnected", "Disconnected");
        EN.put("status.error", "Error:");

        // Info tab
        EN.put("btn.done", "Done");
        // Info lines are single long strings with no line breaks of their own, so any wrapping
        // happens wherever they are drawn.
        EN.put("info.line1", "A fan-made music HUD mod for Minecraft, inspired by Gensokyo Radio / CraftGR mod.");
        EN.put("info.line2", "Listen to Touhou music right in the game with live radio, adaptive album art, audio visualizer, smooth notifications and a flexible customizable interface.");
        EN.put("info.line3", "Supports Gensokyo Radio, Listen.moe, Rainwave, and Spotify stations.");
        EN.put("info.line4", "Menu [J] \u2014 settings \u2022 HUD [H] \u2014 show / hide");
        EN.put("info.line5", "Created with love for players, modding and the atmosphere of Minecraft.");
        EN.put("info.author", "\u2022 Author: lumenfox");

        // Rainwave stations
        EN.put("rainwave.game", "Rainwave/Game");
        // Each station label uses a key of the form rainwave.<name>. The part before the slash
        // stays the same in both languages, and only some names after it change.
        EN.put("rainwave.ocremix", "Rainwave/OC ReMix");
        EN.put("rainwave.covers", "Rainwave/Covers");
        EN.put("rainwave.chiptune", "Rainwave/Chiptune");
        EN.put("rainwave.all", "Rainwave/All");
        EN.put("rainwave.chill", "Rainwave/Chill");

        // Widget positions
        EN.put("pos.top_right", "Top Right");
        // Position labels use keys of the form pos.<corner>, and there are four of them in each
        // map.
        EN.put("pos.top_left", "Top Left");
        EN.put("pos.bottom_right", "Bottom Right");
        EN.put("pos.bottom_left", "Bottom Left");

        // RU

        RU.put("notif.reconnecting", "\u041d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
        // Russian entries are written as Unicode escapes. The Java compiler turns these into the
        // real characters, so the stored strings do not depend on the encoding of the source file.
        RU.put("notif.reconnecting.msg", "\u0420\u0430\u0434\u0438\u043e \u043f\u044b\u0442\u0430\u0435\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f...");
        RU.put("notif.restored", "\u0421\u0432\u044f\u0437\u044c \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430");
        RU.put("notif.restored.msg", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u043c \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435");
        RU.put("notif.paused", "\u041f\u0430\u0443\u0437\u0430");
        RU.put("notif.paused.msg", "\u0420\u0430\u0434\u0438\u043e \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
        RU.put("notif.resumed", "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435");
        RU.put("notif.resumed.msg", "\u0420\u0430\u0434\u0438\u043e \u0441\u043d\u043e\u0432\u0430 \u0438\u0433\u0440\u0430\u0435\u0442");
        RU.put("notif.newsong", "\u041d\u043e\u0432\u0430\u044f \u043f\u0435\u0441\u043d\u044f!");
        RU.put("notif.switching", "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");
        RU.put("notif.connecting", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");

        // This entry has the same value in both maps. It still has to be listed here, because t
        // does not fall back to English for a key missing in Russian mode and would show the raw
        // key instead.
        RU.put("radio.waiting", "\u266a SulfiDish Radio");
        RU.put("radio.reconnecting", "\u26a0 \u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
        RU.put("radio.waiting_song", "\u266a \u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043f\u0435\u0441\u043d\u0438");
        RU.put("radio.stopped", "\u25a0 \u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
        RU.put("radio.pause", "\u266a \u041c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u0430\u044f \u043f\u0430\u0443\u0437\u0430");
        RU.put("radio.pause.sub", "\u0420\u0430\u0434\u0438\u043e \u043d\u0430 \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0439 \u043f\u0430\u0443\u0437\u0435");
        RU.put("radio.pause.wait", "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u043f\u0435\u0441\u043d\u044f \u0441\u043a\u043e\u0440\u043e");
        RU.put("radio.spotify_nothing", "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 Spotify \u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043c\u0443\u0437\u044b\u043a\u0443");
        RU.put("radio.spotify_hint", "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043b\u044e\u0431\u043e\u0439 \u0442\u0440\u0435\u043a \u0432 Spotify \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435");
        RU.put("radio.spotify_ad", "\u0420\u0435\u043a\u043b\u0430\u043c\u0430 Spotify");
        RU.put("radio.spotify_error", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0442\u043e\u043a\u0435\u043d\u0430:");
        RU.put("update.available", "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435! v");
        RU.put("update.click", "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f Modrinth");

        // This label keeps the English text in the Russian table. The entry is still needed,
        // because without it Russian mode would display the key itself.
        RU.put("setting.bossbar", "Boss Bar: ");
        RU.put("setting.notifications", "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f: ");
        RU.put("bossbar.quote", "\u041e\u0442 \u043b\u044e\u0434\u0435\u0439, \u0434\u043b\u044f \u043b\u044e\u0434\u0435\u0439, \u043f\u0440\u0438\u044f\u0442\u043d\u043e\u0433\u043e \u043f\u0440\u043e\u0441\u043b\u0443\u0448\u0438\u0432\u0430\u043d\u0438\u044f");
        RU.put("btn.stop", "\u25a0 \u0421\u0442\u043e\u043f");
        RU.put("btn.play", "\u25b6 \u0418\u0433\u0440\u0430\u0442\u044c");
        RU.put("btn.copy", "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c");
        // The value is the same in both maps and is listed again for the same reason: Russian
        // lookups never read the English table.
        RU.put("btn.youtube", "YouTube");
        RU.put("notif.copied", "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e!");
        RU.put("setting.albumart", "\u041e\u0431\u043b\u043e\u0436\u043a\u0430: ");
        RU.put("setting.progress", "\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441: ");
        RU.put("setting.rating", "\u0420\u0435\u0439\u0442\u0438\u043d\u0433: ");
        RU.put("setting.listeners", "\u041e\u043d\u043b\u0430\u0439\u043d: ");
        RU.put("setting.position", "\u041f\u043e\u0437\u0438\u0446\u0438\u044f: ");
        RU.put("setting.language", "\u042f\u0437\u044b\u043a: ");
        RU.put("setting.author", "\u2764 \u0410\u0432\u0442\u043e\u0440: lumenfox");
        RU.put("setting.station", "\u0421\u0442\u0430\u043d\u0446\u0438\u044f: ");
        RU.put("setting.opacity", "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c: ");
        RU.put("setting.history", "\u0418\u0441\u0442\u043e\u0440\u0438\u044f: ");
        RU.put("setting.chest", "\ud83d\udcbc \u0421\u0443\u043d\u0434\u0443\u043a");
        RU.put("setting.stats", "\ud83d\udcca \u0421\u0442\u0430\u0442.");

        // Stats overlay
        RU.put("stats.title", "\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430 \u043f\u0440\u043e\u0441\u043b\u0443\u0448\u0438\u0432\u0430\u043d\u0438\u044f");
        // The Russian stats texts mirror the English key group, with title, subtitle, bug and
        // close keys, each set separately.
        RU.put("stats.subtitle", "\u0412\u0430\u0448\u0435 \u0432\u0440\u0435\u043c\u044f \u043f\u043e \u0441\u0442\u0430\u043d\u0446\u0438\u044f\u043c");
        RU.put("stats.bug", "\u041d\u0430\u0448\u043b\u0438 \u0431\u0430\u0433? \u0421\u043e\u043e\u0431\u0449\u0438\u0442\u0435 \u0432 Discord:");
        RU.put("stats.close", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c");
        // Station descriptions in stats
        RU.put("stats.gensokyo.desc", "\u0422\u0443\u0445\u043e\u0443 \u0438 \u0430\u043d\u0438\u043c\u0435 \u0434\u043e\u0434\u0437\u0438\u043d-\u043c\u0443\u0437\u044b\u043a\u0430");
        // Station descriptions here may keep parts of the English wording. Only the key has to
        // match the English entry exactly.
        RU.put("stats.listenmoe.desc", "\u0410\u043d\u0438\u043c\u0435 & J-Pop / K-Pop 24/7");
        RU.put("stats.rainwave.desc", "\u0418\u0433\u0440\u043e\u0432\u0430\u044f \u043c\u0443\u0437\u044b\u043a\u0430, 6 \u043a\u0430\u043d\u0430\u043b\u043e\u0432");
        RU.put("stats.spotify.desc", "Spotify \u0432 HUD \u0432\u0430\u0448\u0435\u0433\u043e \u043f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u0442\u0435\u043b\u044f");

        // Song chest
        RU.put("tab.history", "\u0418\u0441\u0442\u043e\u0440\u0438\u044f");
        // Tab and song-list keys repeat in the same order as the English block. The order only
        // helps reading, because HashMap does not keep insertion order.
        RU.put("tab.favorites", "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435");
        RU.put("history.reset_warn", "\u0421\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u043f\u0440\u0438 \u0441\u043c\u0435\u043d\u0435 \u0441\u0442\u0430\u043d\u0446\u0438\u0438");
        RU.put("favorites.hint", "\u0422\u0440\u0435\u043a\u0438 \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0432\u044b \u043b\u0430\u0439\u043a\u043d\u0443\u043b\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f \u0442\u0443\u0442");
        RU.put("history.copy", "\u041a\u043e\u043f.");
        RU.put("history.youtube", "YT");
        RU.put("history.like", "\u2665");
        RU.put("history.unlike", "\u2661");
        RU.put("history.empty", "\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u043f\u0435\u0441\u0435\u043d");
        RU.put("favorites.empty", "\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e");
        RU.put("history.clear", "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c");
        RU.put("favorites.clear", "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c");
        RU.put("btn.like", "\u2665 \u041b\u0430\u0439\u043a");
        // These keep the same leading escape prefixes as the English on and off values, so both
        // languages start their values the same way.
        RU.put("on", "\u00a7a\u0412\u041a\u041b");
        RU.put("off", "\u00a7c\u0412\u042b\u041a\u041b");

        // Keybind descriptions
        RU.put("key.hide", "\u041e\u043a\u043d\u043e");
        // Russian keybind labels are set under the same key names as the English ones.
        RU.put("key.settings", "\u041c\u0435\u043d\u044e");
        RU.put("key.mute", "\u041c\u0443\u0442");
        RU.put("key.interact", "\u0418\u043d\u0442\u0435\u0440\u0430\u043a\u0442");
        RU.put("key.history", "\u0421\u0443\u043d\u0434\u0443\u043a");

        // Listen.moe
        RU.put("setting.listenmoe_svc", "Listen.moe: ");

        // Spotify
        RU.put("setting.spotify_token", "Spotify \u0422\u043e\u043a\u0435\u043d: ");
        // The warning label keeps the English prefix escape before the Russian words.
        RU.put("setting.spotify_no_token", "\u00a7c\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0442\u043e\u043a\u0435\u043d");
        RU.put("setting.spotify_hint", "\u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0432\u0430\u0448 Spotify OAuth \u0442\u043e\u043a\u0435\u043d \u0441\u044e\u0434\u0430");
        RU.put("setting.spotify_status", "Spotify: ");
        RU.put("setting.spotify_not_playing", "\u041d\u0435 \u0438\u0433\u0440\u0430\u0435\u0442");
        RU.put("radio.spotify_auth", "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0441\u0435\u0440\u0434\u0446\u0435 \u0434\u043b\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f Spotify");
        RU.put("radio.spotify_saving", "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u0432 \u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435...");

        // Listeners
        RU.put("listeners.online", " \u043e\u043d\u043b\u0430\u0439\u043d");

        // Status labels
        RU.put("status.connecting", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");
        // Russian status labels, set under the same keys as the English status group.
        RU.put("status.buffering", "\u0411\u0443\u0444\u0435\u0440\u0438\u0437\u0430\u0446\u0438\u044f...");
        RU.put("status.playing", "\u0418\u0433\u0440\u0430\u0435\u0442");
        RU.put("status.no_connection", "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f");
        RU.put("status.reconnecting", "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");
        RU.put("status.disconnected", "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e");
        RU.put("status.error", "\u041e\u0448\u0438\u0431\u043a\u0430:");

        // Info tab
        RU.put("btn.done", "\u0413\u043e\u0442\u043e\u0432\u043e");
        // The info lines keep the product and station names in Latin script inside the Russian
        // text.
        RU.put("info.line1", "\u0424\u0430\u043d\u0430\u0442\u0441\u043a\u0438\u0439 \u043c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u044b\u0439 HUD-\u043c\u043e\u0434 \u0434\u043b\u044f Minecraft, \u0432\u0434\u043e\u0445\u043d\u043e\u0432\u0451\u043d\u043d\u044b\u0439 Gensokyo Radio / \u041c\u043e\u0434\u043e\u043c CraftGR.");
        RU.put("info.line2", "\u0421\u043b\u0443\u0448\u0430\u0439\u0442\u0435 Touhou \u043c\u0443\u0437\u044b\u043a\u0443 \u043f\u0440\u044f\u043c\u043e \u0432 \u0438\u0433\u0440\u0435 \u0441 \u0436\u0438\u0432\u044b\u043c \u0440\u0430\u0434\u0438\u043e, \u0430\u0434\u0430\u043f\u0442\u0438\u0432\u043d\u044b\u043c\u0438 \u043e\u0431\u043b\u043e\u0436\u043a\u0430\u043c\u0438, \u0430\u0443\u0434\u0438\u043e\u0432\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0442\u043e\u0440\u043e\u043c, \u043f\u043b\u0430\u0432\u043d\u044b\u043c\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u043c\u0438 \u0438 \u0433\u0438\u0431\u043a\u043e \u043d\u0430\u0441\u0442\u0440\u0430\u0438\u0432\u0430\u0435\u043c\u044b\u043c \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u043e\u043c.");
        RU.put("info.line3", "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 Gensokyo Radio, Listen.moe, Rainwave \u0438 Spotify.");
        RU.put("info.line4", "\u041e\u043a\u043d\u043e [J] \u2014 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u2022 HUD [H] \u2014 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u044c / \u0441\u043a\u0440\u044b\u0442\u044c");
        RU.put("info.line5", "\u0421\u043e\u0437\u0434\u0430\u043d\u043e \u0441 \u043b\u044e\u0431\u043e\u0432\u044c\u044e \u043a \u0438\u0433\u0440\u043e\u043a\u0430\u043c, \u043c\u043e\u0434\u0434\u0438\u043d\u0433\u0443 \u0438 \u0430\u0442\u043c\u043e\u0441\u0444\u0435\u0440\u0435 Minecraft.");
        RU.put("info.author", "\u2022 \u0410\u0432\u0442\u043e\u0440: lumenfox");

        // Rainwave stations
        RU.put("rainwave.game", "Rainwave/\u0418\u0433\u0440\u044b");
        // This station name has the same value as its English entry and is still listed here,
        // because Russian lookups do not reach the English table.
        RU.put("rainwave.ocremix", "Rainwave/OC ReMix");
        RU.put("rainwave.covers", "Rainwave/\u041a\u043e\u0432\u0435\u0440\u044b");
        RU.put("rainwave.chiptune", "Rainwave/\u0427\u0438\u043f\u0442\u0443\u043d");
        RU.put("rainwave.all", "Rainwave/\u0412\u0441\u0451");
        RU.put("rainwave.chill", "Rainwave/\u0427\u0438\u043b\u043b");

        // Widget positions
        RU.put("pos.top_right", "\u0412\u0432\u0435\u0440\u0445\u0443 \u0441\u043f\u0440\u0430\u0432\u0430");
        // Russian position labels for the same four pos.* keys as the English block.
        RU.put("pos.top_left", "\u0412\u0432\u0435\u0440\u0445\u0443 \u0441\u043b\u0435\u0432\u0430");
        RU.put("pos.bottom_right", "\u0412\u043d\u0438\u0437\u0443 \u0441\u043f\u0440\u0430\u0432\u0430");
        RU.put("pos.bottom_left", "\u0412\u043d\u0438\u0437\u0443 \u0441\u043b\u0435\u0432\u0430");
    }

    /**
     * Sets the shared language, and the next t call uses it. Passing null is stored as it is:
     * getLang then returns null, and t reads the English map because null is not RU.
     */
    public static void setLang(Lang l) {
        current = l;
    }

    /**
     * Returns the stored value, which is EN until setLang is first called and can be null if null
     * was set.
     */
    public static Lang getLang() {
        return current;
    }

    /**
     * Resolves a key against the current language. For example, in EN mode t("btn.done") returns
     * "Done", and t("missing.key") returns "missing.key" in either language, because a miss
     * returns the key itself. A null key returns null, since HashMap allows a null lookup and
     * getOrDefault then returns the key.
     */
    public static String t(String key) {
        // Picks the map once per call. Only RU selects the Russian table, and every other value,
        // null included, selects English.
        Map<String, String> map = (current == Lang.RU) ? RU : EN;
        // Gives back the key itself on a miss instead of null, so callers always get a printable
        // string for any non-null key.
        return map.getOrDefault(key, key);
    }
}
