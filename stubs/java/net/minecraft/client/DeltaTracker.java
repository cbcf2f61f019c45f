// Stand-in for Minecraft's DeltaTracker: real time since the last frame, in ticks.
package net.minecraft.client;

public class DeltaTracker {
    private long lastFrame = System.nanoTime();
    private float realtimeDeltaTicks = 1f;

    /** Called by the client at the start of each frame. */
    public void advance() {
        long now = System.nanoTime();
        realtimeDeltaTicks = (now - lastFrame) / 50_000_000f;
        lastFrame = now;
    }

    public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
}
