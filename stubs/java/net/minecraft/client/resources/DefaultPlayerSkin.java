// Stand-in for Minecraft's DefaultPlayerSkin: the id of the default skin texture.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public class DefaultPlayerSkin {
    public static Identifier getDefaultTexture() {
        return Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    }
}
