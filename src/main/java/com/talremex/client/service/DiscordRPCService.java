/*
 * Publishes the current song as a Discord activity over Discord's local IPC pipe. start opens the
 * first pipe that responds, sends a handshake frame and waits for a READY event before it pushes
 * the first activity. update builds a SET_ACTIVITY JSON frame from the song, the station and the
 * stream details, and it skips the send when nothing visible changed within 15 seconds. tick is
 * called from outside; it forces a refresh every 15 seconds while connected, and after a failure
 * it retries start once 5 seconds have passed while the stream plays. A write failure closes the
 * pipe, clears running and arms that retry timer.
 */
package com.talremex.client.service;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.TalreMexConfig;
import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps a single local IPC connection to Discord. The lock serialises activity updates between
 * tick and direct update calls, and the close in stop.
 */
public class DiscordRPCService {

    /**
     * Created lazily by getInstance. The second null check inside the class lock stops two racing
     * threads from each creating an instance.
     */
    private static DiscordRPCService inst;
    private RandomAccessFile rpc;
    /**
     * Read without the lock by tick and isRunning. It is set true only after READY arrives, and it
     * is cleared on a failed update and by stop.
     */
    private volatile boolean running;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Values from the last sent activity, which update compares against to skip identical resends.
     * tick and stop blank the first three so that the next update sends.
     */
    private String lastArtist = "", lastTitle = "", lastStation = "", lastArtUrl = "";
    private boolean lastPausedState = false;
    /**
     * startTime is the session start in epoch seconds, set on READY. lastUpdateTime is in
     * milliseconds and marks the last send attempt.
     */
    private long startTime, lastUpdateTime = 0;
    private static final long REFRESH_MS = 15000, RECONNECT_MS = 5000;
    /**
     * Zero keeps tick from calling start. A failed start or update sets it to the current time,
     * and a successful handshake sets it back to zero.
     */
    private long lastReconnectTry = 0;
    private int currentPipe = -1;

    public static DiscordRPCService getInstance() {
        if (inst == null) {
            synchronized (DiscordRPCService.class) {
                if (inst == null) inst = new DiscordRPCService();
            }
        }
        return inst;
    }

    public void start() {
        if (!TalreMexConfig.showDiscordRPC) return;
        if (running) return;
        try {
            // Tries pipe names 0 to 9 in order and keeps the first one that opens. Each failed
            // open is logged only at debug level.
            for (int i = 0; i < 10; i++) {
                String pipePath = "\\\\.\\pipe\\discord-ipc-" + i;
                try {
                    rpc = new RandomAccessFile(pipePath, "rw");
                    currentPipe = i;
                    TalreMexRadioMod.LOGGER.info("[DiscordRPC] Pipe#{}", i);
                    break;
                } catch (IOException e) {
                    TalreMexRadioMod.LOGGER.debug("[DiscordRPC] {}: {}", i, e.toString());
                }
            }
            // No pipe opened. Recording the time lets tick retry once more than 5 seconds have
            // passed.
            if (rpc == null) {
                TalreMexRadioMod.LOGGER.warn("[DiscordRPC] No pipe");
                lastReconnectTry = System.currentTimeMillis();
                return;
            }
            // Opcode 0 is the handshake frame. A READY event must come back before any activity
            // frame is sent.
            send(0, "{\"v\":1,\"client_id\":\"YOUR_DISCORD_CLIENT_ID\"}");
            // Waits through at most 10 frames for READY. A null from read ends the wait: end of
            // stream, a bad length or an I/O error.
            for (int i = 0; i < 10; i++) {
                String resp = read();
                if (resp == null) {
                    TalreMexRadioMod.LOGGER.warn("[DiscordRPC] EOF at {}", i);
                    break;
                }
                if (i == 0) TalreMexRadioMod.LOGGER.info("[DiscordRPC] R: {}", resp.length() > 200 ? resp.substring(0, 200) + "..." : resp);
                if (resp.contains("\"evt\":\"READY\"")) {
                    running = true;
                    startTime = System.currentTimeMillis() / 1000;
                    lastReconnectTry = 0;
                    TalreMexRadioMod.LOGGER.info("[DiscordRPC] Ready");
                    // Sends the current song at once instead of waiting for the next refresh from
                    // tick.
                    update(RadioHudOverlay.currentSong());
                    return;
                }
            }
            TalreMexRadioMod.LOGGER.warn("[DiscordRPC] No READY");
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[DiscordRPC] start: {}", e.getMessage());
        }
        // Reached on every failure path: no READY within 10 frames, an early end of stream, or an
        // exception.
        close();
        running = false;
        lastReconnectTry = System.currentTimeMillis();
    }

    /**
     * Sends one SET_ACTIVITY frame, or returns early when nothing shown has changed. A null song
     * gives an empty artist and title and a zero duration and listener count; an ad break blanks
     * the artist, title and duration but keeps the listener count.
     */
    public void update(SongInfo s) {
        lock.lock();
        try {
            // Checked under the lock that stop takes to close, so the pipe cannot go away mid-send.
            if (!running || rpc == null) return;
            boolean isAd = s != null && s.isAdBreak();
            String artist = !isAd && s != null && s.getArtist() != null ? s.getArtist() : "";
            String title = !isAd && s != null && s.getTitle() != null ? s.getTitle() : "";
            long dur = !isAd && s != null ? s.getDuration() : 0;
            int listeners = s != null ? s.getListeners() : 0;
            String station = stationName();
            String stationKey = stationKey();
            String artUrl = AlbumArtManager.getInstance().getCurrentArtUrl();
            if (artUrl == null) artUrl = "";

            RadioStreamService svc = RadioStreamService.getInstance();
            String codec = svc.getStreamCodec() != null ? svc.getStreamCodec() : "";
            int bitrate = svc.getStreamBitrate();
            // Codec MP3 at 128 gives "MP3 128kbps · ", a bitrate of 0 gives "MP3 · ", and an empty
            // codec gives no prefix at all.
            String tech = !codec.isEmpty() ? codec + (bitrate > 0 ? " " + bitrate + "kbps" : "") + " · " : "";

            boolean isSpotifyPaused = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY
                    && SpotifyLocalService.getInstance().isSpotifyPaused();
            // A flip in the Spotify pause state forces a send even when the song is the same. The
            // new state is stored before the skip check, so each flip counts only once.
            boolean pauseChanged = isSpotifyPaused != lastPausedState;
            lastPausedState = isSpotifyPaused;

            // Skips only when every shown field matches and the last send was under 15 seconds
            // ago. An unchanged activity is therefore still resent about every 15 seconds.
            if (artist.equals(lastArtist) && title.equals(lastTitle) && station.equals(lastStation)
                    && artUrl.equals(lastArtUrl) && !pauseChanged
                    && System.currentTimeMillis() - lastUpdateTime < REFRESH_MS) return;
            lastArtist = artist; lastTitle = title; lastStation = station; lastArtUrl = artUrl;
            lastUpdateTime = System.currentTimeMillis();

            long now = System.currentTimeMillis() / 1000;
            long elapsed = s != null ? s.getElapsedSeconds() : 0;
            // With a known duration, the start is moved back by the elapsed time. For example, now
            // 1000, elapsed 30 and duration 180 give start 970 and end 1150. Without a duration,
            // the session start is used and no end is sent.
            long trackStart = dur > 0 ? now - elapsed : startTime;
            long trackEnd = dur > 0 ? trackStart + dur : 0;
            long sessionSec = now - startTime;
            String sessionStr = formatDuration(sessionSec);

            String listenersStr = "";
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                String accName = SpotifyLocalService.getInstance().getAccountName();
                if (!accName.isEmpty()) listenersStr = " · ♫ " + accName;
            } else if (listeners > 0) {
                listenersStr = " · ♫ " + listeners;
            }
            String details;
            if (isAd) {
                details = "♪ Музыкальная пауза";
            } else {
                details = title.isEmpty() ? "TalreMex Radio" : title;
            }
            // State line: codec prefix, station, listener or account suffix, then the session
            // length counted from READY.
            String state = tech + station + listenersStr
                    + " · radio-mod.example | " + sessionStr;

            StringBuilder p = new StringBuilder(1024)
                .append("{\"cmd\":\"SET_ACTIVITY\",\"nonce\":\"")
                .append(String.format("%016x", System.nanoTime() & 0xFFFFFFFFFFFFL))
                .append("\",\"args\":{\"pid\":")
                .append(ProcessHandle.current().pid())
                .append(",\"activity\":{\"details\":\"")
                .append(esc(details))
                .append("\",\"state\":\"")
                .append(esc(state))
                .append("\",\"type\":2");

            p.append(",\"timestamps\":{");
            // While Spotify is paused, timestamps are written only if the duration is known and
            // elapsed is not negative; otherwise the timestamps object stays empty.
            if (!isSpotifyPaused) {
                p.append("\"start\":").append(trackStart);
                if (trackEnd > 0) p.append(",\"end\":").append(trackEnd);
            } else if (dur > 0 && elapsed >= 0) {
                long remaining = dur - elapsed;
                p.append("\"start\":").append(now - elapsed)
                  .append(",\"end\":").append(now + remaining);
            }
            p.append("}");

            // Uses the album art URL when there is one, otherwise the station's asset key.
            String largeImg = !artUrl.isEmpty() ? artUrl : stationKey;
            String largeText = isAd ? "Gensokyo Radio - Музыкальная пауза" : (artist.isEmpty() ? title : artist + " - " + title);
            p.append(",\"assets\":{")
                .append("\"large_image\":\"").append(esc(largeImg)).append("\",")
                .append("\"large_text\":\"").append(esc(largeText)).append("\",")
                .append("\"small_image\":\"").append(stationKey).append("\",")
                .append("\"small_text\":\"").append(esc(station)).append("\"")
                .append("}");

            // Closes the activity, args and root objects.
            p.append("}}}");
            send(1, p.toString());
        } catch (IOException e) {
            TalreMexRadioMod.LOGGER.warn("[DiscordRPC] update: {}", e.getMessage());
            running = false;
            close();
            lastReconnectTry = System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Asset keys for the known stations; every other station falls through to the default key.
     */
    private static String stationKey() {
        return switch (TalreMexConfig.station) {
            case LISTEN_MOE -> "listenmoe";
            case RAINWAVE -> "rainwave";
            case SPOTIFY -> "spotify";
            default -> "gensokyo";
        };
    }

    /**
     * 3725 gives "1h 2m" (seconds are dropped once hours show), 125 gives "2m 5s", and 45 gives
     * "45s".
     */
    private static String formatDuration(long totalSec) {
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    /**
     * Stops when the config turns RPC off. Otherwise it refreshes a live connection or retries a
     * failed one.
     */
    public void tick() {
        if (!TalreMexConfig.showDiscordRPC) { if (running) stop(); return; }
        if (running && rpc != null) {
            if (System.currentTimeMillis() - lastUpdateTime > REFRESH_MS) {
                lock.lock();
                // Blanking the cached fields under the lock makes the next update send even when
                // the song is unchanged.
                try { lastArtist = ""; lastTitle = ""; lastStation = ""; } finally { lock.unlock(); }
                update(RadioHudOverlay.currentSong());
            }
        } else {
            // Retries only after a recorded failure, only once more than 5 seconds have passed,
            // and only while the stream is playing.
            if (lastReconnectTry > 0 && System.currentTimeMillis() - lastReconnectTry > RECONNECT_MS
                    && RadioStreamService.getInstance().isPlaying()) {
                start();
            }
        }
    }

    /**
     * Frames each message as an 8-byte little-endian header (opcode, then payload byte length)
     * followed by the UTF-8 payload. A 20-byte payload becomes a 28-byte write.
     */
    private void send(int op, String data) throws IOException {
        byte[] payload = data.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op);
        buf.putInt(payload.length);
        buf.put(payload);
        buf.flip();
        byte[] bytes = new byte[buf.limit()];
        buf.get(bytes);
        rpc.write(bytes);
    }

    /**
     * Returns one frame's payload as text. It returns null if the stream ends before a full
     * header, if the length is outside 1 to 65536, or on an I/O error. A body cut short by end of
     * stream returns only the bytes received.
     */
    private String read() {
        try {
            byte[] header = new byte[8];
            int r = 0;
            while (r < 8) {
                int n = rpc.read(header, r, 8 - r);
                if (n < 0) return null;
                r += n;
            }
            ByteBuffer hbuf = ByteBuffer.wrap(header, 0, 8).order(ByteOrder.LITTLE_ENDIAN);
            hbuf.getInt(); // opcode, not used
            int len = hbuf.getInt();
            if (len <= 0 || len > 65536) return null;
            byte[] data = new byte[len];
            r = 0;
            while (r < len) {
                int n = rpc.read(data, r, len - r);
                if (n < 0) break;
                r += n;
            }
            return new String(data, 0, r, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Escapes quotes, backslashes, newlines and tabs for a JSON string. It drops carriage returns
     * and every other character below 0x20.
     */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"'  -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> {}
                case '\t' -> sb.append("\\t");
                default   -> { if (c >= 0x20) sb.append(c); }
            }
        }
        return sb.toString();
    }

    public void stop() {
        if (!running) return;
        // running is cleared before the lock is taken, so an update that gets the lock later
        // returns at its check. An update already sending finishes before close runs.
        running = false;
        lock.lock();
        try { close(); } finally { lock.unlock(); }
        lastArtist = ""; lastTitle = ""; lastStation = "";
        TalreMexRadioMod.LOGGER.info("[DiscordRPC] Stopped");
    }

    /**
     * Ignores close errors and always leaves rpc null and currentPipe at -1.
     */
    private void close() {
        try {
            if (rpc != null) rpc.close();
        } catch (IOException ignored) {}
        rpc = null;
        currentPipe = -1;
    }

    private static String stationName() {
        return switch (TalreMexConfig.station) {
            case LISTEN_MOE -> "Listen.moe";
            case RAINWAVE -> "Rainwave";
            case SPOTIFY -> "Spotify";
            default -> "Gensokyo Radio";
        };
    }

    /**
     * True only after READY was received and while the pipe is still open.
     */
    public boolean isRunning() { return running && rpc != null; }
}
