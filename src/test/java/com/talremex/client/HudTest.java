/*
 * Drives the HUD overlay through captured frames, key presses, pointer events and private fields
 * read by reflection. Checks cover the panel's corner and opacity, wheel volume and mute, toasts
 * for songs, playback and connection, and the boss bar quote. nextSong forces a song change on the
 * station server and has the mod poll at once. Each test restores the config values it changes in
 * finally.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.service.RadioDataService;

import java.awt.image.BufferedImage;

import net.minecraft.client.OptionInstance;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.stations.StationServer;

class HudTest {
    /** The stand-in world's sky, behind the top of the HUD. */
    private static final int SKY = 0xFF78A7FF;

    /**
     * Frames are captured at twice the GUI scale, so GUI (625, 15) reads frame pixel (1250, 30).
     */
    private static int pixel(BufferedImage frame, int guiX, int guiY) { return frame.getRGB(guiX * 2, guiY * 2); }

    /**
     * Sums the per-channel RGB differences and ignores alpha; for example 0xFF000000 against
     * 0xFF010203 gives 1 + 2 + 3 = 6.
     */
    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /** The title of the toast on screen, or null. */
    private static String toast() {
        try {
            // Reads the overlay's private static toast fields; failures are rethrown unchecked so
            // the helper can be used inside await lambdas.
            return (boolean) TestClient.field(RadioHudOverlay.class, null, "nVisible")
                    ? (String) TestClient.field(RadioHudOverlay.class, null, "nTitle") : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts Gensokyo's next song with a duration on air and has the mod fetch it. */
    private static String nextSong() {
        StationServer st = TestClient.stations;
        // Steps the station in 5-unit advances until a different title with a nonzero duration is
        // on air.
        String now = st.onAir("gensokyo").song().title();
        while (st.onAir("gensokyo").song().title().equals(now) || st.onAir("gensokyo").song().duration() == 0) st.advance(5);
        // Polls now instead of waiting for the next poll interval.
        RadioDataService.getInstance().fetchNow();
        return st.onAir("gensokyo").song().title();
    }

    @Test
    void panelSpringsToItsCornerFadesWithHAndFollowsOpacity() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        try {
            TalreMexConfig.hudPosition = TalreMexConfig.HudPosition.TOP_LEFT;
            BufferedImage frame = TestClient.settle();
            // Top left: the corner panel covers (15, 15), and the top-right corner shows sky.
            assertNotEquals(SKY, pixel(frame, 15, 15));
            assertEquals(SKY, pixel(frame, 625, 15));
            TalreMexConfig.hudPosition = TalreMexConfig.HudPosition.TOP_RIGHT;
            frame = TestClient.settle();
            assertEquals(SKY, pixel(frame, 15, 15));
            int solid = pixel(frame, 625, 15);
            assertNotEquals(SKY, solid);

            TalreMexConfig.hudOpacity = 0.3f;
            // At 30% opacity the panel pixel must lie closer to the sky colour than it did when
            // solid.
            int faint = pixel(TestClient.settle(), 625, 15);
            assertTrue(distance(faint, SKY) < distance(solid, SKY), "fainter at 30% opacity");
            TalreMexConfig.hudOpacity = 1f;

            // H hides the HUD and a second press shows it again.
            TestClient.press(GLFW.GLFW_KEY_H);
            assertEquals(SKY, pixel(TestClient.settle(), 625, 15));
            TestClient.press(GLFW.GLFW_KEY_H);
            assertNotEquals(SKY, pixel(TestClient.settle(), 625, 15));
        } finally {
            // Puts back the values the other tests expect: top right, fully opaque.
            TalreMexConfig.hudPosition = TalreMexConfig.HudPosition.TOP_RIGHT;
            TalreMexConfig.hudOpacity = 1f;
        }
    }

    @Test
    void wheelOverTheHudStepsVolumeUnmutesAndKeepsTheGameOptionAlong() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        TestClient.settle();
        OptionInstance<Double> option = mc.options.getSoundSourceOptionInstance(SoundSource.RECORDS);
        double before = option.get();
        try {
            // Setting the game's records volume must carry over to the mod's volume after one
            // tick.
            option.set(0.5);
            TestClient.ticks(1);
            assertEquals(0.5f, TalreMexConfig.volume, 0.001f);

            // Over the HUD this event steps the volume by 0.05, 0.5 to 0.55, and the game option
            // follows.
            TestClient.pointer(500, 60, "click", "4");
            TestClient.ticks(2);
            assertEquals(0.55f, TalreMexConfig.volume, 0.001f);
            assertEquals(0.55, option.get(), 0.001);
            assertTrue(TalreMexRadioClient.getVolOverlayAlpha() > 0, "volume figure shown");

            TestClient.press(GLFW.GLFW_KEY_M);
            assertEquals(0f, TalreMexConfig.volume);
            TestClient.pointer(500, 60, "click", "4");
            TestClient.ticks(2);
            // Mute sets 0; the next step starts from the 0.55 held before the mute, giving 0.6.
            assertEquals(0.6f, TalreMexConfig.volume, 0.001f);
        } finally {
            option.set(before);
            TestClient.ticks(1);
        }
    }

    @Test
    void toastsTellOfSongsPlaybackAndConnectionUnlessTurnedOff() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        String song = nextSong();
        assertTrue(TestClient.await(() -> song.equals(toast()), 15), "new song");

        // A connection cut mid-stream, as a network failure cuts it, is reconnected.
        TestClient.stations.dropStreams(true);
        // The cut must first show the reconnecting toast and then the restored toast.
        assertTrue(TestClient.await(() -> I18n.t("notif.reconnecting").equals(toast()), 10));
        assertTrue(TestClient.await(() -> I18n.t("notif.restored").equals(toast()), 15));
        // After reconnecting, one stream connection remains, not a second beside the dropped one.
        assertEquals(1, TestClient.stations.streamClients("gensokyo"));

        TestClient.settings(true);
        TestClient.clickZone(0);
        // Zone 0 pauses playback and shows the paused toast.
        assertTrue(TestClient.await(() -> I18n.t("notif.paused").equals(toast()), 5));
        Thread.sleep(400);
        TestClient.clickZone(0);
        // Right after resuming, the toast says connecting.
        assertEquals(I18n.t("notif.connecting"), toast());
        // "Playing" when the stream is up by the next frame, else "Connection Restored" once it is.
        assertTrue(TestClient.await(() -> I18n.t("notif.resumed").equals(toast()) || I18n.t("notif.restored").equals(toast()), 15));
        TestClient.clickZone(11);
        // Zone 11 copies the song info and shows the copied toast.
        assertEquals(I18n.t("notif.copied"), toast());

        TestClient.clickZone(17);
        // Zone 17 turns toasts off.
        assertFalse(TalreMexConfig.showNotifications);
        String quiet = nextSong();
        assertTrue(TestClient.await(() -> quiet.equals(RadioDataService.getInstance().getCurrentSong().getTitle()), 15));
        // Waits the full second, giving a toast for the new song time to appear if one were shown.
        TestClient.await(() -> false, 1);
        assertEquals(null, toast());
        // Turns toasts back on and closes the panel.
        TestClient.clickZone(17);
        TestClient.settings(false);
    }

    @Test
    void bossBarShowsAtTheTopAndTypesAQuoteOnASongChange() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        // (320, 8) is the top centre of the GUI, where the boss bar appears when shown.
        assertEquals(SKY, pixel(TestClient.settle(), 320, 8));
        TalreMexConfig.showBossBar = true;
        try {
            assertNotEquals(SKY, pixel(TestClient.settle(), 320, 8));
            nextSong();
            // The quote row opens (state 1), then types (2) up to the whole quote and holds it (3).
            assertTrue(TestClient.await(() -> field("quoteState") == 1, 15), "quote row opens");
            assertTrue(TestClient.await(() -> field("quoteState") == 3, 15), "quote typed out");
            // Once typed out, the character index equals the quote's length.
            assertEquals(((String) TestClient.field(RadioHudOverlay.class, null, "currentQuote")).length(), field("quoteCharIdx"));
        } finally {
            TalreMexConfig.showBossBar = false;
        }
    }

    /**
     * Reads a private static int field of the overlay by reflection, rethrowing unchecked for
     * lambdas.
     */
    private static int field(String name) {
        try {
            return (int) TestClient.field(RadioHudOverlay.class, null, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
