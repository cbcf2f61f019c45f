// Stand-in for Minecraft's TitleScreen: Singleplayer enters the world, Quit closes the window, and a
// small button sits where the vanilla language button does.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title")); }

    @Override
    protected void init() {
        int row = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.enterWorld())
                .bounds(width / 2 - 100, row, 200, 20).build());
        // Pressing it does nothing, where Minecraft's language button opens the language screen.
        addRenderableWidget(Button.builder(Component.literal("A"), b -> { })
                .bounds(width / 2 - 124, row + 84, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"),
                b -> GLFW.glfwSetWindowShouldClose(minecraft.getWindow().handle(), true))
                .bounds(width / 2 + 2, row + 84, 98, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        ctx.fill(0, 0, width, height, 0xFF1E2A3A);
        ctx.fill(0, height / 2, width, height, 0xFF2B3B2B);
        String name = "MINECRAFT";
        ctx.text(font, name, (width - font.width(name)) / 2, 30, 0xFFFFFFFF, true);
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);
    }
}
