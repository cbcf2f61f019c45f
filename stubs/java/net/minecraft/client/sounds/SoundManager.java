// Stand-in for Minecraft's SoundManager: there is no sound engine here, so each sound played is
// logged, and the last one is kept.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private volatile SimpleSoundInstance last;

    public void play(SimpleSoundInstance sound) {
        last = sound;
        LOGGER.info("[Sound] {} pitch={} volume={}", sound.sound().location(), sound.pitch(), sound.volume());
    }

    public SimpleSoundInstance lastPlayed() { return last; }
}
