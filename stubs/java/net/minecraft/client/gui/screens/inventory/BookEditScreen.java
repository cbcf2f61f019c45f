// Stand-in for Minecraft's BookEditScreen: a text-entry screen, known to the mod only by its type.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookEditScreen extends Screen {
    public BookEditScreen() { super(Component.literal("BookEditScreen")); }
}
