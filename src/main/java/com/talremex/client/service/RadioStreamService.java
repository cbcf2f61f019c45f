/*
 * Streams MP3 internet radio over HTTP, decodes it with JLayer into 16-bit PCM, plays it through a
 * Java Sound line, and feeds a 32-band spectrum visualizer. A single shared instance is driven by
 * start, stop, toggle and switchStation, which are synchronized on it and launch a daemon thread
 * running play; that thread keeps reconnecting until it is stopped, interrupted or replaced as the
 * current thread. The stream thread writes FFT band targets, and tickVisualizer, given elapsed
 * seconds by its caller, eases the bars and peak markers toward those targets. The Spotify station
 * only flips state flags and opens no stream.
 */
package com.talremex.client.service;

import com.talremex.TalreMexRadioMod;
import com.talremex.client.I18n;
import com.talremex.client.TalreMexConfig;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamErrors;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;

public class RadioStreamService {

    private static final String GENSOKYO_URL = "https://stream.gensokyoradio.net/1";
    private static final String LISTEN_MOE_JPOP = "https://listen.moe/fallback";
    private static final String LISTEN_MOE_KPOP = "https://listen.moe/kpop/fallback";
    private static final String RAINWAVE_BASE = "https://relay.rainwave.cc/";

    public static final int BANDS = 32;
    private static final int FFT_SIZE = 1024;

    private static final RadioStreamService INSTANCE = new RadioStreamService();

    /**
     * Set true as soon as playback is requested, before any connection exists, so it means "should
     * be playing"; connectionOk tracks whether a stream was actually obtained.
     */
    private volatile boolean playing = false;
    private volatile boolean starting = false;
    private volatile float volume = 0.7f;
    private volatile String status = "";
    private volatile boolean connectionOk = false;
    private volatile Thread thread;
    /**
     * Checked by both play loops to exit; set by stop and switchStation, and cleared only in
     * doStart just before a new stream thread is created.
     */
    private volatile boolean stopped = false;
    /**
     * stop and doStart clear this, so a stop issued while the switch helper is still waiting
     * cancels the delayed restart.
     */
    private volatile boolean switchPending = false; // restart pending after a station switch
    /**
     * Opened lazily by init on the stream thread and nulled by closeLine; writes and closes
     * synchronize on the line object itself, not on the service.
     */
    private volatile SourceDataLine line;
    private volatile FloatControl gain;
    
    // External playback mode (Spotify) - stream managed by external app
    private volatile boolean externalPlayback = false;
    /**
     * Smoothed RMS of the decoded samples on a 0 to 1 scale, where 1 is full-scale 16-bit audio.
     */
    private volatile float audioLevel = 0;
    private volatile String streamCodec = "";
    private volatile int streamBitrate = 0;

    /**
     * Lock rules: bands guards bands, bandsTarget guards itself, and peak guards both peak and
     * peakSpeed.
     */
    private final float[] bands = new float[BANDS];
    private final float[] bandsTarget = new float[BANDS]; // FFT target values
    private final float[] peak = new float[BANDS];
    private final float[] peakSpeed = new float[BANDS];
    /**
     * start, stream stop and toggle ignore calls within 300 ms of the last successful start or
     * stop; e.g. a start at t=1000 followed by a toggle at t=1200 does nothing.
     */
    private volatile long lastToggleTime = 0;  // Anti-spam debounce
    private static final long DEBOUNCE_MS = 300;
    /**
     * Defaults used until init replaces them with the first decoded frame's rate and channel
     * count.
     */
    private volatile int sampleRate = 44100;
    private volatile int channels = 2;

    // FFT buffers and state
    private final float[] fftBuf = new float[FFT_SIZE];
    private final float[] fftImag = new float[FFT_SIZE];
    private final float[] fftMag = new float[FFT_SIZE / 2];
    private final float[] fftTargets = new float[BANDS];
    /**
     * Count of mono samples gathered in fftBuf; an FFT runs each time it reaches 1024.
     */
    private volatile int fftPos = 0;
    
    // Auto Gain Control state
    private float agcGain = 1.0f;
    /**
     * The gain is steered toward AGC_TARGET divided by the spectrum RMS, capped at AGC_MAX, moving
     * 5% of the gap per FFT block.
     */
    private static final float AGC_TARGET = 0.015f;
    private static final float AGC_MAX = 5.0f;
    private static final float AGC_SMOOTH = 0.05f;

    public static RadioStreamService getInstance() { return INSTANCE; }
    private RadioStreamService() { }

    /**
     * Debounced entry point; the actual start logic is in doStart, which the switch helper also
     * calls.
     */
    public synchronized void start() {
        long now = System.currentTimeMillis();
        if (now - lastToggleTime < DEBOUNCE_MS) return;
        
        doStart();
    }
    
    /**
     * Callers must hold this instance's monitor: start is synchronized, and the switch helper
     * calls it inside synchronized(this).
     */
    private void doStart() {
        switchPending = false;
        if (playing || starting) return;
        
        // No thread is started here, so stop and switchStation recognise this mode by
        // externalPlayback alone.
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
            // Spotify: just mark as playing
            // The actual audio is handled by external Spotify app
            externalPlayback = true;
            playing = true;
            connectionOk = true;
            status = I18n.t("status.playing");
            lastToggleTime = System.currentTimeMillis();
            return;
        }
        
        // Wait for old stream to finish before starting new
        if (thread != null && thread.isAlive()) {
            stopped = true;
            thread.interrupt();
            closeLine();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Log but don't propagate - we're in a state where continuing is okay
                TalreMexRadioMod.LOGGER.debug("[doStart] Thread join interrupted: {}", e.getMessage());
            }
        }
        
        // starting only guards this synchronized section; playing stays true while the new thread
        // connects.
        starting = true;
        stopped = false;
        playing = true;
        status = I18n.t("status.connecting");
        lastToggleTime = System.currentTimeMillis();
        // The field is assigned before start so the new thread's thread == me check passes on its
        // first iteration.
        thread = new Thread(this::play, "TalreMexRadio-Stream");
        thread.setDaemon(true);
        thread.start();
        starting = false;
    }

    /**
     * Spotify mode returns before the debounce, so it can always be stopped immediately.
     */
    public synchronized void stop() {
        switchPending = false;
        
        // Handle Spotify external playback
        if (externalPlayback) {
            externalPlayback = false;
            playing = false;
            starting = false;
            connectionOk = false;
            status = "";
            streamCodec = "";
            streamBitrate = 0;
            return;
        }
        
        // Debounce applies only to stopping a real stream.
        long now = System.currentTimeMillis();
        if (now - lastToggleTime < DEBOUNCE_MS) return;
        lastToggleTime = now;
        
        stopped = true;
        playing = false;
        starting = false;
        connectionOk = false;
        status = "";
        streamCodec = "";
        streamBitrate = 0;
        // The line is closed before the interrupt so a write blocked in the stream thread returns
        // and the thread can reach its loop checks.
        closeLine();
        if (thread != null) thread.interrupt();
    }

    /**
     * Reads the config on every call, so play picks up the selected station and sub-service each
     * time it reconnects. For Rainwave the configured stream key gets ".mp3" appended to the relay
     * base.
     */
    private String getStreamUrl() {
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) return ""; // Spotify has no stream URL
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE)
            return (TalreMexConfig.listenMoeService == TalreMexConfig.ListenMoeService.KPOP) ? LISTEN_MOE_KPOP : LISTEN_MOE_JPOP;
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.RAINWAVE)
            return RAINWAVE_BASE + TalreMexConfig.rainwaveStreamKey() + ".mp3";
        return GENSOKYO_URL;
    }

    /**
     * The debounce is checked here and again inside start or stop, with stop skipping it in
     * Spotify mode.
     */
    public synchronized void toggle() {
        long now = System.currentTimeMillis();
        if (now - lastToggleTime < DEBOUNCE_MS) return;
        
        // On Spotify, start and stop switch the external playback state instead of a stream.
        if (playing) stop(); else start();
    }

    /**
     * Unlike start and stop, switching is not debounced, so rapid switches are handled through
     * switchPending and the old-thread join instead.
     */
    public synchronized void switchStation() {
        // Handle Spotify external playback
        if (externalPlayback) {
            externalPlayback = false;
            playing = false;
            starting = false;
            connectionOk = false;
            status = "";
            streamCodec = "";
            streamBitrate = 0;
            resetVisualizer();
            thread = null;
            switchPending = false;
            return;
        }
        
        // Remember if we were playing BEFORE switch - start will handle UI state. A restart still
        // pending from a switch a moment ago counts as playing, so a quick second switch keeps it.
        boolean wasPlaying = playing || switchPending;
        
        // Stop current stream (sets playing=false, closes line)
        stopped = true;
        playing = false;
        starting = false;
        connectionOk = false;
        status = "";
        streamCodec = "";
        streamBitrate = 0;
        // Clears the bars, peaks, FFT fill position and AGC so the new station starts from zero.
        resetVisualizer();
        closeLine();
        
        // The old thread stays the current one until the restart replaces it, so a second switch
        // in the meantime waits for it to end as well.
        Thread old = thread;
        
        // If stop runs before the helper thread reaches its synchronized block, this flag is
        // cleared and no restart happens.
        switchPending = wasPlaying;
        
        if (wasPlaying) {
            // Was playing - start new stream once the old thread has ended
            new Thread(() -> {
                // Interrupt old thread
                if (old != null) {
                    old.interrupt();
                    try {
                        // The join of up to 3 s happens outside the monitor, so start, stop and
                        // getters are not blocked meanwhile.
                        old.join(3000);
                    } catch (InterruptedException e) {
                        TalreMexRadioMod.LOGGER.debug("[switchStation] Old thread join interrupted: {}", e.getMessage());
                    }
                }
                
                // Inside the lambda, this is the service instance, so this takes the same monitor
                // as the synchronized methods.
                synchronized (this) {
                    if (!switchPending) return;
                    doStart();
                }
            }, "TalreMexRadio-Switch").start();
        } else {
            // Not playing - just interrupt old thread (don't start new)
            if (old != null) {
                // stopped is already true, so the interrupt only hastens the old thread's exit.
                old.interrupt();
            }
        }
    }

    public boolean isPlaying() { return playing; }
    public boolean getConnectionOk() { return connectionOk; }
    public boolean isExternalPlayback() { return externalPlayback; }
    public String getStatus() { return status; }
    public float getVolume() { return volume; }
    public float getAudioLevel() { return audioLevel; }
    public String getStreamCodec() { return streamCodec; }
    public int getStreamBitrate() { return streamBitrate; }

    /**
     * Returns a copy taken under the lock so the caller never sees a half-updated array.
     */
    public float[] getBands() { synchronized (bands) { return bands.clone(); } }
    public float[] getPeaks() { synchronized (peak) { return peak.clone(); } }

    public void resetVisualizer() {
        synchronized (bands) { for (int i = 0; i < BANDS; i++) bands[i] = 0; }
        synchronized (bandsTarget) { for (int i = 0; i < BANDS; i++) bandsTarget[i] = 0; }
        synchronized (peak) {
            for (int i = 0; i < BANDS; i++) {
                peak[i] = 0;
                peakSpeed[i] = 0;
            }
        }
        fftPos = 0;
        audioLevel = 0;
        agcGain = 1.0f;  // Reset AGC on station switch
    }

    /**
     * Clamped to [0,1], e.g. 1.3 becomes 1; with no line open only the value is stored, and init
     * applies it when the next line opens.
     */
    public void setVolume(float v) {
        volume = Math.max(0, Math.min(1, v));
        applyVol();
    }

    /**
     * Outer loop: one iteration per HTTP connection, followed by a 5 s pause before reconnecting.
     */
    private void play() {
        Thread me = Thread.currentThread();
        // A thread that doStart replaced fails the thread == me check and leaves at its next
        // reconnect. The active thread keeps reconnecting until stopped or interrupted.
        while (!stopped && !Thread.interrupted() && thread == me) {
            connectionOk = false;
            HttpURLConnection c = null;
            InputStream is = null;
            Bitstream bs = null;
            try {
                TalreMexRadioMod.LOGGER.info("[Stream] Connect: {}", getStreamUrl());
                c = (HttpURLConnection) URI.create(getStreamUrl()).toURL().openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // An ICY metadata value of 0 asks the server not to interleave metadata blocks
                // into the audio bytes, which would break MP3 frame parsing.
                c.setRequestProperty("Icy-MetaData", "0");
                c.setRequestProperty("User-Agent", "TalreMexRadio/1.0");
                c.setInstanceFollowRedirects(true);

                int code = c.getResponseCode();
                TalreMexRadioMod.LOGGER.info("[Stream] HTTP:{}", code);

                // On a non-200 reply it waits 10 s, and continue skips the 5 s pause at the bottom
                // of the loop; an interrupted sleep lands in the outer catch instead.
                if (code != 200) {
                    status = I18n.t("status.error") + code;
                    c.disconnect();
                    if (!stopped) {
                        Thread.sleep(10000);
                    }
                    continue;
                }

                is = new BufferedInputStream(c.getInputStream(), 65536);
                bs = new Bitstream(is);
                Decoder dec = new Decoder();

                connectionOk = true;
                // Buffering is shown until the first decoded frame opens a line; a reconnect with
                // a line still open shows playing.
                if (line == null) {
                    status = I18n.t("status.buffering");
                } else {
                    status = I18n.t("status.playing");
                }

                // 1152 samples per MPEG Layer III frame, times 2 channels and 2 bytes each; it
                // grows below if a frame needs more.
                byte[] pcm = new byte[1152 * 4];

                while (!stopped && !Thread.interrupted()) {
                    Header h;
                    try {
                        h = bs.readFrame();
                    } catch (BitstreamException e) {
                        // A read error on the connection goes to the outer catch and the reconnect.
                        // A bad frame is dropped and reading resumes at the next one.
                        if (e.getErrorCode() == BitstreamErrors.STREAM_ERROR) throw e;
                        try {
                            bs.closeFrame();
                        } catch (Exception ex) {
                            // Log but continue
                            TalreMexRadioMod.LOGGER.debug("[Stream] closeFrame after bitstream error: {}", ex.getMessage());
                        }
                        continue;
                    }

                    // A null header means the stream ended; leaving this loop leads to cleanup and
                    // the reconnect pause.
                    if (h == null) break;

                    Obuffer o = dec.decodeFrame(h, bs);
                    if (o instanceof SampleBuffer sb) {
                        short[] s = sb.getBuffer();
                        int n = sb.getBufferLength();

                        // The output line is opened lazily from the first decoded frame's rate and
                        // channel count. An open failure propagates to the outer catch. A frame
                        // read after a stop or switch closed the line opens none.
                        if (line == null && !stopped) {
                            int sr = h.frequency();
                            // Single-channel MPEG decodes to one channel; every other mode decodes
                            // to two.
                            int ch = (h.mode() == Header.SINGLE_CHANNEL) ? 1 : 2;
                            TalreMexRadioMod.LOGGER.info("[Stream] {}Hz {}ch", sr, ch);
                            init(sr, ch);
                            status = I18n.t("status.playing");
                            streamCodec = "MP3";
                            // The header bitrate is in bits per second, so 128000 is shown as 128.
                            streamBitrate = h.bitrate() / 1000;
                        }

                        // n counts interleaved samples over all channels, and each becomes two
                        // little-endian bytes to match the format opened in init.
                        int needed = n * 2;
                        if (pcm.length < needed) pcm = new byte[needed];

                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            // Low byte first, e.g. -2 (0xFFFE) becomes 0xFE then 0xFF.
                            pcm[i*2]     = (byte) (s[i] & 0xff);
                            pcm[i*2 + 1] = (byte) ((s[i] >> 8) & 0xff);
                            sum += (double) s[i] * s[i];
                        }

                        // Blends 70% of the old level with 30% of this frame's RMS over 32768; a
                        // frame with n of 0 only decays the level.
                        audioLevel = n > 0 ? audioLevel * 0.7f + (float) Math.sqrt(sum / n) / 32768f * 0.3f : audioLevel * 0.7f;
                        analyzeBands(s, n);

                        // Write via a local copy of the line, which may be closed concurrently
                        SourceDataLine current = line;
                        if (current != null) {
                            try {
                                synchronized (current) {
                                    if (current.isOpen()) current.write(pcm, 0, needed);
                                }
                            } catch (Exception e) {
                                // Buffer closed - stream switching in progress
                            }
                        }
                    }
                    // Closing each frame advances the bitstream to the next header.
                    bs.closeFrame();
                }
            } catch (Exception e) {
                if (!stopped) TalreMexRadioMod.LOGGER.error("[Stream]", e);
            } finally {
                // Only clear shared state if we're still the active thread
                if (thread == me) {
                    connectionOk = false;
                    closeLine();
                    line = null;
                    gain = null;
                }
                if (bs != null) { try { bs.close(); } catch (Exception e) { TalreMexRadioMod.LOGGER.debug("[Stream] Closing bitstream: {}", e.getMessage()); } }
                if (is != null) { try { is.close(); } catch (Exception e) { TalreMexRadioMod.LOGGER.debug("[Stream] Closing input stream: {}", e.getMessage()); } }
                if (c != null) { try { c.disconnect(); } catch (Exception e) { TalreMexRadioMod.LOGGER.debug("[Stream] Disconnecting HTTP connection: {}", e.getMessage()); } }
            }

            // When not stopped, it shows no connection, pauses 5 s, and exits on an interrupt
            // during that pause.
            if (stopped) break;
            status = I18n.t("status.no_connection");
            try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
            status = I18n.t("status.reconnecting");
        }

        // Only update shared state if we are still the active thread
        if (thread == me) {
            playing = false;
            connectionOk = false;
            if (!stopped) status = I18n.t("status.disconnected");
            closeLine();
        }
    }

    // ================= FFT Analysis =================

    private void analyzeBands(short[] samples, int len) {
        // Down-mixes interleaved samples to mono by averaging channels and scales them to [-1,1);
        // the buffer fills over several frames, and mono samples past the 1024th in a frame are
        // discarded.
        int monoLen = len / channels;
        for (int i = 0; i < monoLen && fftPos < fftBuf.length; i++) {
            float s = 0;
            for (int c = 0; c < channels && i * channels + c < len; c++)
                s += samples[i * channels + c];
            fftBuf[fftPos++] = s / channels / 32768f;
        }

        if (fftPos < fftBuf.length) return;
        fftPos = 0;

        int N = fftBuf.length;

        // The FFT works in place on both arrays, so the imaginary part has to be zeroed before
        // each run; fftBuf needs no reset because the next fill overwrites it.
        for (int i = 0; i < N; i++) fftImag[i] = 0;

        // Perform FFT
        fft(fftBuf, fftImag);

        // Calculate magnitudes
        for (int k = 0; k < N / 2; k++) {
            // The input is real, so only the first N/2 bins are kept; dividing by N keeps
            // magnitudes independent of the block size.
            fftMag[k] = (float) Math.sqrt(fftBuf[k] * fftBuf[k] + fftImag[k] * fftImag[k]) / N;
        }

        // Calculate RMS for AGC
        float rms = 0;
        // Bin 0 (DC) is skipped, so the mean is taken over the 511 remaining bins.
        for (int k = 1; k < N / 2; k++) rms += fftMag[k] * fftMag[k];
        rms = (float) Math.sqrt(rms / (N / 2 - 1));

        // AGC
        float targetGain = rms > 0.0005f ? Math.min(AGC_MAX, AGC_TARGET / rms) : 1.0f;
        agcGain += (targetGain - agcGain) * AGC_SMOOTH;

        // Map to 32 logarithmic bands (60Hz - 16kHz)
        float hzPerBin = (float) sampleRate / N;
        float minFreq = 60;
        float maxFreq = Math.min(sampleRate / 2f, 16000);
        float logMin = (float) Math.log10(minFreq);
        float logMax = (float) Math.log10(maxFreq);

        for (int b = 0; b < BANDS; b++) {
            float f0 = (float) Math.pow(10, logMin + (logMax - logMin) * b / BANDS);
            float f1 = (float) Math.pow(10, logMin + (logMax - logMin) * (b + 1) / BANDS);
            int k0 = Math.max(1, (int)(f0 / hzPerBin));
            // When k1 ends up below k0 the loop below runs zero times and the band reads 0.
            int k1 = Math.min(N/2 - 1, (int)(f1 / hzPerBin));

            float pk = 0;
            for (int k = k0; k <= k1; k++) {
                if (fftMag[k] > pk) pk = fftMag[k];
            }

            // Sensitivity boost
            float centerFreq = (float) Math.sqrt(f0 * f1);
            // Treble bands are weaker, so they get boosted by (center/60)^0.35; a 1000 Hz center
            // gives about 2.68, and the result is capped at 1.
            float g = (float) Math.pow(centerFreq / minFreq, 0.35f);
            fftTargets[b] = Math.min(1.0f, pk * g * 12.0f * agcGain);
        }

        // Store ONLY in targets - tickVisualizer will smooth from targets to bands
        synchronized (bandsTarget) { System.arraycopy(fftTargets, 0, bandsTarget, 0, BANDS); }
    }

    // In-place radix-2 FFT without shared temporary arrays
    private static void fft(float[] re, float[] im) {
        int n = re.length;

        // Bit-reversal permutation
        int j = 0;
        // j tracks the bit-reversed value of i by carrying from the top bit down; for n=8, i=1
        // gives j=4, and swapping only when i<j swaps each pair once.
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }

        // Butterfly operations (in-place, no temporary arrays)
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle gives the forward transform.
            double ang = -2 * Math.PI / len;
            float wRe = (float) Math.cos(ang);
            float wIm = (float) Math.sin(ang);

            for (int i = 0; i < n; i += len) {
                float cRe = 1, cIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    float uRe = re[i + k], uIm = im[i + k];
                    float vRe = re[i + k + len/2] * cRe - im[i + k + len/2] * cIm;
                    float vIm = re[i + k + len/2] * cIm + im[i + k + len/2] * cRe;

                    re[i + k] = uRe + vRe;
                    im[i + k] = uIm + vIm;
                    re[i + k + len/2] = uRe - vRe;
                    im[i + k + len/2] = uIm - vIm;

                    // Rotates the current twiddle by one step w for the next k.
                    float newCRe = cRe * wRe - cIm * wIm;
                    cIm = cRe * wIm + cIm * wRe;
                    cRe = newCRe;
                }
            }
        }
    }

    // ================= Visualizer Tick (for smooth screens) =================

    public void tickVisualizer(float dt) {
        // dt is in seconds, capped at 0.05 so a long stall cannot make the bars jump. At dt=0.05
        // bars rise 25% and fall 10% of the gap per tick.
        dt = Math.min(dt, 0.05f);
        float rise = Math.min(1.0f, dt * 5.0f);   // Fast rise
        float fall = Math.min(1.0f, dt * 2.0f);   // Slower fall

        // Locks nest as bands then bandsTarget or peak; the other methods here hold only one of
        // them at a time.
        synchronized (bands) {
            for (int b = 0; b < BANDS; b++) {
                float target;
                synchronized (bandsTarget) {
                    target = bandsTarget[b];
                }
                if (target > bands[b])
                    bands[b] += (target - bands[b]) * rise;
                else
                    bands[b] += (target - bands[b]) * fall;

                // Peak hold and slow fall
                synchronized (peak) {
                    if (bands[b] > peak[b]) {
                        peak[b] = bands[b];
                        peakSpeed[b] = 0;
                    } else {
                        // Accumulating fall speed
                        peakSpeed[b] += dt * 0.3f;  // Slower acceleration than bars
                        peak[b] -= peakSpeed[b] * dt * 30f;
                        if (peak[b] < bands[b]) { peak[b] = bands[b]; }
                    }
                    // Clamp to ensure peak never goes below 0
                    if (peak[b] < 0) peak[b] = 0;
                }
            }
        }
    }

    // ================= Audio Output =================

    private void init(int sr, int ch) throws LineUnavailableException {
        // 16-bit signed little-endian matches the byte order written in play; fftPos is reset so
        // samples from an earlier rate or channel layout don't mix into the next block. An open
        // failure is thrown to play's catch.
        sampleRate = sr;
        channels = ch;
        fftPos = 0;

        AudioFormat f = new AudioFormat(sr, 16, ch, true, false);
        line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, f));
        line.open(f);
        line.start();

        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            applyVol();
        }
    }

    private void applyVol() {
        if (gain == null) return;  // Safety check
        // Maps linear volume to decibels, e.g. 0.7 gives about -3.1 dB and 0.5 about -6.0 dB; at
        // or below 0.001 it uses the control minimum, and the result is clamped to the control's
        // range.
        float db = volume <= 0.001f ? gain.getMinimum() : (float) (Math.log10(volume) * 20.0);
        db = Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db));
        try {
            gain.setValue(db);
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.warn("[applyVol] Failed to set gain: {}", e.getMessage());
        }
    }

    private void closeLine() {
        // The fields are cleared first, so the stream thread's next write sees null; closing under
        // the line's lock waits for any write in progress, and later writes find isOpen false.
        SourceDataLine current = line;
        line = null;
        gain = null;
        if (current != null) {
            synchronized (current) {
                try { current.stop(); current.close(); }
                catch (Exception e) { TalreMexRadioMod.LOGGER.debug("[closeLine] {}", e.getMessage()); }
            }
        }
    }
}
