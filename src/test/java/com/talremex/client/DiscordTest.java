/*
 * Checks that the Discord presence service handshakes, and that its activity names the playing
 * song and the station. Pausing playback from the settings panel stops the service and closes its
 * pipe, and playing again restarts it. All checks read discord.log.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;
import com.talremex.client.service.DiscordRPCService;

import org.junit.jupiter.api.Test;

class DiscordTest {

    @Test
    void activityNamesSongAndStationAndStopsWithPlayback() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        DiscordRPCService rpc = DiscordRPCService.getInstance();
        // Waits up to 20 for both the running service and a song to name.
        assertTrue(TestClient.await(() -> rpc.isRunning() && RadioHudOverlay.currentSong() != null, 20));
        assertTrue(TestClient.log("discord.log").contains("handshake v=1"));
        SongInfo song = RadioHudOverlay.currentSong();
        // The state line must carry the stream format and the station name.
        assertTrue(TestClient.await(() -> TestClient.log("discord.log").contains(
                "details=\"" + song.getTitle() + "\" state=\"MP3 128kbps · Gensokyo Radio"), 20), "activity for the song on the station");

        // Stop, then play again, from the settings panel.
        TestClient.settings(true);
        // Zone 0 toggles playback; pausing must stop the presence service at once.
        TestClient.clickZone(0);
        assertFalse(rpc.isRunning());
        assertTrue(TestClient.await(() -> TestClient.log("discord.log").contains("pipe closed"), 5));
        Thread.sleep(400);
        // The same zone resumes playback, and the service runs again.
        TestClient.clickZone(0);
        assertTrue(rpc.isRunning());
        TestClient.settings(false);
    }
}
