// Stand-in for Minecraft's OptionInstance: one option's value; a change is saved with the options.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;
    private final Runnable onChange;

    public OptionInstance(T value, Runnable onChange) {
        this.value = value;
        this.onChange = onChange;
    }

    public T get() { return value; }

    public void set(T value) {
        this.value = value;
        onChange.run();
    }
}
