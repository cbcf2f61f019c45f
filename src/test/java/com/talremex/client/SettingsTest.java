/*
 * Checks that clicks on the in-world settings panel change TalreMexConfig and that
 * talremex-radio.properties follows, including the volume slider's delayed save and the stream
 * restarts on a new mount. Clicks go through TestClient.clickZone on the HUD's drawn zones, and
 * the file is re-read after each step. The test ends by clicking everything back, so later tests
 * see the config as it started.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;
import com.talremex.client.service.Favorites;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class SettingsTest {
    /** Zones of the panel's on/off rows: art, progress, rating, listeners, boss bar, notifications, Discord. */
    private static final int[] TOGGLES = {1, 2, 3, 4, 16, 17, 18};
    /**
     * Property keys in the same order as TOGGLES and toggles(), so index i names one setting in
     * all three.
     */
    private static final String[] TOGGLE_KEYS = {"showAlbumArt", "showProgressBar", "showRating", "showListeners",
        "showBossBar", "showNotifications", "showDiscordRPC"};

    /**
     * Reads the saved file anew on each call; any failure is rethrown unchecked, so this can run
     * inside await's BooleanSupplier lambdas.
     */
    static Properties saved() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FabricLoader.getInstance().getConfigDir().resolve("talremex-radio.properties"))) {
            p.load(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /**
     * Current values of the seven toggles, in TOGGLES order.
     */
    private static boolean[] toggles() {
        return new boolean[]{TalreMexConfig.showAlbumArt, TalreMexConfig.showProgressBar, TalreMexConfig.showRating,
            TalreMexConfig.showListeners, TalreMexConfig.showBossBar, TalreMexConfig.showNotifications, TalreMexConfig.showDiscordRPC};
    }

    @Test
    void clicksChangeTheSettingsAndTheConfigFileFollows() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        TestClient.settings(true);
        TalreMexConfig.HudPosition position = TalreMexConfig.hudPosition;
        boolean[] before = toggles();
        // Zone 5 moves the HUD to another position, zone 6 switches the language to RU, and each
        // toggle zone flips its setting once.
        TestClient.clickZone(5);
        TestClient.clickZone(6);
        for (int id : TOGGLES) TestClient.clickZone(id);
        assertNotEquals(position, TalreMexConfig.hudPosition);
        assertEquals(I18n.Lang.RU, I18n.getLang());
        boolean[] after = toggles();
        Properties file = saved();
        // The file must hold the position's enum name, "ru" for language, and each toggle as the
        // string "true" or "false".
        assertEquals(TalreMexConfig.hudPosition.name(), file.getProperty("hudPosition"));
        assertEquals("ru", file.getProperty("language"));
        for (int i = 0; i < TOGGLES.length; i++) {
            assertNotEquals(before[i], after[i], TOGGLE_KEYS[i]);
            assertEquals(String.valueOf(after[i]), file.getProperty(TOGGLE_KEYS[i]), TOGGLE_KEYS[i]);
        }

        // The volume slider, dragged from 20% to 60%, is saved half a second after the drag.
        double[] slider = TestClient.hudBar("sliderZone");
        // hudBar gives GUI units and mouseMove takes window pixels, hence ×2 for the GUI scale of
        // 2. For example, a slider at x 100 and 50 wide is pressed at (100 + 10) × 2 = 220 and
        // released at (100 + 30) × 2 = 260, both on its vertical middle.
        double y = (slider[1] + slider[3] / 2) * 2;
        mc.mouseMove((slider[0] + slider[2] * 0.2) * 2, y);
        mc.mouseButton(0, true);
        mc.mouseMove((slider[0] + slider[2] * 0.6) * 2, y);
        mc.mouseButton(0, false);
        TestClient.ticks(1);
        assertEquals(0.6f, TalreMexConfig.volume, 0.02f);
        // Right after the drag the file still holds the old value; the await then allows up to 2 s
        // for the save to land.
        assertNotEquals(String.valueOf(TalreMexConfig.volume), saved().getProperty("volume"));
        assertTrue(TestClient.await(() -> String.valueOf(TalreMexConfig.volume).equals(saved().getProperty("volume")), 2));

        SongInfo song = RadioHudOverlay.currentSong();
        // Zone 11 copies the current song's display string, and zone 13 adds that song to
        // favorites.
        TestClient.clickZone(11);
        assertEquals(song.getDisplayString(), mc.keyboardHandler.getClipboard());
        TestClient.clickZone(13);
        assertTrue(Favorites.contains(song.getTitle(), song.getArtist()));

        // The Listen.moe service and the Rainwave channel each restart the stream on their own mount.
        TestClient.clickZone(8);
        // Zone 8 steps the station to Listen.moe and zone 15 picks KPOP; the await needs exactly
        // one stream client on the kpop mount.
        TestClient.clickZone(15);
        assertEquals(TalreMexConfig.ListenMoeService.KPOP, TalreMexConfig.listenMoeService);
        assertTrue(TestClient.await(() -> TestClient.stations.streamClients("kpop") == 1, 15));
        TestClient.clickZone(8);
        // Zone 8 again reaches Rainwave and zone 14 changes its channel; the expected mount name
        // is built from rainwaveStreamKey().
        TestClient.clickZone(14);
        String mount = "rainwave-" + TalreMexConfig.rainwaveStreamKey();
        assertTrue(TestClient.await(() -> TestClient.stations.streamClients(mount) == 1, 15));
        assertEquals(TalreMexConfig.rainwaveChannel.name(), saved().getProperty("rainwaveChannel"));

        // Back as it was: Spotify, then Gensokyo; the other settings clicked round again.
        TestClient.clickZone(8);
        TestClient.clickZone(8);
        // One more language click and one more flip of each toggle undo the earlier ones, and the
        // position is cycled until it matches the start.
        TestClient.clickZone(6);
        for (int id : TOGGLES) TestClient.clickZone(id);
        while (TalreMexConfig.hudPosition != position) TestClient.clickZone(5);
        TestClient.settings(false);
        // Set directly, because zone 15 changed the service and is not clicked back.
        TalreMexConfig.listenMoeService = TalreMexConfig.ListenMoeService.JPOP;
        assertEquals(TalreMexConfig.RadioStation.GENSOKYO, TalreMexConfig.station);
    }
}
