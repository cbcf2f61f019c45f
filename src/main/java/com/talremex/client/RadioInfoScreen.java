/*
 * Shows a modal about panel over a dimmed screen, tinted with album-art colours, or fixed greys
 * when the radio stream is not playing. The panel holds a title, a divider, five word-wrapped
 * localized paragraphs, and an author line with a player-head icon. init places a Done button just
 * below the panel, and extractRenderState calls super last so the button draws on top. The game
 * keeps running while it is open.
 */
package com.talremex.client;

import com.talremex.client.service.AlbumArtManager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * About Screen.
 */
public class RadioInfoScreen extends Screen {

    private Screen parent;
    /**
     * Both init and extractRenderState derive the panel position from W and H, which keeps the
     * button aligned under the box.
     */
    private static final int W = 320, H = 220;

    public RadioInfoScreen(Screen parent) {
        super(Component.literal("TalreMex Radio"));
        this.parent = parent;
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() { if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent); }

    @Override
    protected void init() {
        super.init();
        // by is the panel's bottom edge plus a 6-px gap.
        int cx = (this.width - W) / 2, by = (this.height + H) / 2 + 6;
        this.addRenderableWidget(
            Button.builder(Component.literal(I18n.t("btn.done")), b -> this.onClose())
                .bounds(cx + W / 2 - 50, by, 100, 20).build());
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (input.key() == GLFW.GLFW_KEY_ESCAPE) { this.onClose(); return true; }
        return super.keyPressed(input);
    }

    private static int argb(int a, int r, int g, int b) {
        // Channels are not masked, so each must already be within 0..255 or it bleeds into its
        // neighbours. Computed values go through cl for that reason.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int cl(int v) { return Math.max(0, Math.min(255, v)); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        ctx.fill(0, 0, this.width, this.height, 0xB0000000);

        int cx = (this.width - W) / 2, cy = (this.height - H) / 2;

        // Sample dynamic album colors
        AlbumArtManager am = AlbumArtManager.getInstance();
        int dR = am.getDomR(), dG = am.getDomG(), dB = am.getDomB();
        int vR = am.getVibR(), vG = am.getVibG(), vB = am.getVibB();
        int dkR = am.getDkR(), dkG = am.getDkG(), dkB = am.getDkB();
        
        // Grayscale fallback if inactive
        if (!com.talremex.client.service.RadioStreamService.getInstance().isPlaying()) {
            dR = 80; dG = 80; dB = 85;
            vR = 130; vG = 130; vB = 135;
            dkR = 40; dkG = 40; dkB = 44;
        }

        int bg = argb(192, dkR, dkG, dkB);
        int edgeL = argb(208, cl(dR + 60), cl(dG + 60), cl(dB + 60)); 
        int edgeD = argb(208, cl(dkR - 10), cl(dkG - 10), cl(dkB - 10)); 
        int glow = argb(40, dR, dG, dB);
        
        // The glow layers are drawn before the box so the fill covers their centres, leaving a 2-4
        // px halo.
        ctx.fill(cx - 4, cy - 4, cx + W + 4, cy + H + 4, argb(24, cl(dR+20), cl(dG+20), cl(dB+20))); // External soft glow
        ctx.fill(cx - 2, cy - 2, cx + W + 2, cy + H + 2, glow);  // Thick glow line
        
        // External borders
        ctx.fill(cx, cy, cx + W, cy + 1, edgeL);
        ctx.fill(cx, cy, cx + 1, cy + H, edgeL);
        ctx.fill(cx, cy + H - 1, cx + W, cy + H, edgeD);
        ctx.fill(cx + W - 1, cy, cx + W, cy + H, edgeD);
        // Fill
        ctx.fill(cx + 1, cy + 1, cx + W - 1, cy + H - 1, bg);

        Font f = this.minecraft.font;
        int tx = cx + W / 2;

        // Title centered
        int ty = cy + 12;
        String title = "TalreMex Radio";
        int tw = f.width(title);
        // A dark copy offset by 1 px is drawn first, so the bright text lands on top as a drop
        // shadow.
        ctx.text(f, title, tx - tw / 2 + 1, ty + 1, argb(128, dkR, dkG, dkB), true);
        ctx.text(f, title, tx - tw / 2, ty, argb(255, cl(vR + 60), cl(vG + 60), cl(vB + 60)), true);
        ty += 16;

        // Divider
        ctx.fill(cx + 20, ty, cx + W - 20, ty + 1, argb(96, dR, dG, dB));
        ty += 6;

        int mx = cx + 14, maxW = W - 28;

        // Body text
        int shdCol = argb(160, dkR, dkG, dkB);
        int txtCol = argb(255, cl(dR + 30), cl(dG + 30), cl(dB + 30));
        int vibShd = argb(160, vR, vG, vB);
        int vibTxt = argb(255, cl(vR + 30), cl(vG + 30), cl(vB + 30));

        // Each call returns the y just below its last line, so paragraphs stack. The gaps of 3, 5
        // and 8 px separate them.
        ty = wrapShadowText(ctx, f, I18n.t("info.line1"), mx, ty, maxW, shdCol, txtCol);
        ty += 3;
        ty = wrapShadowText(ctx, f, I18n.t("info.line2"), mx, ty, maxW, shdCol, txtCol);
        ty += 3;
        ty = wrapShadowText(ctx, f, I18n.t("info.line3"), mx, ty, maxW, shdCol, txtCol);
        ty += 5;
        ty = wrapShadowText(ctx, f, I18n.t("info.line4"), mx, ty, maxW, vibShd, vibTxt);
        ty += 3;
        ty = wrapShadowText(ctx, f, I18n.t("info.line5"), mx, ty, maxW, shdCol, txtCol);
        ty += 8;

        // Author line
        String author = I18n.t("info.author");
        int headSz = 10;
        // The head goes left of the right-aligned author text: text width plus the 10-px head plus
        // a 3-px gap.
        int headX = cx + W - 14 - f.width(author) - headSz - 3;
        try {
            net.minecraft.resources.Identifier sid = com.talremex.client.service.SkinLoader.getSkin();
            // When no skin is loaded, the default skin is used. Any exception only skips the head,
            // and the author text still draws.
            if (sid == null) sid = net.minecraft.client.resources.DefaultPlayerSkin.getDefaultTexture();
            if (sid != null) {
                // Copies the 8x8 face region at (8, 8) of the 64x64 skin texture, scaled up to
                // 10x10.
                ctx.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, sid, headX, ty - 1, 8.0f, 8.0f, headSz, headSz, 8, 8, 64, 64);
            }
        } catch (Exception e) {}
        
        int aw = f.width(author);
        ctx.text(f, author, cx + W - 14 - aw + 1, ty + 1, argb(96, dkR, dkG, dkB), true);
        ctx.text(f, author, cx + W - 14 - aw, ty, argb(255, vR, vG, vB), true);

        super.extractRenderState(ctx, mouseX, mouseY, partialTick);
    }

    /**
     * Greedy word wrap on single spaces with 10-px lines, drawing a 1-px-offset shadow under each
     * line. It returns the y after the last line. Empty text draws nothing and returns y
     * unchanged. A single word wider than maxW still gets its own line and overflows.
     */
    private int wrapShadowText(GuiGraphicsExtractor ctx, Font f, String text, int x, int y,
            int maxW, int shadowColor, int color) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int cy = y;
        for (String word : words) {
            String test = line.length() == 0 ? word : line + " " + word;
            // The non-empty check stops an empty line being emitted when the first word alone is
            // too wide.
            if (f.width(test) > maxW && line.length() > 0) {
                ctx.text(f, line.toString(), x + 1, cy + 1, shadowColor, true);
                ctx.text(f, line.toString(), x, cy, color, true);
                cy += 10; line = new StringBuilder(word);
            } else { line = new StringBuilder(test); }
        }
        if (line.length() > 0) {
            ctx.text(f, line.toString(), x + 1, cy + 1, shadowColor, true);
            ctx.text(f, line.toString(), x, cy, color, true);
            cy += 10;
        }
        return cy;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
