// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, fired after each screen init, and the
// per-screen afterExtract event, fired after the screen has drawn.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>());
    }

    /** A screen's own listeners go with each new init, as in Fabric. */
    public static void reset(Screen screen) {
        AFTER_EXTRACT.remove(screen);
        ScreenKeyboardEvents.reset(screen);
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor ctx, int mouseX, int mouseY, float tickDelta);
    }
}
