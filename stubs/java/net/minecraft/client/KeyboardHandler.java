// Stand-in for Minecraft's KeyboardHandler: the clipboard, through GLFW.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final long window;

    /**
     * Minecraft's constructor takes the client instance instead.
     */
    public KeyboardHandler(long window) { this.window = window; }

    public void setClipboard(String text) { GLFW.glfwSetClipboardString(window, text); }

    public String getClipboard() {
        String s = GLFW.glfwGetClipboardString(window);
        return s == null ? "" : s;
    }
}
