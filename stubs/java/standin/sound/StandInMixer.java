// Stand-in for the sound device: a Java Sound mixer, and its provider (META-INF/services), whose
// source lines take 16-bit PCM at playback pace and log now and then the frames played, the level
// and the gain. The start command and the tests make it the default (javax.sound.sampled.SourceDataLine).
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixer implements Mixer {
    public static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stand-in",
            "Takes PCM at playback pace and logs what it plays", "1.0") { };
    private static final StandInMixer MIXER = new StandInMixer();
    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    final List<Line> open = new CopyOnWriteArrayList<>();

    public static class Provider extends MixerProvider {
        @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[]{INFO}; }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            if (info == null || info == INFO) return MIXER;
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
    }

    // Mixer
    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[]{LINE_INFO}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO) || LINE_INFO.matches(info); }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line: " + info);
        return new StandInLine(this);
    }

    @Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    /** The lines open now. */
    @Override public Line[] getSourceLines() { return open.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // Line: the mixer itself is always open.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    /**
     * Listeners are ignored, so the mixer sends no line events.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
