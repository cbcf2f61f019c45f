// Stand-in for Minecraft's TextureManager: keeps registered textures, and finds the others on the
// classpath under assets/<namespace>/textures/, as the resource manager does.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> registered = new ConcurrentHashMap<>();
    private final Map<Identifier, BufferedImage> resources = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = registered.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = registered.remove(id);
        if (old != null) old.close();
    }

    public boolean isRegistered(Identifier id) { return registered.containsKey(id); }

    /** The image to draw for an id, or null when there is none. */
    public BufferedImage getImage(Identifier id) {
        DynamicTexture t = registered.get(id);
        if (t != null) return t.getPixels().image();
        return resources.computeIfAbsent(id, TextureManager::loadResource);
    }

    /** A missing resource gives the blank 1×1 image, as Minecraft draws its missing texture. */
    private static BufferedImage loadResource(Identifier id) {
        String path = "assets/" + id.namespace() + "/" + (id.path().startsWith("textures/") ? id.path() : "textures/" + id.path());
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            BufferedImage img = in == null ? null : ImageIO.read(in);
            if (img != null) return img;
        } catch (Exception ignored) {
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}
