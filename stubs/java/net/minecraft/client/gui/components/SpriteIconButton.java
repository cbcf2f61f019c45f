// Stand-in for Minecraft's SpriteIconButton: a button showing a sprite, centred, instead of its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SpriteIconButton extends Button {
    private final WidgetSprites sprites;
    private final int spriteWidth, spriteHeight;

    SpriteIconButton(int width, int height, Component message, OnPress onPress, WidgetSprites sprites,
            int spriteWidth, int spriteHeight) {
        super(0, 0, width, height, message, onPress);
        this.sprites = sprites;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    /**
     * The iconOnly argument is ignored, so the sprite is always drawn centred in place of the
     * label, whereas Minecraft picks an icon-only or an icon-and-text button from it.
     */
    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    @Override
    protected void drawLabel(GuiGraphicsExtractor ctx) {
        ctx.blitSprite(sprites.get(active, isFocused()), x + (width - spriteWidth) / 2,
                y + (height - spriteHeight) / 2, spriteWidth, spriteHeight);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = 150, height = 20, spriteWidth, spriteHeight;
        private WidgetSprites sprites;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder sprite(WidgetSprites sprites, int spriteWidth, int spriteHeight) {
            this.sprites = sprites;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        public SpriteIconButton build() {
            return new SpriteIconButton(width, height, message, onPress, sprites, spriteWidth, spriteHeight);
        }
    }
}
