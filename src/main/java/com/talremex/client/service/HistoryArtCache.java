/*
 * Turns album-art URLs into 16×16 Minecraft textures for the history list without blocking the
 * caller. get returns a cached texture id when there is one. Otherwise it queues one download per
 * URL on a two-thread daemon pool, which fetches, decodes and scales the image and stores it as
 * PNG bytes in downloaded. A later get takes those bytes, creates the texture, passes its
 * registration to Minecraft's executor and caches the id, evicting the oldest entry once there are
 * more than 30.
 */
package com.talremex.client.service;

import com.mojang.blaze3d.platform.NativeImage;
import com.talremex.TalreMexRadioMod;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public class HistoryArtCache {

    private static final int SZ = 16;
    private static final int MAX_CACHE = 30;
    /** Kept in insertion order, so eviction drops the oldest texture. */
    private static final Map<String, Identifier> cache = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * URLs with a download queued or running. The entry is removed when the download ends,
     * whatever the outcome, so the next get queues a failed URL again.
     */
    private static final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    /**
     * Scaled PNG bytes waiting to become textures. get removes them when it uses them, and
     * invalidate drops them.
     */
    private static final Map<String, byte[]> downloaded = new ConcurrentHashMap<>();
    private static final ExecutorService exec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "TalreMex-HistArt");
        t.setDaemon(true);
        return t;
    });

    /**
     * Returns null until a texture exists for the URL, so callers keep calling until an id comes
     * back.
     */
    public static Identifier get(String url) {
        if (url == null || url.isEmpty()) return null;
        Identifier id = cache.get(url);
        if (id != null) return id;

        // Check if downloaded PNG is ready → register on main thread
        byte[] png = downloaded.remove(url);
        // remove gives the bytes to exactly one caller, so each download produces one texture.
        if (png != null) {
            try {
                NativeImage ni = NativeImage.read(new ByteArrayInputStream(png));
                Identifier nid = Identifier.fromNamespaceAndPath("talremex",
                        "hart_" + System.nanoTime() + "_" + url.hashCode());
                DynamicTexture texture = new DynamicTexture(() -> "talremex-hart", ni);
                try {
                    // Registration is passed to Minecraft's executor. The id is cached and
                    // returned right away, possibly before that task has run.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            Minecraft.getInstance().getTextureManager().register(nid, texture);
                        } catch (Exception e) {
                            TalreMexRadioMod.LOGGER.warn("[HistArt] reg fail: {}", e.getMessage());
                            try { ni.close(); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    TalreMexRadioMod.LOGGER.warn("[HistArt] schedule fail: {}", e.getMessage());
                    try { ni.close(); } catch (Exception ignored) {}
                    // If scheduling fails, nothing is cached and the bytes are already consumed,
                    // so the next get queues a fresh download.
                    return null;
                }
                cache.put(url, nid);
                evictIfNeeded();
                TalreMexRadioMod.LOGGER.info("[HistArt] ok: {}", url);
                return nid;
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.warn("[HistArt] reg fail: {}", e.getMessage());
            }
        }

        // putIfAbsent returns null only for the first caller, so at most one download per URL is
        // queued at a time.
        if (pending.putIfAbsent(url, true) == null) {
            TalreMexRadioMod.LOGGER.info("[HistArt] queue: {}", url);
            exec.submit(() -> download(url));
        }
        return null;
    }

    private static void evictIfNeeded() {
        // Runs after each insert, so the map holds at most 30 entries once this returns.
        if (cache.size() <= MAX_CACHE) return;
        String oldest = null;
        // Drops a single entry, the oldest one, once the size passes 30.
        synchronized (cache) { for (String k : cache.keySet()) { oldest = k; break; } }
        // invalidate also schedules the release of the texture.
        if (oldest != null) invalidate(oldest);
    }

    private static void download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", "TalreMexRadio/1.0");
            conn.setInstanceFollowRedirects(true);
            // Redirects are followed first. Any final status other than 200 ends quietly and
            // stores nothing.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }

            byte[] bytes;
            // Closed even when the read fails, so the connection is not left open.
            try (InputStream in = conn.getInputStream()) { bytes = in.readAllBytes(); }
            conn.disconnect();

            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // null means ImageIO had no reader for the bytes, so nothing is stored.
            if (img == null) return;

            // Squeezed to 16 by 16 with bilinear interpolation, whatever the source's aspect
            // ratio.
            BufferedImage scaled = new BufferedImage(SZ, SZ, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, SZ, SZ, null);
            g.dispose();

            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", pngOut);
            // Re-encoded as PNG because get decodes the bytes with NativeImage.read.
            downloaded.put(url, pngOut.toByteArray());
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[HistArt] dl fail {}: {}", url, e.getMessage());
        } finally {
            pending.remove(url);
        }
    }

    /**
     * Drops the cached id and any waiting bytes. The texture release runs on Minecraft's executor,
     * and its errors are ignored.
     */
    public static void invalidate(String url) {
        if (url == null || url.isEmpty()) return;
        Identifier id = cache.remove(url);
        if (id != null) {
            try {
                Minecraft.getInstance().execute(() -> {
                    try { Minecraft.getInstance().getTextureManager().release(id); }
                    catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
        downloaded.remove(url);
    }
}
