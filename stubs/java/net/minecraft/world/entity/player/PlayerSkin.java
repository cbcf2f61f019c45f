// Stand-in for Minecraft's PlayerSkin: the body texture of a player's skin.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {}
}
