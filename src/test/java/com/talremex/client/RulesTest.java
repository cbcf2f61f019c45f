/*
 * Checks mod rules that need no screen: clamping and per-key fallback when the config loads, and
 * the debounced config save. Also covers listen-time credit and formatting, the history and
 * favourites caps, duplicate rules and cover URLs, and reading ratings under a comma-decimal
 * locale. Tests that change the config file or static state restore it in finally.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.talremex.client.model.SongInfo;
import com.talremex.client.service.Favorites;
import com.talremex.client.service.ListenStats;
import com.talremex.client.service.SongHistory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * The properties file that load reads and save writes.
     */
    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("talremex-radio.properties");
    }

    @Test
    void configLoadClampsEachValueAndFallsBackPerKey() throws Exception {
        TestClient.get();
        // The file's text and the language are kept so finally can restore both.
        String kept = Files.readString(configFile());
        String language = TalreMexConfig.language;
        try {
            // Out-of-range and invalid values: 1.5 becomes 1, 2 becomes 5, 0 becomes 0.01;
            // lower-case top_left and showRating=yes fall back to their defaults; de leaves the
            // language as it was; CHILL is accepted.
            Files.writeString(configFile(), "volume=1.5\npollIntervalSec=2\nhudOpacity=0\nhudPosition=top_left\n"
                    + "language=de\nshowRating=yes\nrainwaveChannel=CHILL\n");
            TalreMexConfig.load();
            assertEquals(1f, TalreMexConfig.volume);
            assertEquals(5, TalreMexConfig.pollIntervalSec);
            assertEquals(0.01f, TalreMexConfig.hudOpacity);
            assertEquals(TalreMexConfig.HudPosition.TOP_RIGHT, TalreMexConfig.hudPosition);
            assertEquals(language, TalreMexConfig.language);
            assertFalse(TalreMexConfig.showRating);
            assertEquals(TalreMexConfig.RainwaveChannel.CHILL, TalreMexConfig.rainwaveChannel);
        } finally {
            Files.writeString(configFile(), kept);
            TalreMexConfig.load();
        }
    }

    @Test
    void saveWaitsHalfASecondAfterTheLastChange() throws Exception {
        TestClient.get();
        float volume = TalreMexConfig.volume;
        // Saving first makes the file match the current state, so any later difference comes from
        // the change.
        TalreMexConfig.save();
        String before = Files.readString(configFile());
        try {
            // Picks a value that differs from the current one, so the write shows up in the file.
            TalreMexConfig.volume = volume == 0.3f ? 0.4f : 0.3f;
            TalreMexConfig.markDirty();
            Thread.sleep(300);
            TalreMexConfig.markDirty();
            Thread.sleep(300);
            // 600 ms after the first change but only 300 after the last, so nothing has been
            // written yet.
            TalreMexConfig.tickSave();
            assertEquals(before, Files.readString(configFile()), "300 ms after the last change");
            Thread.sleep(300);
            // Now 600 ms after the last change, past half a second, so tickSave writes.
            TalreMexConfig.tickSave();
            assertTrue(Files.readString(configFile()).contains("volume=" + TalreMexConfig.volume));
        } finally {
            TalreMexConfig.volume = volume;
            TalreMexConfig.save();
        }
    }

    @Test
    void listenStatsCreditWholeSecondsToTheStationLeft() throws Exception {
        TestClient.get();
        // 3725 s is 1 h 2 min 5 s; with hours shown, the seconds are dropped.
        assertEquals("1h 02m", ListenStats.formatTime(3725));
        assertEquals("2m 05s", ListenStats.formatTime(125));
        assertEquals("45s", ListenStats.formatTime(45));
        ListenStats.tick();
        long gensokyo = ListenStats.getSeconds("GENSOKYO");
        long rainwave = ListenStats.getSeconds("RAINWAVE");
        // Longer than a second, so at least one whole second is there to credit.
        Thread.sleep(1100);
        try {
            TalreMexConfig.station = TalreMexConfig.RadioStation.RAINWAVE;
            // Switching station and ticking credits the elapsed time to Gensokyo, the station
            // left; Rainwave gains nothing.
            ListenStats.tick();
            assertTrue(ListenStats.getSeconds("GENSOKYO") >= gensokyo + 1);
            assertEquals(rainwave, ListenStats.getSeconds("RAINWAVE"), "a new session starts at nothing");
        } finally {
            TalreMexConfig.station = TalreMexConfig.RadioStation.GENSOKYO;
            // Back to Gensokyo, with a tick so that session starts afresh.
            ListenStats.tick();
        }
    }

    private static SongInfo song(String title) {
        SongInfo s = SongInfo.fromSpotifyLocal(title, "Artist", "Album", 100, 0);
        // A Gensokyo song, so a cover name gets the Gensokyo cover base.
        s.setStation("GENSOKYO");
        return s;
    }

    @Test
    void historyKeepsTheTwentyNewestAndNoRepeatInARow() {
        SongHistory.clear();
        // 25 songs added, newest first: only 20 remain, Song 24 at index 0 down to Song 5 at index
        // 19.
        for (int i = 0; i < 25; i++) SongHistory.add(song("Song " + i));
        assertEquals(20, SongHistory.getList().size());
        assertEquals("Song 24", SongHistory.getList().get(0)[0]);
        assertEquals("Song 5", SongHistory.getList().get(19)[0]);
        // The same title as the newest is not added again, so Song 23 stays at index 1.
        SongHistory.add(song("Song 24"));
        assertEquals("Song 23", SongHistory.getList().get(1)[0]);
        // A title that is not the newest is added to the top, even though it appears further down.
        SongHistory.add(song("Song 23"));
        assertEquals("Song 23", SongHistory.getList().get(0)[0]);
        SongHistory.clear();
    }

    @Test
    void favoritesKeepFiftyWithoutDuplicatesAndBuildCoverUrls() {
        while (!Favorites.getList().isEmpty()) Favorites.remove(0);
        // 55 added with a cap of 50: Fav 0 to Fav 4 are dropped, and Fav 54 is first.
        for (int i = 0; i < 55; i++) Favorites.addDirect("Fav " + i, "Artist", "", "", "");
        assertEquals(50, Favorites.getList().size());
        assertEquals("Fav 54", Favorites.getList().get(0)[0]);
        assertFalse(Favorites.contains("Fav 4", "Artist"));
        // Adding titles already present, through either method, leaves the size at 50 and the
        // order unchanged.
        Favorites.add(song("Fav 54"));
        Favorites.addDirect("Fav 53", "Artist", "", "", "");
        assertEquals(50, Favorites.getList().size());
        assertEquals("Fav 54", Favorites.getList().get(0)[0]);

        SongInfo cover = song("With cover");
        cover.setAlbumArtFilename("my album.jpg");
        Favorites.add(cover);
        // The stored cover URL is the Gensokyo base plus the file name, with the space encoded as
        // %20.
        assertEquals("https://gensokyoradio.net/images/albums/200/my%20album.jpg", Favorites.getList().get(0)[4]);
        while (!Favorites.getList().isEmpty()) Favorites.remove(0);
    }

    @Test
    void ratingsReadBackUnderACommaDecimalLocale() {
        Locale kept = Locale.getDefault();
        // Germany's locale uses a comma as the decimal separator, which would break number text
        // written or read with the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(4.5, SongInfo.fromRainwave(JsonParser.parseString("{\"title\":\"A\",\"rating\":4.46}").getAsJsonObject(), 1).getRatingValue());
            assertEquals(2.5, SongInfo.fromListenMoe(JsonParser.parseString("{\"title\":\"B\",\"played\":10}").getAsJsonObject()).getRatingValue());
        } finally {
            Locale.setDefault(kept);
        }
    }
}
