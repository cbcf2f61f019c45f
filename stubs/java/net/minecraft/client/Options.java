// Stand-in for Minecraft's Options: the key mappings and the sound volume of each SoundSource,
// kept in options.txt in the game folder as the game keeps them.
package net.minecraft.client;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    private final Map<SoundSource, OptionInstance<Double>> volumes = new EnumMap<>(SoundSource.class);
    private final Path file;

    public Options(Path gameDir) {
        file = gameDir.resolve("options.txt");
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(file)) { saved.load(r); } catch (Exception ignored) { }
        for (SoundSource s : SoundSource.values()) {
            double v = 1.0;
            try { v = Double.parseDouble(saved.getProperty("soundCategory_" + s.getName(), "1.0")); } catch (NumberFormatException ignored) { }
            volumes.put(s, new OptionInstance<>(v, this::save));
        }
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return volumes.get(source); }

    public float getSoundSourceVolume(SoundSource source) { return volumes.get(source).get().floatValue(); }

    private void save() {
        Properties p = new Properties();
        volumes.forEach((s, o) -> p.setProperty("soundCategory_" + s.getName(), String.valueOf(o.get())));
        // Properties writes key=value lines under a timestamp comment, while the game's
        // options.txt holds key:value lines; load reads both. Key mappings are not saved here,
        // unlike in the game.
        try (Writer w = Files.newBufferedWriter(file)) { p.store(w, null); } catch (Exception ignored) { }
    }
}
