// Stand-in for Minecraft's RenderPipelines: only the textured GUI pipeline, which the Java2D
// painter draws every blit with.
package net.minecraft.client.renderer;

public class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";
}
