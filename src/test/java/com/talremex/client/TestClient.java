package com.talremex.client;

import com.talremex.client.hud.RadioHudOverlay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;

import standin.stations.StationServer;

/**
 * The stand-in client, started once for all tests from fabric.mod.json, as the start command
 * starts it; tests drive it with the keys, clicks and ticks a player's input would give.
 */
final class TestClient {
    /** The working folder the build runs the tests in (target/test-run). */
    static final Path GAME_DIR = Path.of(".");
    private static Minecraft mc;
    static StationServer stations;

    static synchronized Minecraft get() throws Exception {
        if (mc == null) {
            for (File f : GAME_DIR.toFile().listFiles()) deleteTree(f);
            stations = new StationServer(Path.of(System.getProperty("basedir"), "stubs", "stations"));
            stations.start(GAME_DIR.resolve("stations"), 443);
            Process discord = new ProcessBuilder(Path.of(System.getProperty("basedir"), "stubs", "bin", "discord-ipc").toString(), ".")
                    .directory(GAME_DIR.toFile()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(discord::destroy));
            while (!Files.exists(GAME_DIR.resolve("\\\\.\\pipe\\discord-ipc-0"), LinkOption.NOFOLLOW_LINKS)) Thread.sleep(50);
            mc = Main.boot(GAME_DIR);
        }
        return mc;
    }

    /** Client ticks, each after taking in the window's events. */
    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GLFW.glfwPollEvents();
            get().runTick();
        }
    }

    /** A key press as GLFW reports it, then the tick that reads it and the next, which runs what it queued. */
    static void press(int key) throws Exception {
        get().keyPress(key, 0, 0);
        ticks(2);
    }

    /** A left click at a point in GUI coordinates, as the window reports it. */
    static void click(double x, double y) throws Exception {
        int scale = get().getWindow().getGuiScale();
        get().mouseMove(x * scale, y * scale);
        get().mouseButton(0, true);
        get().mouseButton(0, false);
    }

    /**
     * A left click on the HUD in the world, made with the X server's own input (xdotool), since
     * the mod reads the mouse from GLFW there.
     */
    static void playerClick(double x, double y) throws Exception {
        pointer(x, y, "mousedown", "1");
        ticks(1);
        pointer(x, y, "mouseup", "1");
        ticks(1);
    }

    /** The X pointer moved to a point in GUI coordinates, then the given xdotool actions, taken in by the window. */
    static void pointer(double x, double y, String... then) throws Exception {
        int scale = get().getWindow().getGuiScale();
        String[] args = new String[5 + then.length];
        args[0] = "mousemove";
        args[1] = "--window";
        args[2] = window();
        args[3] = String.valueOf((int) (x * scale));
        args[4] = String.valueOf((int) (y * scale));
        System.arraycopy(then, 0, args, 5, then.length);
        xdotool(args);
        Thread.sleep(100);
        GLFW.glfwPollEvents();
    }

    private static String window() throws Exception {
        return xdotool("search", "--name", "Minecraft").trim().split("\\s+")[0];
    }

    private static String xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** The HUD's click zone {x, y, w, h, action} for an action, as drawn in a fresh frame. */
    @SuppressWarnings("unchecked")
    static int[] zone(int action) throws Exception {
        get().renderFrame();
        for (int[] z : (List<int[]>) field(RadioHudOverlay.class, null, "clickZones")) if (z[4] == action) return z;
        throw new AssertionError("no zone " + action + " drawn");
    }

    /** A click in the middle of a HUD zone while the settings panel (a screen) is open. */
    static void clickZone(int action) throws Exception {
        int[] z = zone(action);
        click(z[0] + z[2] / 2.0, z[1] + z[3] / 2.0);
        ticks(2);
    }

    /** What a stand-in has logged so far in logs/ of the game folder. */
    static String log(String name) {
        try {
            return Files.readString(GAME_DIR.resolve("logs").resolve(name));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The HUD's seek bar or a slider {x, y, w, h}, as drawn in a fresh frame. */
    static double[] hudBar(String name) throws Exception {
        get().renderFrame();
        return (double[]) field(RadioHudOverlay.class, null, name);
    }

    /** A private field of the mod's, for what it only shows on screen (toasts, quotes, zones). */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Frames drawn over about a second of real time, so the HUD's animations settle. */
    static BufferedImage settle() throws Exception {
        BufferedImage frame = null;
        for (int i = 0; i < 25; i++) {
            get().runTick();
            frame = get().renderFrame();
            Thread.sleep(40);
        }
        return frame;
    }

    /** Runs the client (ticks and frames) until the condition holds, for at most the given seconds. */
    static boolean await(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ticks(1);
            get().renderFrame();
            Thread.sleep(50);
        }
        return true;
    }

    /** In the world with no screen and the settings panel closed. */
    static void enterWorld() throws Exception {
        get().gui.setScreen(null);
        if (!get().isInWorld()) get().enterWorld();
        settings(false);
    }

    /** Opens or closes the settings panel with J, as a player would. */
    static void settings(boolean shown) throws Exception {
        if (RadioHudOverlay.isShowSettings() != shown) press(GLFW.GLFW_KEY_J);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
