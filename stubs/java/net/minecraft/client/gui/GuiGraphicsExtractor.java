// Stand-in for Minecraft's GuiGraphicsExtractor: paints the GUI with Java2D, in GUI coordinates,
// into the frame image of the stand-in client.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final int guiWidth, guiHeight;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(Graphics2D g, int guiWidth, int guiHeight) {
        this.g = g;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return;
        font.draw(g, text, x, y, color, shadow);
    }

    public void blit(String pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, id, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a texture sized textureWidth × textureHeight. */
    public void blit(String pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage img = id == null ? null : Minecraft.getInstance().getTextureManager().getImage(id);
        if (img == null) return;
        double sx = (double) img.getWidth() / textureWidth, sy = (double) img.getHeight() / textureHeight;
        g.drawImage(img, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + regionWidth) * sx), (int) ((v + regionHeight) * sy), null);
    }

    /** Draws a GUI sprite, found at assets/<namespace>/textures/gui/sprites/<path>.png. */
    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        Identifier tex = Identifier.fromNamespaceAndPath(sprite.namespace(), "textures/gui/sprites/" + sprite.path() + ".png");
        BufferedImage img = Minecraft.getInstance().getTextureManager().getImage(tex);
        // The whole image is stretched to the box; the game's GUI sprites can instead nine-slice
        // or tile, as their metadata says.
        g.drawImage(img, x, y, width, height, null);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        // On an empty stack this silently clears the clip, where the game throws an
        // IllegalStateException for scissor stack underflow.
        scissors.poll();
        g.setClip(scissors.peek());
    }
}
