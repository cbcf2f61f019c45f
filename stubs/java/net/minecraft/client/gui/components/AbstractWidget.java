// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen that takes clicks and draws itself.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here, and there is no visibility check; the game's widget plays its
        // button sound on a click and ignores hidden widgets.
        onClick(event);
        return true;
    }

    public void onClick(MouseButtonEvent event) {}

    public boolean keyPressed(KeyEvent event) { return false; }

    public boolean charTyped(char c) { return false; }

    public abstract void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick);
}
