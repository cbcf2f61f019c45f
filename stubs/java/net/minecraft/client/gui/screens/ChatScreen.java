// Stand-in for Minecraft's ChatScreen: a focused text field at the bottom; Enter logs the message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public class ChatScreen extends Screen {
    private EditBox input;

    public ChatScreen() { super(Component.literal("Chat")); }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(2, height - 14, width - 4, 12, Component.literal("Chat")));
        input.setFocused(true);
    }

    public String getValue() { return input.getValue(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ENTER) {
            // Logs the text instead of sending it as a chat message or command, which is what
            // Minecraft's ChatScreen does on Enter.
            LoggerFactory.getLogger("Chat").info("[CHAT] <Player> {}", input.getValue());
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
