// Stand-in for Minecraft's SkinManager: every profile gets a plain generated 64×64 skin texture,
// since no skin server can be reached.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        Identifier id = Identifier.withDefaultNamespace("skins/" + profile.id());
        if (!Minecraft.getInstance().getTextureManager().isRegistered(id)) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(profile.name().hashCode() | 0xFF000000));
            g.fillRect(8, 8, 8, 8);
            g.dispose();
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "skin", new NativeImage(img)));
        }
        // The future is already complete, where Minecraft's completes only once the skin has been
        // fetched.
        return CompletableFuture.completedFuture(Optional.of(new PlayerSkin(new PlayerSkin.Texture(id))));
    }
}
