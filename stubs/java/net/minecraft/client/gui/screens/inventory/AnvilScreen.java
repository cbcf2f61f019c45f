// Stand-in for Minecraft's AnvilScreen: a text-entry screen, known to the mod only by its type.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AnvilScreen extends Screen {
    public AnvilScreen() { super(Component.literal("AnvilScreen")); }
}
