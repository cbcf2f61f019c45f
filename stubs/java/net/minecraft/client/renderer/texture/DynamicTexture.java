// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * Keeps the image in memory only; Minecraft's DynamicTexture also uploads it to the GPU.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() { pixels.close(); }

    @Override
    public String toString() { return label.get(); }
}
