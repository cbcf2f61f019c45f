/*
 * Checks the mod's keys in the world: H toggles the HUD, J opens the settings screen, and M mutes
 * and then restores the volume. The same keys typed into chat only go into the chat text and leave
 * the HUD and volume unchanged.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.hud.RadioHudOverlay;

import net.minecraft.client.gui.screens.ChatScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeysTest {

    @Test
    void hudSettingsAndMuteKeysActInTheWorldButNotInChat() throws Exception {
        var mc = TestClient.get();
        TestClient.enterWorld();

        // Starting visibility, so the toggles are checked against whatever the state was.
        boolean shown = RadioHudOverlay.isVisible();
        TestClient.press(GLFW.GLFW_KEY_H);
        assertEquals(!shown, RadioHudOverlay.isVisible());
        TestClient.press(GLFW.GLFW_KEY_H);
        assertEquals(shown, RadioHudOverlay.isVisible());

        TestClient.press(GLFW.GLFW_KEY_J);
        assertTrue(mc.gui.screen() instanceof RadioSettingsScreen);
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
        // Escape must also clear the overlay's settings flag, not just close the screen.
        assertTrue(!RadioHudOverlay.isShowSettings());

        // The volume before muting, which the second M must bring back.
        float volume = TalreMexConfig.volume;
        TestClient.press(GLFW.GLFW_KEY_M);
        assertEquals(0f, TalreMexConfig.volume);
        TestClient.press(GLFW.GLFW_KEY_M);
        assertEquals(volume, TalreMexConfig.volume);

        TestClient.press(GLFW.GLFW_KEY_T);
        assertTrue(mc.gui.screen() instanceof ChatScreen);
        for (int key : new int[]{GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_M}) {
            // Each key is sent both as a press and as a typed char; GLFW letter codes equal
            // upper-case ASCII, so toLowerCase gives 'h', 'j' and 'm'.
            mc.keyPress(key, 0, 0);
            mc.charTyped((char) Character.toLowerCase(key));
        }
        TestClient.ticks(1);
        // The chat box received all three letters, while the HUD and volume are as before.
        assertEquals("hjm", ((ChatScreen) mc.gui.screen()).getValue());
        assertEquals(shown, RadioHudOverlay.isVisible());
        assertEquals(volume, TalreMexConfig.volume);
        TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
    }
}
