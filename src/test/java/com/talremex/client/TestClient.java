package com.talremex.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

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
            mc = Main.boot(GAME_DIR);
        }
        return mc;
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) get().runTick();
    }

    /** A key press as GLFW reports it, then one tick, as the game sees it. */
    static void press(int key) throws Exception {
        get().keyPress(key, 0, 0);
        ticks(1);
    }

    /** A left click at a point in GUI coordinates, as the window reports it. */
    static void click(double x, double y) throws Exception {
        int scale = get().getWindow().getGuiScale();
        get().mouseMove(x * scale, y * scale);
        get().mouseButton(0, true);
        get().mouseButton(0, false);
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

    /** Ticks the client until the condition holds, for at most the given seconds. */
    static boolean await(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ticks(1);
            Thread.sleep(50);
        }
        return true;
    }

    static void enterWorld() throws Exception {
        get().gui.setScreen(null);
        if (!get().isInWorld()) get().enterWorld();
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
