/*
 * Runs AlbumArtManager end to end against a local HTTP server that serves one-colour PNG covers. A
 * song change queues the download on the manager's worker, and client ticks turn the finished
 * download into a registered texture and palette. A second song starts the crossfade, and clear
 * then drops the covers and restores the neutral palette. The radio data service is stopped for
 * the test and restarted in finally. A second test checks how cover file names are
 * percent-encoded.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talremex.client.model.SongInfo;
import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.RadioDataService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class AlbumArtTest {

    /** Serves a plain cover of the colour named by the path, e.g. /ff0000.png. */
    private static HttpServer coverServer() throws Exception {
        // Port 0 lets the OS pick a free port; the base URL later reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The six characters after the leading slash are parsed as hex RGB, so each path
            // yields a different uniform image.
            int rgb = Integer.parseInt(ex.getRequestURI().getPath().substring(1, 7), 16);
            BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 50; y++) for (int x = 0; x < 50; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            // The response length is sent up front because the whole PNG is already in memory.
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * The title carries the URL so every call is a new song, and a full http URL is used as the
     * cover name as it stands, so no base prefix is added.
     */
    private static String songWithCover(String url) {
        SongInfo song = SongInfo.fromSpotifyLocal("Title " + url, "Artist", "Album", 200, 10);
        song.setAlbumArtFilename(url);
        AlbumArtManager.getInstance().onSongChanged(song);
        return url;
    }

    @Test
    void songChangeGivesTextureAndPaletteThenCrossfadesAndClears() throws Exception {
        var mc = TestClient.get();
        // The station's own song changes would race the covers served here.
        RadioDataService.getInstance().stop();
        AlbumArtManager am = AlbumArtManager.getInstance();
        // Starts from the neutral palette; clear also bumps the generation, so a download left
        // over from an earlier test is dropped.
        am.clear();
        // Recorded so the final clear can be checked against the same neutral grey.
        int greyR = am.getDomR();
        HttpServer server = coverServer();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String red = songWithCover(base + "c81e1e.png");
            // The download finishes on the worker, but only tick on the client thread registers
            // it, so the loop ticks and sleeps, for up to 200 rounds.
            for (int i = 0; i < 200 && !am.isArtReady(); i++) { TestClient.ticks(1); Thread.sleep(20); }
            assertTrue(am.isArtReady());
            Identifier first = am.getAlbumArtId();
            assertTrue(mc.getTextureManager().isRegistered(first));
            assertEquals(red, am.getCurrentArtUrl());
            assertTrue(am.getDomR() > 150 && am.getDomG() < 60, "dominant colour from the cover");
            // A one-colour cover gives a single bucket: mid is its hue at brightness 0.35, dark at
            // 0.12 and vibrant at 0.6 or more, so dark < mid and mid stays below vibrant.
            assertTrue(am.getDkR() < am.getMidR() && am.getMidR() < am.getVibR() + 60);

            songWithCover(base + "1e1ec8.png");
            // Waits for the second cover to replace the first id, which is when show runs.
            for (int i = 0; i < 200 && am.getAlbumArtId() == first; i++) { TestClient.ticks(1); Thread.sleep(20); }
            // show sets fade to 0 because a previous cover exists, and the same tick raises it
            // only to 0.05.
            assertTrue(am.isArtFading());
            assertEquals(first, am.getOldArtId());
            assertTrue(am.getDomB() > 150 && am.getDomR() < 60);
            // The fade needs 20 steps of 0.05; 25 ticks leave spare ticks for the release that is
            // queued through Minecraft.execute.
            TestClient.ticks(25);
            assertFalse(am.isArtFading());
            assertFalse(mc.getTextureManager().isRegistered(first), "replaced cover released");

            Identifier second = am.getAlbumArtId();
            am.clear();
            // One tick for the releases that clear queued to run.
            TestClient.ticks(1);
            assertFalse(am.isArtReady());
            assertNull(am.getCurrentArtUrl());
            assertEquals(greyR, am.getDomR());
            assertFalse(mc.getTextureManager().isRegistered(second));
        } finally {
            // Restarts the service stopped at the start, even when an assertion failed.
            server.stop(0);
            RadioDataService.getInstance().start();
        }
    }

    @Test
    void encodeUriEncodesSpacesAsPercent20() {
        // URLEncoder turns a space into '+' and '&' into %26; encodeUri then swaps each '+' for
        // %20.
        assertEquals("Touhou%20Vol.%201%20%26%202.jpg", AlbumArtManager.encodeUri("Touhou Vol. 1 & 2.jpg"));
    }
}
