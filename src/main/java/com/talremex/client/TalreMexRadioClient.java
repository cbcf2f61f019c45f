/*
 * Client entry point: start-up loads the config, listen stats and favorites from the config
 * directory, then applies the language and volume. It optionally starts the stream and Discord
 * presence, registers the HUD element and four key mappings, and starts the metadata service for
 * the configured station. Per-screen hooks draw the HUD over every screen and catch key presses
 * before the screen sees them. One end-of-tick handler reads keys when no screen is open, ticks
 * the services, and polls mouse and scroll. Mute, scroll wheel and Minecraft's own radio sound
 * slider all write TalreMexConfig.volume, and syncRadioVolume reconciles them each tick.
 */
package com.talremex.client;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.DiscordRPCService;
import com.talremex.client.service.Favorites;
import com.talremex.client.service.ListenMoeDataService;
import com.talremex.client.service.ListenStats;
import com.talremex.client.service.RadioDataService;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.RainwaveDataService;
import com.talremex.client.service.SkinLoader;
import com.talremex.client.service.SpotifyLocalService;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

public class TalreMexRadioClient implements ClientModInitializer {

    /**
     * Left-button state from the previous poll, used to find press and release edges. It is reset
     * to false whenever polling is skipped, so the next poll treats a button that is still held as
     * a new press.
     */
    private static boolean prevMouseDown = false;

    /**
     * Negative (-1) means not muted; any value of 0 or more is the volume to restore on unmute, so
     * muting at volume 0 still counts as muted.
     */
    private static float preMuteVolume = -1;

    private static final float SCROLL_STEP = 0.05f;  // 5% per notch
    /**
     * Written by the GLFW scroll callback and read by the tick. It holds only the last nonzero
     * offset, not a sum, and only its sign is used, so several notches within one tick move the
     * volume by a single SCROLL_STEP.
     */
    private static volatile double pendingScroll = 0;
    /**
     * Set only after a successful install, so a zero window handle makes the install retry on the
     * next tick.
     */
    private static boolean scrollCallbackInstalled = false;

    private static volatile float volOverlayAlpha = 0.0f;
    /**
     * A value of 0 means no volume overlay is showing; otherwise it is the millisecond time of the
     * last scroll-wheel volume change.
     */
    private static volatile long volOverlayTime = 0;

    @Override

    public void onInitializeClient() {
        // The config must load before the language, volume, autoStart and station values below are
        // read from it.
        TalreMexConfig.init(FabricLoader.getInstance().getConfigDir().toFile());
        ListenStats.init(FabricLoader.getInstance().getConfigDir().toFile());
        Favorites.init(FabricLoader.getInstance().getConfigDir().toFile());
        // apply language from config
        I18n.setLang("ru".equals(TalreMexConfig.language) ? I18n.Lang.RU : I18n.Lang.EN);
        RadioStreamService.getInstance().setVolume(TalreMexConfig.volume);
        if (TalreMexConfig.autoStart) {
            RadioStreamService.getInstance().start();
            DiscordRPCService.getInstance().start();
        }

        RadioHudOverlay.init();
        // HUD overlay element
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("talremex", "radio_hud"),
                (ctx, dt) -> RadioHudOverlay.renderOnScreen(ctx, ctx.guiWidth(), ctx.guiHeight()));

        // The history key is handled only in the no-screen tick path; the per-screen key handler
        // ignores it.
        KeyMappingHelper.registerKeyMapping(RadioHudOverlay.getToggleKey());
        KeyMappingHelper.registerKeyMapping(RadioHudOverlay.getConfigKey());
        KeyMappingHelper.registerKeyMapping(RadioHudOverlay.getMuteKey());
        KeyMappingHelper.registerKeyMapping(RadioHudOverlay.getHistoryKey());

        // Start the track metadata service of the selected station
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.GENSOKYO) {
            RadioDataService.getInstance().start();
        } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
            ListenMoeDataService.getInstance().start();
        } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
            SpotifyLocalService.getInstance().start();
        } else {
            RainwaveDataService.getInstance().start();
        }

        // Register render and key handlers per screen when initialized
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {

            // Draw the HUD over every screen
            ScreenEvents.afterExtract(screen).register((scr, ctx, mx, my, pt) ->
                    RadioHudOverlay.renderOnScreen(ctx, scr.width, scr.height));

            // Runs before the open screen handles the key, and returns at once on text-input
            // screens so typing never toggles the HUD or mutes.
            ScreenKeyboardEvents.beforeKeyPress(screen).register((scr, keyEvent) -> {
                if (isTextInputScreen(scr)) return;
                // The toggle key is ignored on the settings screen, so it cannot hide the HUD out
                // from under that screen.
                if (RadioHudOverlay.getToggleKey().matches(keyEvent)
                        && !(scr instanceof RadioSettingsScreen)) {
                    RadioHudOverlay.toggle();
                }
                // Makes the HUD visible first, because syncSettingsScreen opens the settings
                // screen only while the HUD is visible and settings are shown.
                if (RadioHudOverlay.getConfigKey().matches(keyEvent)) {
                    if (!RadioHudOverlay.isVisible()) RadioHudOverlay.toggle();
                    RadioHudOverlay.toggleSettings();
                }
                if (RadioHudOverlay.getMuteKey().matches(keyEvent)) {
                    toggleMute();
                }

            });

            // Title screen only: adds a 20-pixel icon button that opens RadioInfoScreen with the
            // title screen as its parent.
            if (screen instanceof TitleScreen) {
                // Open info screen on click
                SpriteIconButton radioBtn = SpriteIconButton.builder(Component.literal("TalreMex Radio"),
                        btn -> client.gui.setScreen(new RadioInfoScreen(screen)), true)
                        .width(20)
                        .sprite(new WidgetSprites(
                                Identifier.fromNamespaceAndPath("talremex", "widget/radio_enabled"),
                                Identifier.fromNamespaceAndPath("talremex", "widget/radio_disabled"),
                                Identifier.fromNamespaceAndPath("talremex", "widget/radio_enabled_focused")
                        ), 15, 15)
                        .build();
                // Find the Y of the button row the radio button is placed in
                int langY = screen.height / 4 + 132;
                // Looks for a widget at x = centre - 124 or centre + 104 and reuses its row. For
                // example, with width 428 the centre is 214, so x must be 90 or 318, and the radio
                // button goes at x 66. If nothing matches, it uses height/4 + 132.
                for (AbstractWidget w : Screens.getWidgets(screen)) {
                    if (w.getX() == screen.width / 2 - 124
                            || w.getX() == screen.width / 2 + 104) {
                        langY = w.getY();
                        break;
                    }
                }
                radioBtn.setPosition(screen.width / 2 - 148, langY);
                Screens.getWidgets(screen).add(radioBtn);
            }
        });

        // Keys drained here with consumeClick: all four when no screen is open, otherwise only
        // mute, and none on text-input screens.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // If no screen open, use tick-based key processing
            if (client.gui.screen() == null) {
                while (RadioHudOverlay.getToggleKey().consumeClick()) {
                    RadioHudOverlay.toggle();
                }
                while (RadioHudOverlay.getConfigKey().consumeClick()) {
                    if (!RadioHudOverlay.isVisible()) RadioHudOverlay.toggle();
                    RadioHudOverlay.toggleSettings();
                }
                while (RadioHudOverlay.getMuteKey().consumeClick()) {
                    toggleMute();
                }

                while (RadioHudOverlay.getHistoryKey().consumeClick()) {
                    // Deferred with client.execute. A failing sound is logged at debug level and
                    // the history screen still opens, with a null parent.
                    client.execute(() -> {
                        // play sound via client thread
                        try { client.getSoundManager().play(
                                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                                        net.minecraft.sounds.SoundEvents.CHEST_OPEN, 1.0F, 0.4F));
                        } catch (Exception e) {
                            TalreMexRadioMod.LOGGER.debug("[histKey] {}", e.getMessage());
                        }
                        client.gui.setScreen(new SongHistoryScreen(null));
                    });
                }
            } else if (isOurScreen(client.gui.screen())) {
                // Our screens: consume the mute key via tick
                while (RadioHudOverlay.getMuteKey().consumeClick()) {
                    toggleMute();
                }
            } else if (!isTextInputScreen(client.gui.screen())) {
                // Other screens without text input: consume the mute key via tick too
                while (RadioHudOverlay.getMuteKey().consumeClick()) {
                    toggleMute();
                }
            }
            // RadioDataService ticks every tick whatever the station; the other metadata services
            // tick only while their station is selected.
            RadioDataService.getInstance().tick();
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
                ListenMoeDataService.getInstance().tick();
            }
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.RAINWAVE) {
                RainwaveDataService.getInstance().tick();
            }
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                SpotifyLocalService.getInstance().tick();
            }
            AlbumArtManager.getInstance().tick();
            ListenStats.tick();
            SkinLoader.tick();
            // syncRadioVolume runs before pollScrollWheel. A scroll change is pushed to the
            // Minecraft option at once, so the next tick sees both values match and does not
            // revert it.
            syncRadioVolume();
            // Called every tick, but it returns at once after the first successful install.
            installScrollCallback(client);
            syncSettingsScreen(client);
            pollMenuMouse(client);
            pollScrollWheel(client);
            tickOverlay(client);
            DiscordRPCService.getInstance().tick();
            // Runs last, after every step in this tick that may mark the config dirty.
            TalreMexConfig.tickSave();
        });

        TalreMexRadioMod.LOGGER.info("TalreMex Radio Client initialized!");
    }

    /**
     * Keeps the settings screen matched to the HUD's settings flag.
     */
    private static void syncSettingsScreen(Minecraft mc) {
        boolean want = RadioHudOverlay.isVisible()
                && RadioHudOverlay.isShowSettings();
        boolean isRadio = mc.gui.screen() instanceof RadioSettingsScreen;

        // Opens the settings screen only when no screen is open, so it never replaces another
        // screen; if one is open, it waits for a later tick.
        if (want && !isRadio && mc.gui.screen() == null) {
            mc.gui.setScreen(new RadioSettingsScreen());
        }
        // Closes only a RadioSettingsScreen, leaving any other screen alone.
        if (!want && isRadio) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * Polls the mouse for HUD clicks and drags. Works when no screen or one of
     * our screens is open, and over other screens while Spotify is running.
     */
    private static void pollMenuMouse(Minecraft mc) {
        // A hidden HUD ends any drag or press in progress.
        if (!RadioHudOverlay.isVisible()) {
            prevMouseDown = false;
            RadioHudOverlay.handleRelease();
            return;
        }
        // settings screen handles its own input; text fields block clicks
        if (RadioHudOverlay.isShowSettings()) {
            // No handleRelease here, because that screen receives the mouse events itself.
            if (mc.gui.screen() instanceof RadioSettingsScreen) {
                prevMouseDown = false;
                return;
            }
            if (mc.gui.screen() != null && isTextInputScreen(mc.gui.screen())) {
                prevMouseDown = false;
                RadioHudOverlay.handleRelease();
                return;
            }
        } else if (mc.gui.screen() != null && !isOurScreen(mc.gui.screen())) {
            // Over another screen, clicks reach the HUD only while Spotify is selected and
            // running, and only when they land on the HUD; drags are not polled in this branch.
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY &&
                SpotifyLocalService.getInstance().isRunning()) {
                // on other screens: poll for clicks on the HUD only
                long win = mc.getWindow().handle();
                boolean leftDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
                if (leftDown && !prevMouseDown) {
                    double[] xp = new double[1], yp = new double[1];
                    GLFW.glfwGetCursorPos(win, xp, yp);
                    double[] s = scale(mc);
                    // Turns window pixels into GUI coordinates. With a window 1920 wide and a
                    // GUI-scaled width of 480, s[0] is 0.25, so cursor x 800 becomes 200.
                    double cmx = xp[0] * s[0], cmy = yp[0] * s[1];
                    if (RadioHudOverlay.isOverHud(cmx, cmy)) RadioHudOverlay.handleClick(cmx, cmy);
                }
                if (!leftDown && prevMouseDown) RadioHudOverlay.handleRelease();
                prevMouseDown = leftDown;
                return;
            }
            prevMouseDown = false;
            RadioHudOverlay.handleRelease();
            return;
        }

        long win = mc.getWindow().handle();
        boolean leftDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

        // On the press edge only handleClick runs; handleDrag starts on the following ticks while
        // the button stays down and the HUD reports a drag.
        if (leftDown && !prevMouseDown) {
            double[] xp = new double[1], yp = new double[1];
            GLFW.glfwGetCursorPos(win, xp, yp);
            double[] s = scale(mc);
            RadioHudOverlay.handleClick(xp[0] * s[0], yp[0] * s[1]);
        } else if (leftDown && RadioHudOverlay.isDragging()) {
            // Poll-based drag
            double[] xp = new double[1], yp = new double[1];
            GLFW.glfwGetCursorPos(win, xp, yp);
            double[] s = scale(mc);
            RadioHudOverlay.handleDrag(xp[0] * s[0], yp[0] * s[1]);
        }
        // The release edge ends a click or drag started in any earlier poll.
        if (!leftDown && prevMouseDown) RadioHudOverlay.handleRelease();

        prevMouseDown = leftDown;
    }

    /** Feed RadioStreamService visualizer with Minecraft's real tick delta while a screen is open. */
    private static void tickOverlay(Minecraft mc) {
        // Skipped when no screen is open and on the settings screen.
        if (mc.gui.screen() == null || mc.gui.screen() instanceof RadioSettingsScreen) return;
        try {
            float td = mc.getDeltaTracker().getRealtimeDeltaTicks();
            // Converts ticks to seconds at 20 ticks per second, so 2 real ticks pass 0.1 s.
            if (td > 0) RadioStreamService.getInstance().tickVisualizer(td / 20.0f);
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[tickOverlay] {}", e.getMessage());
        }
    }

    // GLFW scroll callback — hooks into window, payloads queued for tick
    private static void installScrollCallback(Minecraft mc) {
        if (scrollCallbackInstalled) return;
        try {
            long win = mc.getWindow().handle();
            if (win == 0) return;
            // Always hook scroll — callback runs regardless of mc.gui.screen()
            var oldCb = GLFW.glfwSetScrollCallback(win,
                    (window, xOffset, yOffset) -> {
                        // Stores the offset only; the volume change happens later on the tick
                        // thread in pollScrollWheel.
                        if (yOffset != 0) { pendingScroll = yOffset; }
                    });
            if (oldCb != null) {
                GLFW.glfwSetScrollCallback(win, (window, xOffset, yOffset) -> {
                    oldCb.invoke(window, xOffset, yOffset);
                    if (yOffset != 0) pendingScroll = yOffset;
                });
            }
            scrollCallbackInstalled = true;
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[scrollCallback] {}", e.getMessage());
        }
    }

    private static void toggleMute() {
        // Toggles between muted and unmuted. For example, volume 0.6 mutes to 0 with 0.6 saved,
        // and the next toggle restores 0.6 and sets the marker back to -1.
        if (preMuteVolume >= 0) {
            TalreMexConfig.volume = preMuteVolume;
            preMuteVolume = -1;
        } else {
            preMuteVolume = TalreMexConfig.volume;
            TalreMexConfig.volume = 0;
        }
        RadioStreamService.getInstance().setVolume(TalreMexConfig.volume);
        // Saves at once and pushes the value to the Minecraft option; otherwise syncRadioVolume
        // would see the old option value and put it back.
        TalreMexConfig.save();
        syncMcVolume();
    }

    private static void syncMcVolume() {
        try {
            // The test runs on Object, so it is not limited by the declared type of RADIO; if
            // RADIO is not a SoundSource, nothing is synced.
            if ((Object) TalreMexRadioMod.RADIO instanceof SoundSource src)
                Minecraft.getInstance().options.getSoundSourceOptionInstance(src).set((double) TalreMexConfig.volume);
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[syncMcVolume] {}", e.getMessage());
        }
    }

    // Apply scroll payloads from callback to volume (called from tick)
    private static void pollScrollWheel(Minecraft mc) {
        // The stored scroll counts only while the HUD is visible, no foreign screen is open and
        // the cursor is over the HUD; in every other case it is dropped.
        if (pendingScroll == 0) return;
        // Consume scroll BEFORE any early return to prevent stale queue
        if (!RadioHudOverlay.isVisible()) { pendingScroll = 0; return; }
        if (mc.gui.screen() != null && !(mc.gui.screen() instanceof RadioSettingsScreen)) {
            pendingScroll = 0; return;
        }

        long win = mc.getWindow().handle();
        double[] xp = new double[1], yp = new double[1];
        GLFW.glfwGetCursorPos(win, xp, yp);
        double[] s = scale(mc);
        double mx = xp[0] * s[0];
        double my = yp[0] * s[1];
        if (!RadioHudOverlay.isOverHud(mx, my)) { pendingScroll = 0; return; }

        if (RadioHudOverlay.isShowSettings()) {
            // Scroll = screen scroll on RadioSettingsScreen
            int scrollAmt = (pendingScroll > 0) ? -14 : 14;
            pendingScroll = 0;
            RadioHudOverlay.scrollSettings(scrollAmt);
        } else {
            // Scroll = volume
            float delta = (pendingScroll > 0) ? SCROLL_STEP : -SCROLL_STEP;
            pendingScroll = 0;
            // Scrolling while muted unmutes, starting from the saved volume: with 0.6 saved, one
            // notch down gives 0.55. The result is clamped to the range 0 to 1.
            if (preMuteVolume >= 0) {
                TalreMexConfig.volume = Math.max(0, Math.min(1, preMuteVolume + delta));
                preMuteVolume = -1;
            } else {
                TalreMexConfig.volume = Math.max(0, Math.min(1, TalreMexConfig.volume + delta));
            }
            RadioStreamService.getInstance().setVolume(TalreMexConfig.volume);
            // As in toggleMute: without it, syncRadioVolume would put the old option value back.
            syncMcVolume();
            // Marked dirty rather than saved, so rapid scrolling is written later by tickSave
            // instead of once per notch.
            TalreMexConfig.markDirty();
            // Starts the fade read by getVolOverlayAlpha.
            volOverlayAlpha = 1.0f;
            volOverlayTime = System.currentTimeMillis();
        }
    }

    // mouse coords -> gui scale
    private static double[] scale(Minecraft mc) {
        com.mojang.blaze3d.platform.Window window = mc.getWindow();
        // Ratio of the GUI-scaled size to the window size, applied to raw GLFW cursor positions.
        double sx = (double) window.getGuiScaledWidth() / window.getScreenWidth();
        double sy = (double) window.getGuiScaledHeight() / window.getScreenHeight();
        return new double[]{sx, sy};
    }

    // consume scroll payload from callback
    public static double consumePendingScroll() {
        // Shares the field with pollScrollWheel; whichever reads it first gets the scroll, and the
        // other sees 0.
        double s = pendingScroll;
        pendingScroll = 0;
        return s;
    }

    public static float getVolOverlayAlpha() {
        // Fades linearly over 1.5 s: 0.75 s after a change the alpha is 0.5. Past 1.5 s, both
        // fields reset to 0.
        if (volOverlayTime <= 0) return 0.0f;
        float elapsed = ((System.currentTimeMillis() - volOverlayTime) / 1000f);
        if (elapsed > 1.5f) { volOverlayAlpha = 0; volOverlayTime = 0; return 0; }
        volOverlayAlpha = Math.max(0, 1.0f - elapsed / 1.5f);
        return volOverlayAlpha;
    }

    /** Returns true if current screen has a text input field focused — skip our handlers. */
    private static boolean isTextInputScreen(Screen screen) {
        // Chat, sign, book and anvil screens always count as text input; any other screen counts
        // only when a direct child EditBox is focused.
        return screen instanceof ChatScreen
                || screen instanceof AbstractSignEditScreen
                || screen instanceof BookEditScreen
                || screen instanceof AnvilScreen
                || hasFocusedTextField(screen);
    }

    private static boolean isOurScreen(Screen screen) {
        return screen instanceof RadioSettingsScreen
            || screen instanceof SongHistoryScreen
            || screen instanceof ListenStatsScreen
            || screen instanceof RadioInfoScreen;
    }

    private static boolean hasFocusedTextField(Screen screen) {
        try {
            // Only direct children are checked, not widgets nested inside containers; an exception
            // counts as no focused field.
            for (var child : screen.children()) {
                if (child instanceof EditBox eb && eb.isFocused()) return true;
            }
            return false;
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[hasFocusedTextField] {}", e.getMessage());
            return false;
        }
    }

    // sync volume with Minecraft options
    private static void syncRadioVolume() {
        try {
            // The Minecraft option wins whenever it differs from the config by more than 0.01. For
            // example, slider 0.30 and config 0.50 set the config to 0.30 and save it.
            if (!((Object) TalreMexRadioMod.RADIO instanceof SoundSource src)) return;
            // Skipped during a HUD drag, so the option value cannot overwrite the volume being
            // dragged.
            if (RadioHudOverlay.isDragging()) return;
            float mcVol = Minecraft.getInstance().options.getSoundSourceVolume(src);
            if (Math.abs(mcVol - TalreMexConfig.volume) > 0.01f) {
                TalreMexConfig.volume = mcVol;
                RadioStreamService.getInstance().setVolume(mcVol);
                TalreMexConfig.save();
            } else {
                // With no difference, the config volume is still pushed to the stream on every
                // tick.
                RadioStreamService.getInstance().setVolume(TalreMexConfig.volume);
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[syncRadioVolume] {}", e.getMessage());
        }
    }
}
