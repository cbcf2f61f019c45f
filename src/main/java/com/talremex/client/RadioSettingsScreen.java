/*
 * Hosts the HUD overlay's settings mode as a screen. Rendering and left-button press, drag and
 * release are forwarded to RadioHudOverlay's static handlers. Closing turns the overlay's settings
 * flag off if it is on, then clears the screen. The game is not paused.
 */
package com.talremex.client;

import com.talremex.client.hud.RadioHudOverlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class RadioSettingsScreen extends Screen {
    protected RadioSettingsScreen() {
        super(Component.empty());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // toggleSettings flips the flag, so it is called only while settings are shown; calling it
        // otherwise would turn them on.
        if (RadioHudOverlay.isShowSettings()) {
            RadioHudOverlay.toggleSettings();
        }
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        // The overlay alone paints the screen, and super is not called.
        RadioHudOverlay.renderOnScreen(ctx, this.width, this.height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean clickConsumed) {
        if (event.button() == 0) {
            RadioHudOverlay.handleClick(event.x(), event.y());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            RadioHudOverlay.handleRelease();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags are forwarded only while the overlay reports a drag in progress. Other buttons
        // fall through as unhandled.
        if (event.button() == 0 && RadioHudOverlay.isDragging()) {
            RadioHudOverlay.handleDrag(event.x(), event.y());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
