package com.talremex.client.service;

import com.mojang.blaze3d.platform.NativeImage;
import com.talremex.TalreMexRadioMod;
import com.talremex.client.model.SongInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Cover of the current song for the HUD and the boss bar, and the palette taken from it that
 * colours the HUD, the screens and the visualizer. Downloads run on a worker; tick turns a finished
 * download into a texture on the client thread and runs the crossfade from the previous cover.
 */
public class AlbumArtManager {

    private static final String GR_BASE = "https://gensokyoradio.net/images/albums/200/";
    private static final String LM_BASE = "https://cdn.listen.moe/covers/";
    private static final int SZ = 128;
    /** Crossfade step per tick: a new cover fades in over one second. */
    private static final float FADE_STEP = 0.05f;
    private static final int PAL_MAX = 8;

    // Neutral greys used while there is no cover.
    private static final int[] DEF_DOM = {100, 100, 110};
    private static final int[] DEF_VIB = {150, 150, 160};
    private static final int[] DEF_MID = {55, 55, 62};
    private static final int[] DEF_DK = {20, 20, 24};
    // Created after the defaults, which its fields start from.
    private static final AlbumArtManager INSTANCE = new AlbumArtManager();

    /** A finished download waiting for the client thread; gen ties it to the request that made it. */
    private record Loaded(int gen, String url, byte[] png, int[][] colors, int[][] pal) {}

    /** One daemon worker, so downloads never keep the JVM alive and finish in request order. */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TalreMex-Art");
        t.setDaemon(true);
        return t;
    });

    /**
     * Bumped by every request and clear, so a download that finishes after the song has moved on
     * is dropped instead of shown.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile Loaded pending;
    private volatile String currentUrl, lastUrl, loadedUrl;
    private volatile Identifier artId, oldArtId;
    private volatile float fade = 1f;
    private volatile int[] dom = DEF_DOM, vib = DEF_VIB, mid = DEF_MID, dk = DEF_DK;
    private volatile int[][] pal = {DEF_VIB, DEF_DOM};

    public static AlbumArtManager getInstance() { return INSTANCE; }

    /**
     * Starts the download of the new song's cover. The cover URL is built as SongHistory builds
     * it. A song with no cover drops the art and the palette; the same cover as now is kept.
     */
    public void onSongChanged(SongInfo song) {
        String fn = song != null ? song.getAlbumArtFilename() : null;
        if (fn == null || fn.isEmpty()) {
            clear();
            return;
        }
        String url;
        if (fn.startsWith("http://") || fn.startsWith("https://")) url = fn;
        else if (song.getStation().equals("LISTEN_MOE")) url = LM_BASE + encodeUri(fn);
        else url = GR_BASE + encodeUri(fn);
        if (url.equals(currentUrl)) return;
        currentUrl = url;
        lastUrl = url;
        request(url);
    }

    /** Fetches the last cover again, unless it is already shown. */
    public void retryLast() {
        String url = lastUrl;
        if (url != null && !url.equals(loadedUrl)) request(url);
    }

    private void request(String url) {
        int gen = generation.incrementAndGet();
        TalreMexRadioMod.LOGGER.info("[Art] queue: {}", url);
        exec.submit(() -> download(url, gen));
    }

    private void download(String url, int gen) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", "TalreMexRadio/1.0");
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != 200) {
                TalreMexRadioMod.LOGGER.warn("[Art] HTTP {} for {}", conn.getResponseCode(), url);
                conn.disconnect();
                return;
            }
            byte[] bytes;
            // Closed even when the read fails, so the connection is not left open.
            try (InputStream in = conn.getInputStream()) { bytes = in.readAllBytes(); }
            conn.disconnect();
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null || gen != generation.get()) return;

            BufferedImage scaled = new BufferedImage(SZ, SZ, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, SZ, SZ, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", png);

            List<int[]> buckets = colorBuckets(scaled);
            pending = new Loaded(gen, url, png.toByteArray(), tones(buckets), barColors(buckets));
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[Art] dl fail {}: {}", url, e.getMessage());
        }
    }

    /**
     * Mean colours of the cover's pixels grouped 16 levels per channel, most frequent first; each
     * entry is {r, g, b, count}. Mostly transparent pixels are skipped.
     */
    private static List<int[]> colorBuckets(BufferedImage img) {
        Map<Integer, int[]> sums = new HashMap<>();
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                int p = img.getRGB(x, y);
                if ((p >>> 24) < 128) continue;
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                int[] s = sums.computeIfAbsent(((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4), k -> new int[4]);
                s[0] += r; s[1] += g; s[2] += b; s[3]++;
            }
        }
        List<int[]> out = new ArrayList<>();
        for (int[] s : sums.values()) out.add(new int[]{s[0] / s[3], s[1] / s[3], s[2] / s[3], s[3]});
        out.sort(Comparator.comparingInt((int[] c) -> c[3]).reversed());
        return out;
    }

    /**
     * Dominant (most frequent), vibrant (the most saturated bright colour of any weight), mid and
     * dark (the dominant hue at low brightness, for headers and buttons and for backgrounds).
     */
    private static int[][] tones(List<int[]> buckets) {
        if (buckets.isEmpty()) return new int[][]{DEF_DOM, DEF_VIB, DEF_MID, DEF_DK};
        int[] d = buckets.get(0);
        int total = 0;
        for (int[] c : buckets) total += c[3];
        int[] v = d;
        float best = -1;
        for (int[] c : buckets) {
            // Colours under 1% of the cover are specks, not its look.
            if (c[3] * 100 < total) continue;
            float[] hsb = Color.RGBtoHSB(c[0], c[1], c[2], null);
            float score = hsb[1] * (0.5f + hsb[2]);
            if (score > best) { best = score; v = c; }
        }
        float[] dh = Color.RGBtoHSB(d[0], d[1], d[2], null);
        float[] vh = Color.RGBtoHSB(v[0], v[1], v[2], null);
        return new int[][]{
            {d[0], d[1], d[2]},
            rgb(vh[0], vh[1], Math.max(vh[2], 0.6f)),
            rgb(dh[0], dh[1], 0.35f),
            rgb(dh[0], dh[1] * 0.8f, 0.12f)
        };
    }

    /** The most frequent colours, lifted to at least half brightness so bars stay visible. */
    private static int[][] barColors(List<int[]> buckets) {
        int n = Math.min(PAL_MAX, buckets.size());
        if (n == 0) return new int[][]{DEF_VIB, DEF_DOM};
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            int[] c = buckets.get(i);
            float[] h = Color.RGBtoHSB(c[0], c[1], c[2], null);
            out[i] = rgb(h[0], h[1], Math.max(h[2], 0.5f));
        }
        return out;
    }

    private static int[] rgb(float h, float s, float b) {
        int c = Color.HSBtoRGB(h, s, b);
        return new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
    }

    /** Client thread, once a tick: registers a finished cover and advances the crossfade. */
    public void tick() {
        Loaded l = pending;
        if (l != null) {
            pending = null;
            if (l.gen() == generation.get()) show(l);
        }
        if (fade < 1f) {
            fade = Math.min(1f, fade + FADE_STEP);
            if (fade >= 1f) {
                release(oldArtId);
                oldArtId = null;
            }
        }
    }

    private void show(Loaded l) {
        try {
            NativeImage ni = NativeImage.read(new ByteArrayInputStream(l.png()));
            Identifier nid = Identifier.fromNamespaceAndPath("talremex", "album_art_" + l.gen());
            Minecraft.getInstance().getTextureManager().register(nid, new DynamicTexture(() -> "talremex-art", ni));
            // A cover still fading out when the next one lands is dropped at once.
            release(oldArtId);
            oldArtId = artId;
            artId = nid;
            fade = oldArtId != null ? 0f : 1f;
            loadedUrl = l.url();
            dom = l.colors()[0];
            vib = l.colors()[1];
            mid = l.colors()[2];
            dk = l.colors()[3];
            pal = l.pal();
            TalreMexRadioMod.LOGGER.info("[Art] ok: {}", l.url());
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[Art] reg fail: {}", e.getMessage());
        }
    }

    private static void release(Identifier id) {
        if (id == null) return;
        Minecraft.getInstance().execute(() -> {
            try { Minecraft.getInstance().getTextureManager().release(id); }
            catch (Exception ignored) {}
        });
    }

    /** Drops both covers and any download under way, and goes back to the neutral palette. */
    public void clear() {
        generation.incrementAndGet();
        pending = null;
        release(artId);
        release(oldArtId);
        artId = null;
        oldArtId = null;
        fade = 1f;
        currentUrl = null;
        lastUrl = null;
        loadedUrl = null;
        dom = DEF_DOM;
        vib = DEF_VIB;
        mid = DEF_MID;
        dk = DEF_DK;
        pal = new int[][]{DEF_VIB, DEF_DOM};
    }

    /** Percent-encodes a file name for a URL path; a space becomes %20, not '+'. */
    public static String encodeUri(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public boolean isArtReady()          { return artId != null; }
    public Identifier getAlbumArtId()    { return artId; }
    public Identifier getOldArtId()      { return oldArtId; }
    public boolean isArtFading()         { return fade < 1f; }
    public float getArtFadeProgress()    { return fade; }
    public String getCurrentArtUrl()     { return currentUrl; }

    public int getDomR() { return dom[0]; }
    public int getDomG() { return dom[1]; }
    public int getDomB() { return dom[2]; }
    public int getVibR() { return vib[0]; }
    public int getVibG() { return vib[1]; }
    public int getVibB() { return vib[2]; }
    public int getMidR() { return mid[0]; }
    public int getMidG() { return mid[1]; }
    public int getMidB() { return mid[2]; }
    public int getDkR()  { return dk[0]; }
    public int getDkG()  { return dk[1]; }
    public int getDkB()  { return dk[2]; }

    // clear() can swap in the two-colour palette from a data service's thread while the HUD walks
    // the bars with the old size, so an index wraps around the palette read here.
    public int getPalSize()       { return pal.length; }
    public int getPalR(int i)     { int[][] p = pal; return p[i % p.length][0]; }
    public int getPalG(int i)     { int[][] p = pal; return p[i % p.length][1]; }
    public int getPalB(int i)     { int[][] p = pal; return p[i % p.length][2]; }
}
