// Stand-in for Fabric API's ScreenKeyboardEvents: the per-screen beforeKeyPress event, fired before
// the screen's own keyPressed.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class ScreenKeyboardEvents {
    private static final Map<Screen, Event<BeforeKeyPress>> BEFORE_KEY_PRESS = new WeakHashMap<>();

    public static Event<BeforeKeyPress> beforeKeyPress(Screen screen) {
        return BEFORE_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>());
    }

    static void reset(Screen screen) { BEFORE_KEY_PRESS.remove(screen); }

    public interface BeforeKeyPress {
        void beforeKeyPress(Screen screen, KeyEvent event);
    }
}
