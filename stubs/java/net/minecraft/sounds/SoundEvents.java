// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final SoundEvent CHEST_OPEN = SoundEvent.of("block.chest.open");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = ref("ui.button.click");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = ref("block.note_block.hat");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = ref("block.note_block.pling");
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = ref("block.note_block.harp");
    public static final Holder<SoundEvent> NOTE_BLOCK_SNARE = ref("block.note_block.snare");
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = ref("block.note_block.xylophone");
    public static final Holder<SoundEvent> NOTE_BLOCK_COW_BELL = ref("block.note_block.cow_bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = ref("block.note_block.basedrum");
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = ref("block.note_block.flute");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = ref("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_BANJO = ref("block.note_block.banjo");
    public static final Holder<SoundEvent> NOTE_BLOCK_GUITAR = ref("block.note_block.guitar");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = ref("block.note_block.bell");

    /**
     * Makes direct holders, where Minecraft's constants are references into the sound registry.
     */
    private static Holder<SoundEvent> ref(String path) { return Holder.direct(SoundEvent.of(path)); }
}
