/*
 * Checks each station's data service and the audio stream against the local StationServer, whose
 * clock the tests move on with advance to change songs. Gensokyo gives rating, listeners and ad
 * breaks. Listen.moe gets songs pushed over a WebSocket, or polled once the WebSocket is refused.
 * Rainwave gives the channel's song, album and played time. The stream test covers playback on the
 * audio device, volume, the visualizer and station switches. Config and services are reset before
 * and after every test, so each test starts on Gensokyo with J-pop.
 */
package com.talremex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talremex.client.model.SongInfo;
import com.talremex.client.service.ListenMoeDataService;
import com.talremex.client.service.RadioDataService;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.RainwaveDataService;
import com.talremex.client.service.SongHistory;

import java.util.Locale;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;

import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.sound.StandInLine;
import standin.sound.StandInMixer;
import standin.stations.StationServer;

class StationsTest {

    /**
     * Runs before and after each test, so a failing test leaves behind no refused WebSocket, no
     * running Listen.moe or Rainwave service, and no other station.
     */
    @BeforeEach
    @AfterEach
    void backToGensokyo() throws Exception {
        TestClient.get();
        TestClient.stations.setRefuseWebSocket(false);
        ListenMoeDataService.getInstance().reset();
        RainwaveDataService.getInstance().stop();
        TalreMexConfig.station = TalreMexConfig.RadioStation.GENSOKYO;
        TalreMexConfig.listenMoeService = TalreMexConfig.ListenMoeService.JPOP;
    }

    /** Moves the list's clock on until its song changes, and returns the new title. */
    private static String nextSong(String list) {
        StationServer st = TestClient.stations;
        String now = st.onAir(list).song().title();
        while (st.onAir(list).song().title().equals(now)) st.advance(5);
        return st.onAir(list).song().title();
    }

    @Test
    void gensokyoGivesRatingAndListenersAndKeepsTheAdBreakOutOfHistory() throws Exception {
        TestClient.get();
        StationServer st = TestClient.stations;
        RadioDataService svc = RadioDataService.getInstance();
        while (st.onAir("gensokyo").song().duration() == 0) nextSong("gensokyo");
        StationServer.Song expected = st.onAir("gensokyo").song();
        svc.fetchNow();
        assertTrue(TestClient.await(() -> svc.getCurrentSong() != null && expected.title().equals(svc.getCurrentSong().getTitle()), 15));
        SongInfo song = svc.getCurrentSong();
        // The rating has one decimal and uses Locale.ROOT, e.g. 4.26 gives "4.3/5" with a point,
        // not a comma.
        assertEquals(String.format(Locale.ROOT, "%.1f/5", expected.rating()), song.getRating());
        assertEquals(expected.timesRated(), song.getTimesRated());
        assertEquals(expected.circle(), song.getCircle());
        assertTrue(song.getListeners() > 0);

        while (st.onAir("gensokyo").song().duration() != 0) nextSong("gensokyo");
        String ad = st.onAir("gensokyo").song().title();
        svc.fetchNow();
        assertTrue(TestClient.await(() -> svc.getCurrentSong().isAdBreak(), 15));
        assertTrue(SongHistory.getList().stream().anyMatch(e -> e[0].equals(expected.title())));
        assertTrue(SongHistory.getList().stream().noneMatch(e -> e[0].equals(ad)));
        // Moves past the ad, so the shared server clock does not leave later tests on it.
        nextSong("gensokyo");
    }

    @Test
    void listenMoePushesTheNewSongOverTheWebSocket() throws Exception {
        TestClient.get();
        StationServer st = TestClient.stations;
        ListenMoeDataService lm = ListenMoeDataService.getInstance();
        // The station is set before start; the await needs a WebSocket subscriber and a first
        // song.
        TalreMexConfig.station = TalreMexConfig.RadioStation.LISTEN_MOE;
        lm.start();
        assertTrue(TestClient.await(() -> st.subscribers() > 0 && lm.getCurrentSong() != null, 15));
        assertEquals(st.onAir("jpop").song().title(), lm.getCurrentSong().getTitle());
        String next = nextSong("jpop");
        // The song poll is a minute away, so the new song can only come from the push.
        assertTrue(TestClient.await(() -> next.equals(lm.getCurrentSong().getTitle()), 5));
        // The listener count comes every 5 s.
        assertTrue(TestClient.await(() -> Math.abs(lm.getCurrentSong().getListeners() - st.listeners("jpop")) <= 1, 7));
    }

    @Test
    void listenMoePollsEvery15SecondsOnceTheWebSocketIsRefused() throws Exception {
        TestClient.get();
        StationServer st = TestClient.stations;
        ListenMoeDataService lm = ListenMoeDataService.getInstance();
        // The server refuses the WebSocket from the start, so later songs can only arrive by
        // polling.
        st.setRefuseWebSocket(true);
        TalreMexConfig.station = TalreMexConfig.RadioStation.LISTEN_MOE;
        lm.start();
        assertTrue(TestClient.await(() -> lm.getCurrentSong() != null, 10));
        // Three refusals, 3 s apart, before the fallback takes over.
        TestClient.await(() -> false, 8);
        // After the 8 s wait, the new song must arrive within 17 s, one 15 s poll plus margin,
        // with no subscriber left on the server.
        String next = nextSong("jpop");
        assertTrue(TestClient.await(() -> next.equals(lm.getCurrentSong().getTitle()), 17));
        assertEquals(0, st.subscribers());
    }

    @Test
    void rainwaveGivesTheChannelsSongPlayedTimeAndListeners() throws Exception {
        TestClient.get();
        StationServer st = TestClient.stations;
        RainwaveDataService rw = RainwaveDataService.getInstance();
        TalreMexConfig.station = TalreMexConfig.RadioStation.RAINWAVE;
        TalreMexConfig.rainwaveChannel = TalreMexConfig.RainwaveChannel.CHILL;
        // nextSong puts a fresh song on air, then 30 s pass on the server clock. The expected
        // played time is about 30 − 8 = 22 s, plus the real time spent waiting, within 2.
        nextSong("chill");
        st.advance(30);
        StationServer.OnAir onAir = st.onAir("chill");
        rw.start();
        // Played time is the server's, less the stream's 8 s delay.
        assertTrue(TestClient.await(() -> rw.getCurrentSong() != null && rw.getCurrentSong().getListeners() > 0
                && onAir.song().title().equals(rw.getCurrentSong().getTitle())
                && Math.abs(rw.getCurrentSong().getElapsedSeconds() - ((st.now() - onAir.startMs()) / 1000 - 8)) <= 2, 20));
        SongInfo song = rw.getCurrentSong();
        assertEquals(onAir.song().album(), song.getAlbum());
        // Listener count on the rainwave-chill mount, within one.
        assertTrue(Math.abs(song.getListeners() - st.listeners("rainwave-chill")) <= 1);
    }

    @Test
    void streamPlaysOnTheDeviceFollowsVolumeAndRestartsOnSwitch() throws Exception {
        var mc = TestClient.get();
        StationServer st = TestClient.stations;
        RadioStreamService rs = RadioStreamService.getInstance();
        // The device is the mixer named by StandInMixer.INFO; one source line on it means the
        // stream opened exactly one output.
        Mixer device = AudioSystem.getMixer(StandInMixer.INFO);
        assertTrue(TestClient.await(() -> "MP3".equals(rs.getStreamCodec()) && device.getSourceLines().length == 1, 15));
        assertEquals(128, rs.getStreamBitrate());
        assertEquals(1, st.streamClients("gensokyo"));
        StandInLine line = (StandInLine) device.getSourceLines()[0];
        long frames = line.framesPlayed();
        // Frames played over about one second must be near 44 100, between 30 000 and 70 000.
        TestClient.await(() -> false, 1);
        long perSecond = line.framesPlayed() - frames;
        assertTrue(perSecond > 30_000 && perSecond < 70_000, "played at 44.1 kHz pace: " + perSecond);

        double before = mc.options.getSoundSourceOptionInstance(SoundSource.RECORDS).get();
        // RECORDS volume set to 0.5 must reach the line's master gain as 20·log10(0.5) ≈ −6.02 dB
        // after one tick; the old volume is restored afterwards.
        mc.options.getSoundSourceOptionInstance(SoundSource.RECORDS).set(0.5);
        TestClient.ticks(1);
        FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        assertEquals(20 * Math.log10(0.5), gain.getValue(), 0.05);
        assertTrue(line.getLevel() > 0);
        mc.options.getSoundSourceOptionInstance(SoundSource.RECORDS).set(before);

        // Twenty visualizer steps of 0.05, about a second with the 50 ms sleeps, so at least one
        // band must rise above zero.
        for (int i = 0; i < 20; i++) {
            rs.tickVisualizer(0.05f);
            Thread.sleep(50);
        }
        float max = 0;
        for (float b : rs.getBands()) max = Math.max(max, b);
        assertTrue(max > 0, "visualizer bands move");

        // Two switches in a row, as a player skipping a station: the stream comes back on the last.
        TalreMexConfig.station = TalreMexConfig.RadioStation.LISTEN_MOE;
        rs.switchStation();
        TalreMexConfig.station = TalreMexConfig.RadioStation.RAINWAVE;
        TalreMexConfig.rainwaveChannel = TalreMexConfig.RainwaveChannel.GAME;
        rs.switchStation();
        // Only the last switch's mount may have a client, with gensokyo back at zero and still one
        // line on the device.
        assertTrue(TestClient.await(() -> st.streamClients("rainwave-game") == 1 && st.streamClients("gensokyo") == 0
                && device.getSourceLines().length == 1, 15));

        Thread.sleep(400);
        rs.stop();
        // Stopping must drop the client and close the line.
        assertTrue(TestClient.await(() -> st.streamClients("rainwave-game") == 0 && device.getSourceLines().length == 0, 10));
        assertFalse(rs.isPlaying());

        TalreMexConfig.station = TalreMexConfig.RadioStation.GENSOKYO;
        Thread.sleep(400);
        // Starting again on Gensokyo must reopen its mount.
        rs.start();
        assertTrue(TestClient.await(() -> st.streamClients("gensokyo") == 1, 15));
    }
}
