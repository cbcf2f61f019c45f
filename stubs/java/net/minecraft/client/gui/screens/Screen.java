// Stand-in for Minecraft's Screen: init with the GUI size, a live widget list, keys and mouse
// buttons handed to the widgets, Esc closing through onClose.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by the client whenever the screen is shown: widgets and the screen's listeners start anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        ScreenEvents.reset(this);
        init();
        // Only after-init listeners run here; Fabric's screen API also fires a before-init event
        // ahead of init().
        for (ScreenEvents.AfterInit l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(minecraft, this, width, height);
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() { return widgets; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Every widget gets the key in list order until one takes it, whereas Minecraft's screens
        // pass keys and typed characters to the focused widget and use Tab to move focus.
        for (AbstractWidget w : List.copyOf(widgets)) if (w.keyPressed(event)) return true;
        return false;
    }

    public boolean charTyped(char c) {
        for (AbstractWidget w : List.copyOf(widgets)) if (w.charTyped(c)) return true;
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean clickConsumed) {
        // The click goes to each widget in turn, and focus is not moved to the clicked widget as
        // it is in Minecraft.
        for (AbstractWidget w : List.copyOf(widgets)) if (w.mouseClicked(event)) return true;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    /** Draws the widgets; a screen draws its own backdrop before or after calling this. */
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(ctx, mouseX, mouseY, partialTick);
    }
}
