// Stand-in for Minecraft's Font: a real font drawn with Java2D, measured in GUI pixels. Formatting
// codes (§ and the character after it) are dropped.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontRenderContext frc = new FontRenderContext(null, true, true);

    public int width(String text) {
        return (int) Math.ceil(awt.getStringBounds(strip(text), frc).getWidth());
    }

    public void draw(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        String s = strip(text);
        g.setFont(awt);
        if (shadow) {
            int dim = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            g.setColor(new Color(dim, true));
            g.drawString(s, x + 1f, y + 8f);
        }
        g.setColor(new Color(color, true));
        g.drawString(s, (float) x, y + 7f);
    }

    private static String strip(String text) { return text == null ? "" : text.replaceAll("§.?", ""); }
}
