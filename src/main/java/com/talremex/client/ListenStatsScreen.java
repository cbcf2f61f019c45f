/*
 * Draws a centred statistics panel in the album-art palette, with one row per station showing its
 * accumulated listen time from ListenStats. An animated equalizer sits beside the title. The
 * fields time and eqAnim persist across frames and are advanced only inside extractRenderState, so
 * the animation is driven by frame rate. Playback counts as active when the stream service plays,
 * or when the Spotify station is selected and Spotify reports playing. Escape or E returns to the
 * parent screen.
 */
package com.talremex.client;

import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.ListenStats;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.SpotifyLocalService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Listen Stats Screen.
 */
public class ListenStatsScreen extends Screen {

    /**
     * W is the panel width in pixels. PAD is the row inset on each side, and half of it is the
     * title's top margin.
     */
    private static final int W = 280, PAD = 14;
    private static final int BLOCK_PAD = 8;

    // Animation
    private static final int EQ_N = 5, EQ_BW = 2, EQ_GAP = 1, EQ_H = 10;
    /**
     * Seconds accumulated while this screen renders. It feeds every sine-based pulse below.
     */
    private float time = 0f;
    /**
     * Per-bar height fractions, roughly 0 to 1. They are kept between frames so each bar eases
     * toward its target instead of jumping.
     */
    private final float[] eqAnim = new float[EQ_N];
    private Screen parent;

    public static ListenStatsScreen create(Screen parent) {
        return new ListenStatsScreen(parent);
    }

    protected ListenStatsScreen(Screen parent) {
        super(Component.literal("TalreMex Stats"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape or E closes the screen.
        if (input.key() == GLFW.GLFW_KEY_ESCAPE || input.key() == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    private static int argb(int a, int r, int g, int b) {
        // Red, green and blue are masked to 8 bits, but alpha is shifted as given. Example:
        // argb(255, 16, 32, 48) gives 0xFF102030.
        return (a << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Clamps a channel to 0..255 so palette offsets like dR - 15 cannot go negative or spill into
     * the next channel. Example: cl(-5) is 0 and cl(300) is 255.
     */
    private static int cl(int v) { return Math.max(0, Math.min(255, v)); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);

        // Clock advance per frame in seconds: the real time since the last frame, in ticks of
        // 1/20 s. At 60 fps a frame adds about 0.017.
        float dt = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks() / 20f;
        time += dt;

        Font f = Minecraft.getInstance().font;
        // Parallel arrays read by the same index. Keep the lengths and order equal, since keys are
        // matched against TalreMexConfig.station.name().
        String[] keys     = { "GENSOKYO", "LISTEN_MOE", "RAINWAVE", "SPOTIFY" };
        String[] labels   = { "Gensokyo Radio", "Listen.moe", "Rainwave", "Spotify" };
        String[] descKeys = { "stats.gensokyo.desc", "stats.listenmoe.desc", "stats.rainwave.desc", "stats.spotify.desc" };
        String[] icons    = { "\u266A", "\u266B", "\u266C", "\u2669" };

        // Album-art vibrant palette
        AlbumArtManager am = AlbumArtManager.getInstance();
        int vR = am.getVibR(), vG = am.getVibG(), vB = am.getVibB();
        int mR = am.getMidR(), mG = am.getMidG(), mB = am.getMidB();
        int dR = am.getDkR(), dG = am.getDkG(), dB = am.getDkB();

        // Compact box palette: ARGB helpers
        int boxBg        = argb(240, cl(dR - 15), cl(dG - 15), cl(dB - 10));
        int boxEdgeLight = argb(255, vR, vG, vB);
        int boxEdgeDark  = argb(255, cl(mR - 10), cl(mG - 10), cl(mB - 10));
        int boxEdgeShade = argb(255, cl(dR + 10), cl(dG + 10), cl(dB + 10));

        // Playing detection
        boolean playing = RadioStreamService.getInstance().isPlaying();
        // Spotify playback is checked only when the stream is idle and Spotify is the selected
        // station.
        if (!playing && TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY)
            playing = SpotifyLocalService.getInstance().isSpotifyPlaying();

        // Equalizer animation
        float lerpFactor = Math.min(1.0f, dt * 6.0f);
        for (int b = 0; b < EQ_N; b++) {
            float target;
            if (playing) {
                // Bars run at 2.5, 3.7, 4.9, 6.1 and 7.3 rad/s with staggered phases, so they move
                // out of step. Each target stays within 0.15..0.75.
                float freq = 2.5f + b * 1.2f;
                float phase = time * freq + b * 0.7f;
                target = 0.15f + 0.6f * (float) (0.5 + 0.5 * Math.sin(phase));
            } else {
                // When idle, every bar settles to 5% height.
                target = 0.05f;
            }
            eqAnim[b] += (target - eqAnim[b]) * lerpFactor;
        }

        // Layout
        final int blockH = 40;
        // Title 16 + subtitle 22 + 4 rows of (40 + 6) + footer 40 = 262, one row per station key.
        int totalH = 16 + 22 + keys.length * (blockH + 6) + 40;
        int cx = (this.width - W) / 2;
        // Centres the panel; on a screen shorter than totalH, cy goes negative and the top is
        // clipped.
        int cy = (this.height - totalH) / 2;

        // Box shadow + bg + border
        ctx.fill(cx + 3, cy + 3, cx + W + 3, cy + totalH + 3, argb(0x18, 0, 0, 0)); // shadow
        ctx.fill(cx, cy, cx + W, cy + totalH, boxBg);
        ctx.fill(cx, cy, cx + W, cy + 2, boxEdgeLight);
        ctx.fill(cx, cy, cx + 2, cy + totalH, boxEdgeDark);
        ctx.fill(cx + W - 2, cy, cx + W, cy + totalH, boxEdgeShade);
        ctx.fill(cx, cy + totalH - 2, cx + W, cy + totalH, boxEdgeShade);

        // Title
        String title = I18n.t("stats.title");
        int titleW = f.width(title);
        int titleX = cx + W / 2 - titleW / 2;
        int titleY = cy + PAD / 2;
        ctx.text(f, title, titleX, titleY, argb(255, vR, vG, vB), true);

        // Equalizer bars
        int eqW = EQ_N * (EQ_BW + EQ_GAP) - EQ_GAP;
        int eqX = titleX + titleW + 6;
        int eqY = titleY;
        ctx.fill(eqX - 2, eqY - 1, eqX + eqW + 2, eqY + EQ_H + 1,
                 argb(playing ? 0x25 : 0x0A, cl(dR + 20), cl(dG + 20), cl(dB + 20)));

        for (int b = 0; b < EQ_N; b++) {
            float v = eqAnim[b];
            // Heights are truncated, with a 1-px minimum so idle bars stay visible. For example, v
            // = 0.05 gives 0, raised to 1.
            int bh = Math.max(1, (int)(EQ_H * v));
            int ebx = eqX + b * (EQ_BW + EQ_GAP);

            // While playing, alpha swings between 0.2 and 1.0 of 0xDD, about 44 to 221.
            int barA = playing ? (int)(0xDD * (0.6f + 0.4f * (float) Math.sin(time * 3.5f + b * 0.5f))) : 0x22;
            int barR = playing ? vR : cl(mR + 10);
            int barG = playing ? vG : cl(mG + 10);
            int barB = playing ? vB : cl(mB + 10);

            ctx.fill(ebx, eqY + EQ_H - bh, ebx + EQ_BW, eqY + EQ_H,
                     argb(barA, barR, barG, barB));
            // A brighter 1-px cap is drawn only on bars above 30% height.
            if (playing && v > 0.3f) {
                ctx.fill(ebx, eqY + EQ_H - bh, ebx + EQ_BW, eqY + EQ_H - bh + 1,
                         argb(255, cl(vR + 60), cl(vG + 60), cl(vB + 60)));
            }
        }

        // Subtitle
        String subtitle = I18n.t("stats.subtitle");
        ctx.text(f, subtitle, cx + W / 2 - f.width(subtitle) / 2, cy + 20,
                 argb(0x70, mR, mG, mB), true);

        // Station rows
        int sy = cy + 16 + 22;
        int blockW = W - PAD * 2;

        for (int i = 0; i < keys.length; i++) {
            long secs = ListenStats.getSeconds(keys[i]);
            // A row is highlighted only while something plays and its key equals the selected
            // station's enum name.
            boolean isActive = playing && keys[i].equals(TalreMexConfig.station.name());

            int bx = cx + PAD, by = sy;
            int bg2 = isActive ? argb(0x18, vR, vG, vB) : argb(0x0C, mR, mG, mB);
            int bT  = isActive ? argb(0x40, vR, vG, vB) : argb(0x15, vR, vG, vB);
            int bB  = argb(0x10, cl(dR + 20), cl(dG + 20), cl(dB + 20));

            ctx.fill(bx, by, bx + blockW, by + blockH, bg2);
            ctx.fill(bx, by, bx + blockW, by + 1, bT);
            ctx.fill(bx, by + blockH - 1, bx + blockW, by + blockH, bB);

            // Station icon
            int rx = bx + BLOCK_PAD, ry = by + 6;
            float iA = isActive ? 0.7f + 0.3f * (float) Math.sin(time * 3.0f) : 0.4f;
            int iC = isActive ? argb((int)(255 * iA), vR, vG, vB) : argb(0x40, mR, mG, mB);
            ctx.text(f, icons[i], rx, ry, iC, true);
            rx += 10;

            // Play indicator
            if (isActive) {
                float dA = 0.5f + 0.5f * (float) Math.sin(time * 4.0f);
                ctx.text(f, "\u25B6", rx, ry, argb((int)(255 * dA), vR, vG, vB), true);
            }
            // The cursor advances even when no play arrow is drawn, so labels line up across all
            // rows.
            rx += 10;

            // Label
            int lR = isActive ? cl(vR + 20) : cl(mR + 10);
            int lG = isActive ? cl(vG + 20) : cl(mG + 10);
            int lB = isActive ? cl(vB + 20) : cl(mB + 10);
            int lA = isActive ? 0xFF : 0x7F;
            ctx.text(f, labels[i], rx, ry, argb(lA, lR, lG, lB), true);

            // Listen time
            String tm = ListenStats.formatTime(secs);
            int tw = f.width(tm);
            // The time is right-aligned, with its right edge BLOCK_PAD inside the row.
            ctx.text(f, tm, bx + blockW - BLOCK_PAD - tw, ry,
                     argb(lA, cl(vR + 50), cl(vG + 50), cl(vB + 50)), true);

            // Description
            int dy = ry + 11;
            String desc = I18n.t(descKeys[i]);
            // Descriptions take 70% of the label alpha: 0xFF becomes 178 and 0x7F becomes 88.
            int dCol = argb((int)(lA * 0.7f), cl(mR + 30), cl(mG + 30), cl(mB + 30));
            ctx.text(f, desc, rx, dy, dCol, true);

            sy += blockH + 6;
        }

        // Footer
        int footY = sy + 4;
        String tag = I18n.t("stats.bug");
        // The width sums the same advances used below (a 12-px star, the tag, a 4-px gap, the
        // name), so the whole footer is centred.
        int tagW = 12 + f.width(tag) + 4 + f.width("radiodev");
        int footX = cx + W / 2 - tagW / 2;

        float ip = 0.6f + 0.4f * (float) Math.sin(time * 2.0f);
        ctx.text(f, "\u2B50", footX, footY, argb((int)(255 * ip), cl(vR + 30), cl(vG + 30), cl(vB + 30)), true);
        footX += 12;
        ctx.text(f, tag, footX, footY, argb(0xBB, cl(mR + 60), cl(mG + 60), cl(mB + 60)), true);
        footX += f.width(tag) + 4;
        ctx.text(f, "radiodev", footX, footY, argb(0xFF, cl(vR + 40), cl(vG + 40), cl(vB + 40)), true);

        String hint = "[ESC] " + I18n.t("stats.close");
        ctx.text(f, hint, cx + W / 2 - f.width(hint) / 2, footY + 14,
                 argb(0x88, cl(mR + 50), cl(mG + 50), cl(mB + 50)), true);
    }
}
