/*
 * Keeps the client's settings in static volatile fields, reads them from a properties file in the
 * directory given to init, and writes them back by storing to a temp file that is then renamed
 * over the config. init must run first, because load and save return at once while configFile is
 * null. Code that changes a setting can call markDirty; repeated calls to tickSave then save once
 * the changes have stopped. The Rainwave helpers turn the selected channel into a numeric id, a
 * stream key and a display name.
 */
package com.talremex.client;

import com.talremex.TalreMexRadioMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TalreMexConfig {

    public enum HudPosition { TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT }
    public enum RadioStation { GENSOKYO, LISTEN_MOE, RAINWAVE, SPOTIFY }
    public enum RainwaveChannel { GAME, OCREMIX, COVERS, CHIPTUNE, ALL, CHILL }
    public enum ListenMoeService { JPOP, KPOP }

    /**
     * Fields are volatile so a value written on one thread is seen by others; load clamps this one
     * to the range 0 to 1, so "volume=1.5" becomes 1.0.
     */
    public static volatile float volume = 0.7f;
    public static volatile HudPosition hudPosition = HudPosition.TOP_RIGHT;
    public static volatile boolean showAlbumArt = true;
    public static volatile boolean showProgressBar = true;
    public static volatile boolean showRating = true;
    public static volatile boolean showListeners = true;
    /**
     * load raises any value below 5 to 5, so "3" becomes 5; assignments made elsewhere are not
     * clamped.
     */
    public static volatile int pollIntervalSec = 10;
    /**
     * load accepts only "ru" or "en"; any other stored value leaves the current language as it is
     * rather than resetting it.
     */
    public static volatile String language = "en";
    public static volatile RadioStation station = RadioStation.GENSOKYO;
    public static volatile RainwaveChannel rainwaveChannel = RainwaveChannel.ALL;
    public static volatile ListenMoeService listenMoeService = ListenMoeService.JPOP;
    /**
     * load clamps this to 0.01 to 1, so a stored 0 becomes 0.01.
     */
    public static volatile float hudOpacity = 1.0f;
    public static volatile boolean autoStart = true;
    public static volatile boolean showBossBar = false;
    public static volatile boolean showNotifications = true;
    public static volatile boolean showDiscordRPC = true;

    /**
     * Stays null until init runs, and while it is null load and save do nothing.
     */
    private static File configFile;
    private static volatile boolean dirty = false;
    private static volatile long lastDirtyTime = 0;

    public static void init(File configDir) {
        configFile = new File(configDir, "talremex-radio.properties");
        load();
    }

    /**
     * A missing file keeps the current values, and each key is parsed in its own try, so one bad
     * entry resets only that field to its default.
     */
    public static void load() {
        if (configFile == null || !configFile.exists()) return;
        try (InputStream is = new FileInputStream(configFile)) {
            Properties props = new Properties();
            props.load(is);
            // A value such as "abc" throws NumberFormatException here and falls back to 0.7.
            try { volume = Math.max(0, Math.min(1, Float.parseFloat(props.getProperty("volume", "0.7")))); } catch (Exception e) { TalreMexRadioMod.LOGGER.warn("[Config] Invalid volume, using default"); volume = 0.7f; }
            // Enum valueOf is case-sensitive, so "top_right" throws and the default is used.
            try { hudPosition = HudPosition.valueOf(props.getProperty("hudPosition", "TOP_RIGHT")); } catch (Exception e) { TalreMexRadioMod.LOGGER.warn("[Config] Invalid hudPosition, using default"); hudPosition = HudPosition.TOP_RIGHT; }
            // Boolean.parseBoolean does not throw; any text other than "true", in any letter case,
            // gives false, so this catch has nothing to catch.
            try { showAlbumArt = Boolean.parseBoolean(props.getProperty("showAlbumArt", "true")); } catch (Exception e) { showAlbumArt = true; }
            try { showProgressBar = Boolean.parseBoolean(props.getProperty("showProgressBar", "true")); } catch (Exception e) { showProgressBar = true; }
            try { showRating = Boolean.parseBoolean(props.getProperty("showRating", "true")); } catch (Exception e) { showRating = true; }
            try { showListeners = Boolean.parseBoolean(props.getProperty("showListeners", "true")); } catch (Exception e) { showListeners = true; }
            try { pollIntervalSec = Math.max(5, Integer.parseInt(props.getProperty("pollIntervalSec", "10"))); } catch (Exception e) { TalreMexRadioMod.LOGGER.warn("[Config] Invalid pollIntervalSec, using default"); pollIntervalSec = 10; }
            try { String lang = props.getProperty("language", "en"); if ("ru".equals(lang) || "en".equals(lang)) language = lang; } catch (Exception e) { language = "en"; }
            try { station = RadioStation.valueOf(props.getProperty("station", "GENSOKYO")); } catch (Exception e) { TalreMexRadioMod.LOGGER.warn("[Config] Invalid station, using default"); station = RadioStation.GENSOKYO; }
            try { rainwaveChannel = RainwaveChannel.valueOf(props.getProperty("rainwaveChannel", "ALL")); } catch (Exception e) { TalreMexRadioMod.LOGGER.warn("[Config] Invalid rainwaveChannel, using default"); rainwaveChannel = RainwaveChannel.ALL; }
            try { listenMoeService = ListenMoeService.valueOf(props.getProperty("listenMoeService", "JPOP")); } catch (Exception e) { listenMoeService = ListenMoeService.JPOP; }
            try { hudOpacity = Math.max(0.01f, Math.min(1, Float.parseFloat(props.getProperty("hudOpacity", "1.0")))); } catch (Exception e) { hudOpacity = 1.0f; }
            try { autoStart = Boolean.parseBoolean(props.getProperty("autoStart", "true")); } catch (Exception e) { autoStart = true; }
            try { showBossBar = Boolean.parseBoolean(props.getProperty("showBossBar", "false")); } catch (Exception e) { showBossBar = false; }
            try { showNotifications = Boolean.parseBoolean(props.getProperty("showNotifications", "true")); } catch (Exception e) { showNotifications = true; }
            try { showDiscordRPC = Boolean.parseBoolean(props.getProperty("showDiscordRPC", "true")); } catch (Exception e) { showDiscordRPC = true; }
        } catch (Exception e) {
            // Reached when opening or reading the file fails; no field has been assigned by then,
            // so all settings keep their previous values.
            TalreMexRadioMod.LOGGER.warn("[Config] Failed to load config", e);
        }
    }

    /**
     * Every enum constant has a case, so the switch needs no default branch and returns one of the
     * ids 1 through 6.
     */
    public static int rainwaveSid() {
        return switch (rainwaveChannel) {
            case GAME -> 1;
            case OCREMIX -> 2;
            case COVERS -> 3;
            case CHIPTUNE -> 4;
            case ALL -> 5;
            case CHILL -> 6;
        };
    }

    public static String rainwaveStreamKey() {
        return switch (rainwaveChannel) {
            case GAME -> "game";
            case OCREMIX -> "ocremix";
            case COVERS -> "covers";
            case CHIPTUNE -> "chiptune";
            case ALL -> "all";
            case CHILL -> "chill";
        };
    }

    public static String rainwaveChannelName() {
        return switch (rainwaveChannel) {
            case GAME -> "Game";
            case OCREMIX -> "OC ReMix";
            case COVERS -> "Covers";
            case CHIPTUNE -> "Chiptune";
            case ALL -> "All";
            case CHILL -> "Chill";
        };
    }

    /**
     * Takes a snapshot of every field, then writes it; only the snapshot is taken while holding
     * the class lock, and the file I/O runs outside it.
     */
    public static void save() {
        if (configFile == null) return;
        try {
            // The temp file sits in the same directory as the config file, so renameTo only has to
            // move it within one folder.
            File tmp = new File(configFile.getParent(), "talremex-radio.properties.tmp");
            Properties props = new Properties();
            synchronized (TalreMexConfig.class) {
                props.setProperty("volume", String.valueOf(volume));
                props.setProperty("hudPosition", hudPosition.name());
                props.setProperty("showAlbumArt", String.valueOf(showAlbumArt));
                props.setProperty("showProgressBar", String.valueOf(showProgressBar));
                props.setProperty("showRating", String.valueOf(showRating));
                props.setProperty("showListeners", String.valueOf(showListeners));
                props.setProperty("pollIntervalSec", String.valueOf(pollIntervalSec));
                props.setProperty("language", language);
                props.setProperty("station", station.name());
                props.setProperty("rainwaveChannel", rainwaveChannel.name());
                props.setProperty("listenMoeService", listenMoeService.name());
                props.setProperty("hudOpacity", String.valueOf(hudOpacity));
                props.setProperty("autoStart", String.valueOf(autoStart));
                props.setProperty("showBossBar", String.valueOf(showBossBar));
                props.setProperty("showNotifications", String.valueOf(showNotifications));
                props.setProperty("showDiscordRPC", String.valueOf(showDiscordRPC));
                // dirty is cleared while the snapshot is taken, so a markDirty that happens during
                // the write sets it again and causes another save; if the write then fails, dirty
                // stays false and nothing retries until the next markDirty.
                dirty = false;
            }
            try (OutputStream os = new FileOutputStream(tmp)) {
                props.store(os, "TalreMex Radio Configuration");
            }
            // If the temp file can't replace the config, write the config directly instead
            if (!tmp.renameTo(configFile)) {
                try (OutputStream os = new FileOutputStream(configFile)) {
                    props.store(os, "TalreMex Radio Configuration");
                }
                // The direct write replaced the config file, so the temp copy is no longer needed.
                tmp.delete();
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[Config] Failed to save config", e);
        }
    }

    /**
     * Each call restarts the half-second wait, so a run of quick changes pushes the save back
     * until the last one.
     */
    public static void markDirty() {
        dirty = true;
        lastDirtyTime = System.currentTimeMillis();
    }

    // Saves once no further changes have been made for half a second
    public static void tickSave() {
        // With markDirty at time 1000 ms, a tickSave at 1400 ms does nothing, and one at 1501 ms
        // saves.
        if (dirty && System.currentTimeMillis() - lastDirtyTime > 500) {
            save();
        }
    }
}
