package com.realsil.bee2.utils;

import com.realsil.bee2.model.Throughput;
import com.realsil.bee2.model.ThroughputInfo;

/**
 * Times one upgrade: start() when the process starts, setPacketSize() with the total image bytes
 * when the images are loaded and the transfer is about to start, sendOver() when the last image
 * is sent, which freezes the figures.
 */
public class ThroughputManager {
    private long startTimeOfProcess;
    private long startTimeOfImage;
    private long imageSize;
    private Throughput finished;

    public void start() {
        startTimeOfProcess = System.currentTimeMillis();
        // Until setPacketSize() runs, the image time counts from the process start.
        startTimeOfImage = startTimeOfProcess;
        finished = null;
    }

    public void setPacketSize(int totalSize) {
        imageSize = totalSize;
        startTimeOfImage = System.currentTimeMillis();
    }

    public void sendOver() {
        // Frozen here: later getThroughput() calls return this same object until start() clears
        // it.
        finished = new Throughput(ThroughputInfo.builder(startTimeOfProcess, startTimeOfImage, imageSize));
    }

    /** Zeros before start(). */
    public Throughput getThroughput() {
        if (finished != null) {
            return finished;
        }
        // Only zero while start() has never run, since the clock gives a nonzero time.
        if (startTimeOfProcess == 0) {
            return new Throughput(new ThroughputInfo());
        }
        // Before sendOver(), each call builds a new Throughput from the current fields.
        return new Throughput(ThroughputInfo.builder(startTimeOfProcess, startTimeOfImage, imageSize));
    }
}
