/*
 * On mod start-up this adds a new SoundSource constant to the enum by reflection and publishes it
 * in RADIO, so other code can route sounds to it. If any reflective step throws, RADIO ends up as
 * RECORDS. MOD_VERSION is filled when the class loads, by regex-scanning the bundled
 * fabric.mod.json.
 */
package com.talremex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import net.fabricmc.api.ModInitializer;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalreMexRadioMod implements ModInitializer {

    public static final String MOD_ID = "talremex";
    
    // загружаем версию из fabric.mod.json
    public static final String MOD_VERSION = readVersion();

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Radio SoundSource; stays RECORDS until injected. */
    public static SoundSource RADIO = SoundSource.RECORDS;

    @Override
    public void onInitialize() {
        addRadioSoundSource();
        LOGGER.info("TalreMex Radio Mod initialized!");
    }

    /**
     * Takes the first "version" string value found anywhere in the JSON text, not only the
     * top-level key. It returns "0.0" when the resource is absent, when nothing matches, or when
     * any exception is thrown.
     */
    private static String readVersion() {
        try {
            java.io.InputStream is = TalreMexRadioMod.class.getClassLoader()
                .getResourceAsStream("fabric.mod.json");
            if (is == null) return "0.0";
            String json = new String(is.readAllBytes());
            is.close();
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "\"version\"\\s*:\\s*\"([^\"]+)\"");
            java.util.regex.Matcher m = p.matcher(json);
            if (m.find()) return m.group(1);
        } catch (Exception e) { /* silent */ }
        return "0.0";
    }

    /**
     * Inject SoundSource.RADIO via reflection.
     * Falls back to RECORDS if injection fails.
     */
    private void addRadioSoundSource() {
        try {
            // The current constant count becomes the new ordinal. With 10 existing constants,
            // RADIO gets ordinal 10, one past the last.
            SoundSource[] values = SoundSource.values();
            // An enum constructor reached by reflection takes the constant name and ordinal before
            // its declared parameters, hence (String, int, String).
            Constructor<?> ctor = SoundSource.class.getDeclaredConstructor(
                String.class, int.class, String.class
            );
            ctor.setAccessible(true);
            SoundSource radio = (SoundSource) ctor.newInstance("RADIO", values.length, "radio");
            // RADIO is set before the values array is rewritten. If a later step throws, the catch
            // block restores RECORDS.
            RADIO = radio;

            // Modify $VALUES field
            Field valuesField = SoundSource.class.getDeclaredField("$VALUES");
            valuesField.setAccessible(true);
            SoundSource[] oldArr = (SoundSource[]) valuesField.get(null);

            java.util.ArrayList<SoundSource> list = new java.util.ArrayList<>(
                java.util.Arrays.asList(oldArr)
            );
            // The constant is appended at the end, so its index in the new array equals the
            // ordinal chosen above.
            list.add(radio);
            SoundSource[] newArr = list.toArray(new SoundSource[0]);

            // Write back (wrapped in try/catch)
            valuesField.set(null, newArr);
            LOGGER.info("[TalreMex] Added SoundSource.RADIO, total={}", newArr.length);
        } catch (Exception e) {
            LOGGER.error("[TalreMex] Failed to add SoundSource.RADIO, using RECORDS", e);
            RADIO = SoundSource.RECORDS;
        }
    }
}
