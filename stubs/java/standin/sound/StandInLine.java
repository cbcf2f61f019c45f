// Stand-in for a sound device's output line (see StandInMixer): write blocks to keep half a second
// ahead of playback, MASTER_GAIN scales the level, and every few seconds the line logs what it played.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInLine implements SourceDataLine {
    private static final Logger LOG = LoggerFactory.getLogger("SoundDevice");
    private static final long AHEAD_NANOS = 500_000_000L, LOG_EVERY_NANOS = 5_000_000_000L;
    private final StandInMixer mixer;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.1f, -1, 0f, "dB") { };
    private AudioFormat format;
    private volatile boolean open, running;
    private volatile long frames;
    private volatile float level;
    private long playedUntil, lastLog;

    StandInLine(StandInMixer mixer) { this.mixer = mixer; }

    /** Frames played since the line opened. */
    public long framesPlayed() { return frames; }
    /** RMS of the last block written, 0..1, after the gain. */
    @Override public float getLevel() { return level; }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (format.getSampleSizeInBits() != 16) throw new LineUnavailableException("16-bit PCM only: " + format);
        this.format = format;
        open = true;
        frames = 0;
        lastLog = System.nanoTime();
        mixer.open.add(this);
        LOG.info("[SoundDevice] line open: {}", format);
    }

    @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, getBufferSize()); }
    @Override public void open() throws LineUnavailableException { open(new AudioFormat(44100, 16, 2, true, false)); }

    @Override
    public void close() {
        if (!open) return;
        open = false;
        running = false;
        mixer.open.remove(this);
        LOG.info("[SoundDevice] line closed after {} frames", frames);
    }

    @Override
    public int write(byte[] b, int off, int len) {
        if (!open) return 0;
        int frameSize = format.getFrameSize();
        len -= len % frameSize;
        double sum = 0;
        boolean big = format.isBigEndian();
        for (int i = off; i + 1 < off + len; i += 2) {
            int s = big ? (b[i] << 8) | (b[i + 1] & 0xFF) : (b[i + 1] << 8) | (b[i] & 0xFF);
            sum += (double) s * s;
        }
        float linear = (float) Math.pow(10, gain.getValue() / 20.0);
        level = len > 0 ? (float) Math.sqrt(sum / (len / 2)) / 32768f * linear : 0f;
        long now = System.nanoTime();
        long nanos = (long) (len / frameSize * 1e9 / format.getFrameRate());
        playedUntil = Math.max(playedUntil, now) + nanos;
        frames += len / frameSize;
        if (now - lastLog >= LOG_EVERY_NANOS) {
            lastLog = now;
            LOG.info("[SoundDevice] {} frames played, level {}, gain {} dB", frames,
                    String.format("%.3f", level), String.format("%.1f", gain.getValue()));
        }
        // Playback pace: the writer is held back once it is half a second ahead.
        long ahead = playedUntil - now - AHEAD_NANOS;
        if (ahead > 0) {
            try { Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return len;
    }

    /**
     * Returns at once, whereas SourceDataLine's drain blocks until the queued data has played.
     */
    @Override public void drain() { }
    @Override public void flush() { }
    @Override public void start() { running = true; }
    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return format == null ? 88200 : (int) (format.getFrameRate() * format.getFrameSize() / 2); }
    /**
     * Always reports a full buffer free, where a real line reports the space left in its buffer.
     */
    @Override public int available() { return getBufferSize(); }
    /**
     * Counts frames written, which can run up to half a second ahead of playback, where a real
     * line counts frames played.
     */
    @Override public int getFramePosition() { return (int) frames; }
    @Override public long getLongFramePosition() { return frames; }
    @Override public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
    @Override public Line.Info getLineInfo() { return StandInMixer.LINE_INFO; }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[]{gain}; }
    @Override public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }

    @Override
    public Control getControl(Control.Type control) {
        if (control != FloatControl.Type.MASTER_GAIN) throw new IllegalArgumentException("Unsupported control: " + control);
        return gain;
    }

    /**
     * Listeners are ignored, so no OPEN, CLOSE, START or STOP line events are sent as a Java Sound
     * line would send them.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
