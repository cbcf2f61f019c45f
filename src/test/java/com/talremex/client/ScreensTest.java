/*
 * Drives the song-history screen, the listening-stats screen and the title screen's radio button
 * through TestClient, using key presses, clicks and X pointer moves. Each test enters the world
 * first. It then reads results back from the mod's own state (history and favorites lists,
 * clipboard, listening stats), from logs in the game folder, or from private fields read by
 * reflection. Positions are GUI coordinates in a 640×360 layout, and each test ends with no screen
 * open.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.service.Favorites;
import com.talremex.client.service.ListenStats;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.SongHistory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ScreensTest {

    /** Clicks the Chest's drawn zone for an action on a row (or 0 for tabs and Clear). */
    @SuppressWarnings("unchecked")
    private static void chestClick(SongHistoryScreen chest, int action, int index) throws Exception {
        // A fresh frame comes first, because actionZones is filled while drawing. Each zone is {x,
        // y, w, h, action, index} and the click lands in its middle, e.g. {180, 100, 40, 22, 0, 0}
        // gives (200, 111). The method fails if no zone matches, as when the row is not hovered.
        TestClient.get().renderFrame();
        for (int[] z : (List<int[]>) TestClient.field(SongHistoryScreen.class, chest, "actionZones")) {
            if (z[4] == action && z[5] == index) {
                TestClient.click(z[0] + z[2] / 2.0, z[1] + z[3] / 2.0);
                return;
            }
        }
        throw new AssertionError("no Chest zone " + action + "/" + index);
    }

    @Test
    void chestRowsCopySearchLikeRemoveScrollAndClose() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        // History fills from the station data, so the test waits up to 15 s for a first entry; an
        // entry holds the title at [0] and the artist at [1], as Favorites.contains(title, artist)
        // below shows.
        assertTrue(TestClient.await(() -> !SongHistory.getList().isEmpty(), 15));
        Object[] top = SongHistory.getList().get(0);
        String line = top[1] + " - " + top[0];
        TestClient.press(GLFW.GLFW_KEY_K);
        SongHistoryScreen chest = (SongHistoryScreen) mc.gui.screen();
        // The panel is centred in the 640×360 GUI; its first row spans y 100..122. Hovering a row
        // shows its buttons: copy (0), YouTube (1), like (2).
        TestClient.pointer(200, 110);
        chestClick(chest, 0, 0);
        assertEquals(line, mc.keyboardHandler.getClipboard());
        chestClick(chest, 1, 0);
        // The YouTube search is checked in browser.log with the copied line URL-encoded as UTF-8,
        // as it appears in a query string; a space, for one, becomes '+'.
        String query = URLEncoder.encode(line, StandardCharsets.UTF_8);
        assertTrue(TestClient.await(() -> TestClient.log("browser.log").contains("search_query=" + query), 5));
        chestClick(chest, 2, 0);
        assertTrue(Favorites.contains((String) top[0], (String) top[1]));

        // Favorites: enough rows to scroll, then the wheel and the remove button.
        for (int i = 0; i < 12; i++) Favorites.addDirect("Scroll " + i, "Artist", "", "", "");
        // Action 101 with index 0 is a tab zone, here Favorites, which now holds the 12 added rows
        // and more, enough to scroll.
        chestClick(chest, 101, 0);
        int count = Favorites.getList().size();
        // xdotool button 5 is one wheel step down, and it must move the list by 22 px, exactly one
        // row (rows span 100..122).
        TestClient.pointer(200, 110, "click", "5");
        mc.renderFrame();
        assertEquals(22, (int) TestClient.field(SongHistoryScreen.class, chest, "scrollOff"));
        // Action 2 on a Favorites row is its remove button; removing row 1 must drop the count by
        // exactly one.
        chestClick(chest, 2, 1);
        assertEquals(count - 1, Favorites.getList().size());

        // Done sits 8 px under the 268 px panel.
        TestClient.click(320, 332);
        assertNull(mc.gui.screen());
    }

    @Test
    void statsCountListeningTimePerStationAndKeepItOnDisk() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        // Time only counts while the stream plays; after about 2 s of ticking, at least one more
        // second must be on record.
        assertTrue(TestClient.await(() -> RadioStreamService.getInstance().isPlaying(), 10));
        long before = ListenStats.getSeconds("GENSOKYO");
        TestClient.await(() -> false, 2);
        assertTrue(ListenStats.getSeconds("GENSOKYO") >= before + 1);

        TestClient.settings(true);
        // Zone 9 of the settings panel opens the stats screen; one frame is drawn before E closes
        // it.
        TestClient.clickZone(9);
        assertTrue(mc.gui.screen() instanceof ListenStatsScreen);
        mc.renderFrame();
        TestClient.press(GLFW.GLFW_KEY_E);
        assertFalse(mc.gui.screen() instanceof ListenStatsScreen);
        TestClient.settings(true);

        // Stopping ends the session; the next tick while playing writes it.
        TestClient.clickZone(0);
        Thread.sleep(400);
        // The second click starts playback again, and the tick after it stores the session that
        // the stop ended.
        TestClient.clickZone(0);
        TestClient.ticks(1);
        long kept = ListenStats.getSeconds("GENSOKYO");
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("talremex-stats.dat")));
        // init re-reads the stats from the config folder, so the count it loads must not fall
        // below what was in memory.
        ListenStats.init(FabricLoader.getInstance().getConfigDir().toFile());
        assertTrue(ListenStats.getSeconds("GENSOKYO") >= kept);
        TestClient.settings(false);
    }

    @Test
    void radioButtonOnTheTitleScreenOpensAboutAndComesBack() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        // From the world, Escape ends on the title screen here; the radio button is its first
        // SpriteIconButton, and (10, 10) inside its corner is a point on it.
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(mc.gui.screen() instanceof TitleScreen);
        AbstractWidget radio = Screens.getWidgets(mc.gui.screen()).stream()
                .filter(w -> w instanceof SpriteIconButton).findFirst().orElseThrow();
        TestClient.click(radio.getX() + 10, radio.getY() + 10);
        assertTrue(mc.gui.screen() instanceof RadioInfoScreen);
        mc.renderFrame();
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(mc.gui.screen() instanceof TitleScreen);

        // Looked up again on the title screen now shown, rather than reusing the widget found
        // before About opened.
        radio = Screens.getWidgets(mc.gui.screen()).stream()
                .filter(w -> w instanceof SpriteIconButton).findFirst().orElseThrow();
        // Reopens About; its 220 px box spans y 70..290, so Done begins at 296 and the click at
        // 306 lands on it.
        TestClient.click(radio.getX() + 10, radio.getY() + 10);
        // Done is centred 6 px under the 220 px box.
        TestClient.click(320, 306);
        assertTrue(mc.gui.screen() instanceof TitleScreen);
        // Back in the world, so the next test on the shared client starts there.
        TestClient.enterWorld();
    }
}
