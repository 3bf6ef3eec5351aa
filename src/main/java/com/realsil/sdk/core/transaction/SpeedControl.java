package com.realsil.sdk.core.transaction;

/**
 * Paces packets to a rate: start() before a packet is written, block() after it sleeps for what
 * is left of the time one packet may take. speed is in KB/s (bytes per millisecond); disabled or
 * speed <= 0 never waits.
 */
public class SpeedControl {

    private final int packetSize;
    private final int speed;
    private final boolean enabled;
    private long startNanos;

    public SpeedControl(int packetSize, int speed, boolean enabled) {
        this.packetSize = packetSize;
        this.speed = speed;
        this.enabled = enabled;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void block() {
        if (!enabled || speed <= 0) {
            return;
        }
        // 1 KB/s is taken as 1 byte per ms: 240 bytes at 20 KB/s gives 240 * 1000000 / 20 =
        // 12000000 ns, which is 12 ms.
        long packetNanos = packetSize * 1000000L / speed;
        long waitNanos = packetNanos - (System.nanoTime() - startNanos);
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it; the rest of the wait is
                // skipped.
                Thread.currentThread().interrupt();
            }
        }
    }
}
