/*
 * Shows a popup panel with two tabs, song history and favourites. Each row has a cover thumbnail
 * and hover buttons to copy, search on YouTube, and like or remove, and there is also a clear
 * button and a draggable scroll bar. Each frame, extractRenderState applies pending wheel scroll
 * and any drag, then redraws and rebuilds actionZones, the hit rectangles that mouseClicked tests,
 * so clicks act on what was last drawn. The same layout sums from W, getMaxH and the fixed heights
 * are repeated in pollScroll, getScrollBar, getScrollBarInfo and the render, so changing one copy
 * alone misaligns the scroll limits and the thumb. Rows are Object[] read by index: 0 is the
 * title, 1 the artist, 4 the art URL, and 2 and 3 are passed on to favourites.
 */
package com.talremex.client;

import com.mojang.blaze3d.platform.Window;
import com.talremex.TalreMexRadioMod;
import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.Favorites;
import com.talremex.client.service.HistoryArtCache;
import com.talremex.client.service.SongHistory;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Popup Chest.
 * Two tabs: history and favourites.
 */
public class SongHistoryScreen extends Screen {

    // ── Dimensions ──
    private static final int W = 360, LINE_H = 22, ART_SZ = 16;
    private static final int HEADER_H = 22, TAB_H = 16, PAD = 10, BTN_W = 28;
    /**
     * Pixel offset of the list from its top, kept within 0..maxScroll.
     */
    private int scrollOff = 0;
    private int activeTab = 0; // 0 = history, 1 = favourites
    /**
     * Drag state: dragScrollY is the mouse y at press and dragScrollOff the offset at press, and
     * the drag is recomputed from these each frame so rounding does not accumulate.
     */
    private boolean draggingScroll = false;
    private int dragScrollY = 0;
    private int dragScrollOff = 0;
    private final Screen parent;
    /**
     * Each entry is {x, y, w, h, action, index}. The actions are 0 copy, 1 YouTube, 2 like or
     * remove, 100 and 101 tab switch, and 200 clear, and index is the row for 0 to 2.
     */
    private final List<int[]> actionZones = new ArrayList<>();

    public SongHistoryScreen(Screen parent) {
        super(Component.literal("Chest"));
        // Kept so closing returns to the screen that opened this one.
        this.parent = parent;
    }

    @Override public boolean shouldCloseOnEsc() { return true; }
    @Override public void onClose() { if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent); }

    @Override
    protected void init() {
        super.init();
        int cx = (this.width - W) / 2;
        int maxH = getMaxH();
        // The panel spans (height-maxH)/2 to (height+maxH)/2, so the Done button sits 8 px below
        // its bottom edge.
        int by = (this.height + maxH) / 2 + 8;
        addRenderableWidget(Button.builder(Component.literal(I18n.t("btn.done")), b -> this.onClose())
                .bounds(cx + W / 2 - 50, by, 100, 20).build());
    }

    /** Consumes the pending scroll. */
    private void pollScroll() {
        // One wheel step moves LINE_H (22 px), and positive values scroll up. With 10 rows
        // maxScroll is 220-180=40, so a step of -1 gives 22 and a second step gives 44, which is
        // clamped to 40.
        double scroll = TalreMexRadioClient.consumePendingScroll();
        if (scroll == 0) return;
        List<Object[]> list = activeTab == 0 ? SongHistory.getList() : Favorites.getList();
        int maxH = getMaxH();
        // With maxH 268 this is 268-22-16-4-10-24 = 192, leaving 180 for content below the 12 px
        // hint line.
        int listH = maxH - HEADER_H - TAB_H - 4 - PAD - 24;
        int contentH = listH - 12;
        int maxScroll = Math.max(0, list.size() * LINE_H - contentH);
        scrollOff -= (int)(scroll * LINE_H);
        if (scrollOff < 0) scrollOff = 0;
        if (scrollOff > maxScroll) scrollOff = maxScroll;
    }

    private int getMaxH() {
        // Fixed panel height that all layout sums build on.
        return 268;
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        if (keyEvent.key() == GLFW.GLFW_KEY_ESCAPE) { this.onClose(); return true; }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean clickConsumed) {
        // Only unconsumed left clicks are handled here.
        if (event.button() == 0 && !clickConsumed) {
            double mx = event.x(), my = event.y();
            // Scroll bar drag
            int[] sb = getScrollBar();
            // The thumb is tested before the zones because it overlaps the right edge of the
            // like/remove button.
            if (sb != null && mx >= sb[0] && mx <= sb[0] + sb[2] && my >= sb[1] && my <= sb[1] + sb[3]) {
                draggingScroll = true;
                dragScrollY = (int) my;
                dragScrollOff = scrollOff;
                return true;
            }
            // Zones come from the last rendered frame and the first match wins, so tab zones,
            // added first, take priority.
            for (int[] z : actionZones) {
                if (mx >= z[0] && mx <= z[0] + z[2] && my >= z[1] && my <= z[1] + z[3]) {
                    doAction(z[4], z[5]);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, clickConsumed);
    }

    /** Scroll bar thumb rect: [x, y, w, h]. */
    private int[] getScrollBar() {
        int maxH = getMaxH();
        int cx = (this.width - W) / 2, cy = (this.height - maxH) / 2;
        int listY = cy + HEADER_H + TAB_H + 4;
        int listH = maxH - HEADER_H - TAB_H - 4 - PAD - 24;
        int contentY = listY + 12, contentH = listH - 12;
        List<Object[]> list = activeTab == 0 ? SongHistory.getList() : Favorites.getList();
        int maxScroll = Math.max(0, list.size() * LINE_H - contentH);
        if (maxScroll <= 0) return null;
        int barH = contentH - 4;
        // The thumb height is proportional to the visible share, with a floor of 14. For 10 rows,
        // barH is 176, so 180/220*176 gives 144.
        int thumbH = Math.max(14, (int)((float)contentH / (list.size() * LINE_H) * barH));
        // The thumb travels over barH-thumbH, which is 32 px in the example, in proportion to
        // scrollOff/maxScroll.
        int thumbY = contentY + 2 + (int)((float)scrollOff / maxScroll * (barH - thumbH));
        return new int[]{ cx + W - PAD - 5, thumbY, 5, thumbH };
    }

    /** Scroll bar info: [contentY, contentH, maxScroll, totalH]. */
    private int[] getScrollBarInfo() {
        int maxH = getMaxH();
        int cy = (this.height - maxH) / 2;
        int listY = cy + HEADER_H + TAB_H + 4;
        int listH = maxH - HEADER_H - TAB_H - 4 - PAD - 24;
        int contentY = listY + 12, contentH = listH - 12;
        List<Object[]> list = activeTab == 0 ? SongHistory.getList() : Favorites.getList();
        int maxScroll = Math.max(0, list.size() * LINE_H - contentH);
        int totalH = list.size() * LINE_H;
        if (totalH <= 0) return null;
        return new int[]{ contentY, contentH, maxScroll, totalH };
    }

    private static int argb(int a, int r, int g, int b) {
        // Channels are not masked, so callers pass values in 0..255, and cl exists for shifted
        // palette values.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    private static int cl(int v) { return Math.max(0, Math.min(255, v)); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        // Scroll is applied first so the clamping and drawing below see the new offset.
        pollScroll();
        if (draggingScroll) {
            try {
                long w = Minecraft.getInstance().getWindow().handle();
                // Release is detected by polling the button state each frame rather than by a
                // release event; GLFW_RELEASE means the left button is up, which ends the drag.
                // Any exception also ends the drag.
                if (GLFW.glfwGetMouseButton(w, GLFW.GLFW_MOUSE_BUTTON_1) == GLFW.GLFW_RELEASE) {
                    draggingScroll = false;
                } else {
                    int[] sbInfo = getScrollBarInfo();
                    if (sbInfo != null) {
                        int maxScroll = sbInfo[2];
                        int barH = sbInfo[1] - 4;
                        // Same thumb formula as getScrollBar, so the dragged thumb matches the
                        // drawn one.
                        int thumbH = Math.max(14, (int)((float)sbInfo[1] / sbInfo[3] * barH));
                        // dy from the point where the drag started, converted to scroll
                        int trackH = barH - thumbH;
                        int dy = mouseY - dragScrollY;
                        // Maps thumb pixels to content pixels. In the 10-row example, 40/32 is
                        // 1.25, so dragging 16 px scrolls 20, and a zero track gives no movement.
                        float ratio = trackH > 0 ? (float)maxScroll / trackH : 0;
                        scrollOff = Math.max(0, Math.min(maxScroll, dragScrollOff + (int)(dy * ratio)));
                    }
                }
            } catch (Exception e) { draggingScroll = false; }
        }
        // Dims the whole screen behind the panel.
        ctx.fill(0, 0, this.width, this.height, 0xB0000000);
        // Zones are rebuilt from scratch so only what is drawn this frame is clickable.
        actionZones.clear();
        Font f = this.minecraft.font;
        AlbumArtManager am = AlbumArtManager.getInstance();
        int dkR = am.getDkR(), dkG = am.getDkG(), dkB = am.getDkB();
        int midR = am.getMidR(), midG = am.getMidG(), midB = am.getMidB();
        int domR = am.getDomR(), domG = am.getDomG(), domB = am.getDomB();
        int vibR = am.getVibR(), vibG = am.getVibG(), vibB = am.getVibB();

        int maxH = getMaxH();
        int cx = (this.width - W) / 2, cy = (this.height - maxH) / 2;

        // Outer shadow
        ctx.fill(cx-2, cy-2, cx+W+2, cy+maxH+2, argb(40, dkR, dkG, dkB));
        // Main background
        ctx.fill(cx, cy, cx+W, cy+maxH, argb(0xE0, dkR, dkG, dkB));
        // Header
        ctx.fill(cx, cy, cx+W, cy+HEADER_H, argb(0xE0, midR, midG, midB));
        // Header bottom border
        ctx.fill(cx, cy+HEADER_H-1, cx+W, cy+HEADER_H, argb(0x80, domR, domG, domB));
        // Left/right borders
        ctx.fill(cx, cy, cx+1, cy+maxH, argb(0xD0, domR, domG, domB));
        // The right and bottom edges use the dark tone less 0x11 per channel, clamped at 0.
        ctx.fill(cx+W-1, cy, cx+W, cy+maxH, argb(0xD0, cl(dkR-0x11), cl(dkG-0x11), cl(dkB-0x11)));
        // Top/bottom borders
        ctx.fill(cx, cy, cx+W, cy+1, argb(0xD0, domR, domG, domB));
        ctx.fill(cx, cy+maxH-1, cx+W, cy+maxH, argb(0xD0, cl(dkR-0x11), cl(dkG-0x11), cl(dkB-0x11)));
        String title = I18n.t("setting.chest");
        ctx.text(f, title, cx + PAD, cy + 7, argb(0xFF, cl(vibR+0x3C), cl(vibG+0x3C), cl(vibB+0x3C)), true);

        // ── Tabs ──
        int tabY = cy + HEADER_H;
        int tabW = 170; // two tabs with a 10px gap
        // Hover uses the GLFW cursor converted to GUI coordinates rather than the mouseX and
        // mouseY parameters.
        double[] mp = getMousePos();
        for (int t = 0; t < 2; t++) {
            // Tabs start at PAD and PAD+180, each 170 wide.
            int tx = cx + PAD + t * 180;
            boolean active = (t == activeTab);
            boolean hover = mp[0] >= tx && mp[0] <= tx + tabW && mp[1] >= tabY && mp[1] <= tabY + TAB_H;
            // A colour of 0 is fully transparent, so an idle inactive tab has no background.
            int tabBg = active ? argb(0x60, midR, midG, midB) : hover ? argb(0x30, midR, midG, midB) : 0;
            ctx.fill(tx, tabY, tx + tabW, tabY + TAB_H, tabBg);
            String tabName = t == 0 ? I18n.t("tab.history") : I18n.t("tab.favorites");
            int cnt = t == 0 ? SongHistory.getList().size() : Favorites.getList().size();
            String tabText = tabName + " (" + cnt + ")";
            int tabCol = active ? argb(0xFF, cl(vibR+0x28), cl(vibG+0x28), cl(vibB+0x28)) : argb(0x80, vibR, vibG, vibB);
            ctx.text(f, tabText, tx + (tabW - f.width(tabText)) / 2, tabY + 4, tabCol, true);
            // Records the tab's zone with action 100 or 101.
            actionZones.add(new int[]{tx, tabY, tabW, TAB_H, 100 + t, 0});
        }

        int listY = tabY + TAB_H + 4, listH = maxH - HEADER_H - TAB_H - 4 - PAD - 24;
        List<Object[]> list = activeTab == 0 ? SongHistory.getList() : Favorites.getList();
        int contentY = listY + 12, contentH = listH - 12;
        int maxScroll = Math.max(0, list.size() * LINE_H - contentH);
        // Clamped again because the list can shrink between frames, for example after a clear or
        // remove.
        if (scrollOff < 0) scrollOff = 0;
        if (scrollOff > maxScroll) scrollOff = maxScroll;

        // ── Reset warning (history) / hint (favourites) ──
        if (activeTab == 0) {
            String warn = "\u26A0 " + I18n.t("history.reset_warn");
            ctx.text(f, warn, cx+PAD, listY, argb(0x70, cl(vibR+0x14), cl(vibG+0x14), cl(vibB+0x14)), true);
        } else {
            String hint = I18n.t("favorites.hint");
            ctx.text(f, hint, cx+PAD, listY, argb(0x70, cl(vibR+0x14), cl(vibG+0x14), cl(vibB+0x14)), true);
        }

        // ── List with scissor ──
        ctx.enableScissor(cx + PAD, contentY, cx + W - PAD, contentY + contentH);
        // Rows are laid out from the scrolled origin, and the scissor clips the partly visible
        // ones.
        int drawY = contentY - scrollOff;
        for (int i = 0; i < list.size(); i++) {
            // Rows wholly above the view are skipped, and the loop stops at the first row below
            // it.
            if (drawY + LINE_H < contentY) { drawY += LINE_H; continue; }
            if (drawY > contentY + contentH) break;
            // Only the row's visible part counts, so a clipped row's buttons act on no click above
            // or below the list.
            boolean hover = mp[0] >= cx+PAD && mp[0] <= cx+W-PAD && mp[1] >= Math.max(drawY, contentY)
                    && mp[1] < Math.min(drawY+LINE_H, contentY+contentH);
            Object[] e = list.get(i);
            final String songTitle = (String) e[0];
            final String artist = (String) e[1];
            final String artUrl = (String) e[4];
            String line = (artist != null && !artist.isEmpty()) ? (artist + " - " + songTitle) : songTitle;
            // Text may use 360-20-22 = 318 px, or 226 px while hovered, so it does not run under
            // the three buttons.
            int maxTextW = (W - PAD*2 - 22) - (hover ? 92 : 0);
            if (f.width(line) > maxTextW) {
                while (f.width(line + "..") > maxTextW && line.length() > 1) line = line.substring(0, line.length()-1);
                line += "..";
            }
            // ---- Hover background (subtle) ----
            if (hover) {
                ctx.fill(cx+PAD, drawY, cx+W-PAD, drawY+LINE_H, argb(0x20, domR, domG, domB));
            }
            // ---- Cover 16x16 ----
            int artX = cx+PAD, artY = drawY+3;
            ctx.fill(artX, artY, artX+ART_SZ, artY+ART_SZ, argb(0x40, dkR, dkG, dkB));
            // The cache may return null, and then only the placeholder square shows.
            Identifier artId = HistoryArtCache.get(artUrl);
            if (artId != null) ctx.blit(RenderPipelines.GUI_TEXTURED, artId, artX, artY, 0, 0, ART_SZ, ART_SZ, ART_SZ, ART_SZ);
            // ---- Text to the right of the cover ----
            int textX = artX + ART_SZ + 4;
            ctx.text(f, line, textX, drawY+7, argb(0xDD, vibR, vibG, vibB), true);
            // ---- Action buttons on hover ----
            if (hover) {
                // The three buttons end 2 px short of the right inner edge and are centred
                // vertically, since (22-16)/2 is 3.
                int bx = cx + W - PAD - BTN_W*3 - 6, by = drawY + (LINE_H-16)/2, bh = 16;
                boolean copyH = mp[0] >= bx && mp[0] <= bx+BTN_W && mp[1] >= by && mp[1] <= by+bh;
                int copyCol = copyH ? argb(0xC0, midR, midG, midB) : argb(0x60, midR, midG, midB);
                ctx.fill(bx, by, bx+BTN_W, by+bh, copyCol);
                ctx.text(f, I18n.t("history.copy"), bx + (BTN_W-f.width(I18n.t("history.copy")))/2, by+1, argb(0xFF, cl(vibR+0x28), cl(vibG+0x28), cl(vibB+0x28)), true);
                // Zones are only added while the row is hovered, so hidden buttons cannot be
                // clicked.
                actionZones.add(new int[]{bx, by, BTN_W, bh, 0, i});
                int ytx = bx+BTN_W+2;
                boolean ytH = mp[0] >= ytx && mp[0] <= ytx+BTN_W && mp[1] >= by && mp[1] <= by+bh;
                int ytCol = ytH ? argb(0xC0, midR, midG, midB) : argb(0x60, midR, midG, midB);
                ctx.fill(ytx, by, ytx+BTN_W, by+bh, ytCol);
                ctx.text(f, I18n.t("history.youtube"), ytx + (BTN_W-f.width(I18n.t("history.youtube")))/2, by+1, argb(0xFF, cl(vibR+0x28), cl(vibG+0x28), cl(vibB+0x28)), true);
                actionZones.add(new int[]{ytx, by, BTN_W, bh, 1, i});
                // Like (history) / remove (favourites)
                int lkx = ytx + BTN_W + 2;
                String lkTxt = (activeTab == 0) ? I18n.t("history.like") : "\u2715";
                boolean lkH = mp[0] >= lkx && mp[0] <= lkx+BTN_W && mp[1] >= by && mp[1] <= by+bh;
                int lkCol = lkH ? argb(0xC0, midR, midG, midB) : argb(0x60, midR, midG, midB);
                ctx.fill(lkx, by, lkx+BTN_W, by+bh, lkCol);
                ctx.text(f, lkTxt, lkx + (BTN_W-f.width(lkTxt))/2, by+1, argb(0xFF, cl(vibR+0x28), cl(vibG+0x28), cl(vibB+0x28)), true);
                actionZones.add(new int[]{lkx, by, BTN_W, bh, 2, i});
            }
            // ---- Separator (subtle) ----
            if (i < list.size() - 1) {
                ctx.fill(cx+PAD, drawY+LINE_H-1, cx+W-PAD, drawY+LINE_H, argb(0x15, domR, domG, domB));
            }
            drawY += LINE_H;
        }
        ctx.disableScissor();

        // The clear button only appears when the list has entries.
        if (list.isEmpty()) {
            String empty = (activeTab == 0) ? I18n.t("history.empty") : I18n.t("favorites.empty");
            ctx.text(f, empty, cx+PAD+ART_SZ+4, contentY+7, argb(0x80, vibR, vibG, vibB), true);
        } else {
            // Drawn after the scissor is disabled, at the bottom-left of the content area over any
            // rows there.
            int clrX = cx+PAD, clrY = contentY+contentH-14;
            boolean clrH = mp[0] >= clrX && mp[0] <= clrX+50 && mp[1] >= clrY && mp[1] <= clrY+12;
            int clrBg = clrH ? argb(0xC0, midR, midG, midB) : argb(0x40, midR, midG, midB);
            ctx.fill(clrX, clrY, clrX+50, clrY+12, clrBg);
            String clrTxt = (activeTab == 0) ? I18n.t("history.clear") : I18n.t("favorites.clear");
            ctx.text(f, clrTxt, clrX + (50-f.width(clrTxt))/2, clrY+2, argb(0xFF, cl(vibR+0x28), cl(vibG+0x28), cl(vibB+0x28)), true);
            actionZones.add(new int[]{clrX, clrY, 50, 12, 200, 0});
        }

        // ── Scroll bar (right) ──
        if (maxScroll > 0) {
            int barH = contentH - 4;
            int thumbH = Math.max(14, (int)((float)contentH / (list.size() * LINE_H) * barH));
            int thumbY = contentY + 2 + (int)((float)scrollOff / maxScroll * (barH - thumbH));
            ctx.fill(cx + W - PAD - 5, contentY + 2, cx + W - PAD - 2, contentY + 2 + barH, argb(0x15, vibR, vibG, vibB));
            ctx.fill(cx + W - PAD - 5, thumbY, cx + W - PAD, thumbY + thumbH, argb(0x50, vibR, vibG, vibB));
        }

        // Draws the widgets, such as the Done button, over the panel.
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);
    }

    private void doAction(int action, int index) {
        // Switching tabs resets the scroll, since the other list has a different length.
        if (action == 100) { activeTab = 0; scrollOff = 0; return; }
        if (action == 101) { activeTab = 1; scrollOff = 0; return; }
        if (action == 200) {
            if (activeTab == 0) SongHistory.clear();
            else while (!Favorites.getList().isEmpty()) Favorites.remove(0);
            scrollOff = 0;
            return;
        }
        List<Object[]> list = activeTab == 0 ? SongHistory.getList() : Favorites.getList();
        // The list may have changed since the zone was recorded, so out-of-range indices are
        // ignored.
        if (index < 0 || index >= list.size()) return;
        Object[] e = list.get(index);
        // Builds the same artist-dash-title text as the row shows, but without truncation.
        String query = (e[1] != null && !((String)e[1]).isEmpty()) ? (e[1] + " - " + e[0]) : (String)e[0];
        if (action == 0) {
            // COPY
            try { Minecraft.getInstance().keyboardHandler.setClipboard(query); } catch (Exception err) { }
        } else if (action == 1) {
            // YOUTUBE
            try {
                String encoded = URLEncoder.encode(query, "UTF-8");
                String url = "https://www.youtube.com/results?search_query=" + encoded;
                // java.awt.Desktop is reached by reflection, and any failure falls through to an
                // OS command.
                Class<?> desktopClass = Class.forName("java.awt.Desktop");
                Object desktop = desktopClass.getMethod("getDesktop").invoke(null);
                desktopClass.getMethod("browse", URI.class).invoke(desktop, new URI(url));
            } catch (Exception err) {
                try {
                    String encoded = URLEncoder.encode(query, "UTF-8");
                    String url = "https://www.youtube.com/results?search_query=" + encoded;
                    // The command is chosen by a substring of os.name, with xdg-open for anything
                    // not Windows or Mac.
                    String os = System.getProperty("os.name").toLowerCase();
                    Runtime rt = Runtime.getRuntime();
                    // URLEncoder turns spaces into '+', so the URL stays one token when exec
                    // splits the string.
                    if (os.contains("win")) rt.exec("rundll32 url.dll,FileProtocolHandler " + url);
                    else if (os.contains("mac")) rt.exec("open " + url);
                    else rt.exec("xdg-open " + url);
                } catch (Exception err2) {
                    // If both routes fail, the error is only logged.
                    TalreMexRadioMod.LOGGER.warn("[Chest] YT fail: {}", err2.getMessage());
                }
            }
        } else if (action == 2) {
            if (activeTab == 0) {
                // In history: add straight to favourites
                Favorites.addDirect((String)e[0], (String)e[1], (String)e[2], (String)e[3], (String)e[4]);
            } else {
                // In favourites: remove from the list
                Favorites.remove(index);
            }
        }
    }

    /**
     * Converts the window-pixel cursor to GUI-scaled coordinates. On a 1920 px wide screen scaled
     * to 640, x is multiplied by 1/3, and on failure -1,-1 hovers nothing.
     */
    private double[] getMousePos() {
        try {
            Minecraft mc = Minecraft.getInstance();
            long w = mc.getWindow().handle();
            double[] xp = new double[1], yp = new double[1];
            GLFW.glfwGetCursorPos(w, xp, yp);
            Window win = mc.getWindow();
            double sx = (double) win.getGuiScaledWidth() / win.getScreenWidth();
            double sy = (double) win.getGuiScaledHeight() / win.getScreenHeight();
            return new double[]{ xp[0] * sx, yp[0] * sy };
        } catch (Exception e) { return new double[]{ -1, -1 }; }
    }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
