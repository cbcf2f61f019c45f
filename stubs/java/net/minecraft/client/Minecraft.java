// Stand-in for the Minecraft client: the window, the options, 20 ticks a second (queued tasks,
// then END_CLIENT_TICK), input routed as the game routes it, and frames painted with Java2D at GUI
// scale 2. There is no world to play in: "the world" is a plain backdrop with the HUD drawn on it.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler;
    private final Path gameDir;
    private final Window window;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
    private final BufferedImage frame;
    private boolean inWorld;
    private boolean openChat;
    private double mouseX, mouseY;
    private int heldButton = -1;

    public Minecraft(Path gameDir) {
        instance = this;
        this.gameDir = gameDir;
        options = new Options(gameDir);
        window = new Window(1280, 720, 2, "Minecraft* 26.1");
        keyboardHandler = new KeyboardHandler(window.handle());
        frame = new BufferedImage(window.getScreenWidth(), window.getScreenHeight(), BufferedImage.TYPE_INT_RGB);
        long h = window.handle();
        GLFW.glfwSetKeyCallback(h, (w, key, scancode, action, mods) -> {
            // Releases stop here; the game also passes them on, to the open screen's keyReleased
            // and to the key mappings.
            if (action != GLFW.GLFW_RELEASE) keyPress(key, scancode, mods);
        });
        GLFW.glfwSetCharCallback(h, (w, codepoint) -> charTyped((char) codepoint));
        GLFW.glfwSetCursorPosCallback(h, (w, x, y) -> mouseMove(x, y));
        // No scroll callback is set, so screens never get mouseScrolled, which the game sends for
        // the mouse wheel.
        GLFW.glfwSetMouseButtonCallback(h, (w, button, action, mods) -> mouseButton(button, action == GLFW.GLFW_PRESS));
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public GameProfile getGameProfile() { return profile; }
    public boolean isInWorld() { return inWorld; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Queued for the client thread, which runs it at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void enterWorld() {
        inWorld = true;
        gui.setScreen(null);
    }

    public void run() {
        long h = window.handle();
        long nextTick = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(h)) {
            long now = System.nanoTime();
            // After a long stall the client skips ahead rather than running a burst of ticks.
            if (now - nextTick > 1_000_000_000L) nextTick = now;
            while (now >= nextTick) {
                runTick();
                nextTick += 50_000_000L;
            }
            renderFrame();
            // Input is taken after the frame, as the game does, so a frame without a tick still
            // sees what arrived since the last one.
            GLFW.glfwPollEvents();
            try { Thread.sleep(30); } catch (InterruptedException e) { break; }
        }
        GLFW.glfwDestroyWindow(h);
        GLFW.glfwTerminate();
    }

    public void runTick() {
        if (openChat) {
            openChat = false;
            gui.setScreen(new ChatScreen());
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }

    public BufferedImage renderFrame() {
        deltaTracker.advance();
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.scale(window.getGuiScale(), window.getGuiScale());
        int w = window.getGuiScaledWidth(), hgt = window.getGuiScaledHeight();
        GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(g, w, hgt);
        int mx = (int) (mouseX / window.getGuiScale()), my = (int) (mouseY / window.getGuiScale());
        if (inWorld) {
            ctx.fill(0, 0, w, hgt * 2 / 3, 0xFF78A7FF);
            ctx.fill(0, hgt * 2 / 3, w, hgt, 0xFF5D8C3A);
            for (HudElementRegistry.HudElement e : HudElementRegistry.elements().values()) e.extractRenderState(ctx, deltaTracker);
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractRenderState(ctx, mx, my, deltaTracker.getRealtimeDeltaTicks());
            for (ScreenEvents.AfterExtract l : ScreenEvents.afterExtract(screen).listeners()) {
                l.afterExtract(screen, ctx, mx, my, deltaTracker.getRealtimeDeltaTicks());
            }
        }
        g.dispose();
        return frame;
    }

    public void keyPress(int key, int scancode, int mods) {
        if (key == GLFW.GLFW_KEY_F2) {
            screenshot();
            return;
        }
        KeyEvent event = new KeyEvent(key, scancode, mods);
        Screen screen = gui.screen();
        if (screen != null) {
            for (ScreenKeyboardEvents.BeforeKeyPress l : ScreenKeyboardEvents.beforeKeyPress(screen).listeners()) {
                l.beforeKeyPress(screen, event);
            }
            screen.keyPressed(event);
        } else if (key == GLFW.GLFW_KEY_ESCAPE) {
            inWorld = false;
            gui.setScreen(new TitleScreen());
        } else if (key == GLFW.GLFW_KEY_T) {
            // Opened on the next tick, so the T itself is not typed into the chat.
            openChat = true;
        } else {
            for (KeyMapping m : options.keyMappings) if (m.matches(event)) m.click();
        }
    }

    public void charTyped(char c) {
        if (gui.screen() != null) gui.screen().charTyped(c);
    }

    /** Cursor position in window pixels. */
    public void mouseMove(double x, double y) {
        double dx = (x - mouseX) / window.getGuiScale(), dy = (y - mouseY) / window.getGuiScale();
        mouseX = x;
        mouseY = y;
        if (heldButton >= 0 && gui.screen() != null) gui.screen().mouseDragged(mouseEvent(heldButton), dx, dy);
    }

    public void mouseButton(int button, boolean pressed) {
        heldButton = pressed ? button : -1;
        Screen screen = gui.screen();
        if (screen == null) return;
        // The double-click flag is always false here; the game sets it when the same button is
        // pressed again soon after.
        if (pressed) screen.mouseClicked(mouseEvent(button), false);
        else screen.mouseReleased(mouseEvent(button));
    }

    private MouseButtonEvent mouseEvent(int button) {
        return new MouseButtonEvent(mouseX / window.getGuiScale(), mouseY / window.getGuiScale(), button);
    }

    /** Writes the last frame to screenshots/ in the game folder, named as the game names them. */
    public File screenshot() {
        try {
            Path dir = Files.createDirectories(gameDir.resolve("screenshots"));
            String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
            File out = dir.resolve(name + ".png").toFile();
            for (int i = 1; out.exists(); i++) out = dir.resolve(name + "_" + i + ".png").toFile();
            ImageIO.write(frame, "png", out);
            LoggerFactory.getLogger("Minecraft").info("Saved screenshot as {}", out.getName());
            return out;
        } catch (Exception e) {
            LoggerFactory.getLogger("Minecraft").warn("Couldn't save screenshot: {}", e.getMessage());
            return null;
        }
    }
}
