/*
 * Follows a Spotify session from the station switch to an ad break. On the way it covers the HUD's
 * pause and next buttons, a seek on the progress bar, the account name and the cover art, then
 * returns to Gensokyo. HUD clicks in the world go through the X pointer with
 * TestClient.playerClick. Results are read from SpotifyLocalService, AlbumArtManager,
 * RadioStreamService and spotify.log.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.SpotifyLocalService;

import org.junit.jupiter.api.Test;

class SpotifyTest {

    /**
     * Clicks the middle of a HUD zone {x, y, w, h, action} with X input.
     */
    private static void clickHud(int[] z) throws Exception {
        TestClient.playerClick(z[0] + z[2] / 2.0, z[1] + z[3] / 2.0);
    }

    @Test
    void followsTheSessionWithItsButtonsSeekAdAndCover() throws Exception {
        TestClient.get();
        TestClient.enterWorld();
        SpotifyLocalService sp = SpotifyLocalService.getInstance();
        AlbumArtManager art = AlbumArtManager.getInstance();
        RadioStreamService rs = RadioStreamService.getInstance();
        assertTrue(TestClient.await(() -> "MP3".equals(rs.getStreamCodec()), 15), "a stream plays");
        // The station button goes Gensokyo, Listen.moe, Rainwave, Spotify.
        TestClient.settings(true);
        while (TalreMexConfig.station != TalreMexConfig.RadioStation.SPOTIFY) TestClient.clickZone(8);
        TestClient.settings(false);
        // Spotify plays outside the game, so no stream connection is tried for it.
        assertTrue(TestClient.await(rs::isExternalPlayback, 10));
        // The log must hold no stream connect line with nothing after the colon, and the codec
        // from the earlier MP3 stream must be cleared.
        assertFalse(TestClient.log("latest.log").contains("[Stream] Connect: \n"));
        assertEquals("", rs.getStreamCodec(), "no codec left from the stream");
        assertTrue(TestClient.await(() -> sp.getCurrentSong() != null && sp.isSpotifyPlaying(), 15));
        String first = sp.getCurrentSong().getTitle();
        assertEquals("Steve", sp.getAccountName());
        assertTrue(TestClient.await(() -> art.isArtReady()
                && String.valueOf(art.getCurrentArtUrl()).startsWith("https://itunes.apple.com/art/"), 15), "cover from iTunes");

        // Zone 20 toggles between pause and play; zone 21 skips to the next track, which must
        // bring a new title.
        clickHud(TestClient.zone(20));
        assertTrue(TestClient.await(sp::isSpotifyPaused, 10));
        clickHud(TestClient.zone(20));
        assertTrue(TestClient.await(sp::isSpotifyPlaying, 10));
        clickHud(TestClient.zone(21));
        assertTrue(TestClient.await(() -> !first.equals(sp.getCurrentSong().getTitle()), 10));

        double[] bar = TestClient.hudBar("seekZone");
        // A click in the bar's middle must ask for half the duration, e.g. 201 s gives 100 by
        // integer division; the played time must then be within 3 s of it.
        int half = sp.getCurrentSong().getDuration() / 2;
        TestClient.playerClick(bar[0] + bar[2] / 2, bar[1] + bar[3] / 2);
        assertTrue(TestClient.await(() -> TestClient.log("spotify.log").contains("seek to " + half), 10));
        assertTrue(TestClient.await(() -> Math.abs(sp.getCurrentSong().getPlayed() - half) <= 3, 10));

        // The session's third track is an ad.
        clickHud(TestClient.zone(21));
        assertTrue(TestClient.await(() -> sp.getCurrentSong() != null && sp.getCurrentSong().isAdBreak(), 10));

        // Leaving Spotify stops playback; Play brings the radio back.
        TestClient.settings(true);
        // From Spotify the station button wraps round to Gensokyo, which does not start playing on
        // its own; zone 0 starts it, and MP3 must be reported again.
        TestClient.clickZone(8);
        assertEquals(TalreMexConfig.RadioStation.GENSOKYO, TalreMexConfig.station);
        assertFalse(rs.isPlaying());
        TestClient.clickZone(0);
        TestClient.settings(false);
        assertTrue(TestClient.await(() -> "MP3".equals(rs.getStreamCodec()), 15));
    }
}
