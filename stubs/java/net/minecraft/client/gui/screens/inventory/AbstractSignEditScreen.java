// Stand-in for Minecraft's AbstractSignEditScreen: a text-entry screen, known to the mod only by its type.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSignEditScreen extends Screen {
    protected AbstractSignEditScreen() { super(Component.literal("Sign")); }
}
