/*
 * Checks start-up: the mod version, the three key bindings, the radio button's place on the title
 * screen, and the HUD element registered and drawn in the world.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.TalreMexRadioMod;

import java.awt.image.BufferedImage;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StartTest {

    @Test
    void loadsFromModJsonRegistersKeysAndDrawsHud() throws Exception {
        var mc = TestClient.get();
        assertEquals("1.0.0", TalreMexRadioMod.MOD_VERSION);
        List<String> keys = mc.options.keyMappings.stream().map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.talremex.toggle", "key.talremex.config", "key.talremex.mute")), keys.toString());

        // The title screen carries the radio button left of the small button.
        if (!(mc.gui.screen() instanceof TitleScreen)) {
            TestClient.enterWorld();
            TestClient.press(GLFW.GLFW_KEY_ESCAPE);
        }
        assertTrue(mc.gui.screen() instanceof TitleScreen);
        int w = mc.gui.screen().width;
        assertTrue(Screens.getWidgets(mc.gui.screen()).stream()
                .anyMatch(b -> b instanceof SpriteIconButton && b.getX() == w / 2 - 148));

        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("talremex", "radio_hud")));
        TestClient.enterWorld();
        BufferedImage frame = TestClient.settle();
        // The panel sits in the top-right corner; the plain sky shows elsewhere.
        int sky = frame.getRGB(20, 20);
        // Frames are twice the GUI size, so (1020, 60) is the GUI point (510, 30), 130 from the
        // right edge of a 640-wide GUI; it must differ from the sky colour at (20, 20).
        assertNotEquals(sky, frame.getRGB(1280 - 2 * 130, 2 * 30), "no HUD panel drawn");
    }
}
