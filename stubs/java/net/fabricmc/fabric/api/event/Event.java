// Stand-in for Fabric API's Event: listeners in the order they registered.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** What the host calls the listeners through. */
    public List<T> listeners() { return listeners; }
}
