/*
 * Checks the song-history chest screen: key K opens it with the chest-open sound and Escape closes
 * it. On its Favorites tab, Clear empties the in-memory list and the file it is loaded from.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.service.Favorites;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.sounds.SoundEvents;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ChestTest {

    @Test
    void historyKeyOpensTheChestWithAChestSound() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        TestClient.press(GLFW.GLFW_KEY_K);
        assertTrue(mc.gui.screen() instanceof SongHistoryScreen);
        // The screen must have played the chest-open sound, not merely opened.
        assertEquals(SoundEvents.CHEST_OPEN, mc.getSoundManager().lastPlayed().sound());
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
    }

    @Test
    void clearOnTheFavoritesTabEmptiesThemAndTheirFile() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();
        // Two entries, so there is something for Clear to empty.
        Favorites.addDirect("Song A", "Artist", "Album", "Circle", "");
        Favorites.addDirect("Song B", "Artist", "Album", "Circle", "");
        TestClient.press(GLFW.GLFW_KEY_K);
        // The panel is 360×268, centred in the 640×360 GUI: the Favorites tab is at x 330..500,
        // y 68..84, and Clear at x 150..200, y 266..278.
        mc.renderFrame();
        // Inside the Favorites tab's bounds, 330..500 by 68..84.
        TestClient.click(400, 75);
        mc.renderFrame();
        // Inside the Clear button's bounds, 150..200 by 266..278.
        TestClient.click(170, 270);
        assertTrue(Favorites.getList().isEmpty());
        // Reloading from the config directory shows that the stored file was emptied as well, not
        // just the list in memory.
        Favorites.init(FabricLoader.getInstance().getConfigDir().toFile());
        assertTrue(Favorites.getList().isEmpty());
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
    }
}
