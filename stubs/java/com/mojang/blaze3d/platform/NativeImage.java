// Stand-in for Mojang's blaze3d NativeImage: a decoded image, held as a Java2D image here.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(BufferedImage image) { this.image = image; }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image");
        return new NativeImage(img);
    }

    /** Null once closed. */
    public BufferedImage image() { return image; }

    @Override
    public void close() { image = null; }
}
