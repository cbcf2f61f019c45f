/*
 * Checks that two settings-panel buttons open links through the client's browser hook, which
 * writes each opened link to browser.log. The first opens the author's page; the second opens a
 * YouTube search for the current song.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BrowserTest {

    @Test
    void authorPageAndYouTubeSearchReachTheBrowser() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        // A current song is needed because the search query is built from it.
        assertTrue(TestClient.await(() -> RadioHudOverlay.currentSong() != null, 15));
        TestClient.settings(true);
        TestClient.clickZone(7);
        assertTrue(TestClient.await(() -> TestClient.log("browser.log").contains("open https://author.example/profile"), 5));

        SongInfo song = RadioHudOverlay.currentSong();
        TestClient.clickZone(12);
        // URLEncoder turns spaces into '+', the form the logged search query must contain.
        String query = URLEncoder.encode(song.getArtist() + " " + song.getTitle(), StandardCharsets.UTF_8);
        assertTrue(TestClient.await(() -> TestClient.log("browser.log")
                .contains("open https://www.youtube.com/results?search_query=" + query), 5));
        TestClient.settings(false);
    }
}
