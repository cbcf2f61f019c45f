/*
 * Returns the texture identifier of the local player's body skin, or null while it is unavailable.
 * The result is cached until the game profile's UUID changes.
 */
package com.talremex.client.service;

import com.mojang.authlib.GameProfile;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Loads the local player's skin.
 * Caches the result per player UUID.
 */
public class SkinLoader {

    private static volatile Identifier cachedId = null;
    /**
     * Starting empty makes the first real UUID trigger the reset branch.
     */
    private static volatile String lastUuid = "";
    private static volatile boolean logged = false;

    public static Identifier getSkin() {
        try {
            Minecraft mc = Minecraft.getInstance();
            GameProfile profile = mc.getGameProfile();
            if (profile == null) return null;

            String uuid = profile.id().toString();
            // A UUID change drops the cache and log flag, so the new account's skin is loaded and
            // logged once.
            if (!uuid.equals(lastUuid)) {
                lastUuid = uuid;
                cachedId = null;
                logged = false;
            }

            if (cachedId != null) return cachedId;

            // getNow never blocks. Until the skin lookup completes, this returns null and nothing
            // is cached, so later calls retry.
            Optional<PlayerSkin> opt = mc.getSkinManager().get(profile).getNow(Optional.empty());
            if (opt == null || opt.isEmpty()) return null;

            PlayerSkin skin = opt.get();
            Identifier tid = skin.body().texturePath();
            if (tid == null) return null;

            if (!logged) {
                com.talremex.TalreMexRadioMod.LOGGER.info(
                    "[Skin] loaded for {}, id={}", profile.name(), tid);
                logged = true;
            }
            cachedId = tid;
            return tid;
        } catch (Exception e) {
            com.talremex.TalreMexRadioMod.LOGGER.debug("[Skin] {}", e.getMessage());
            return null;
        }
    }

    /**
     * No per-tick work is done; the skin is resolved lazily in getSkin.
     */
    public static void tick() {}
}
