/*
 * Computes the seconds elapsed since the whole process started and since the current image
 * started, plus a speed equal to imageSize per second divided by 1000.
 */
package com.realsil.bee2.model;

public class ThroughputInfo {
    public float diffProgress;
    public float diffImage;
    public float speed;

    public static ThroughputInfo builder(long startTimeOfDfuProcess, long startTimeOfDfuImage, long imageSize) {
        ThroughputInfo info = new ThroughputInfo();
        long currentTime = System.currentTimeMillis();
        info.diffProgress = (currentTime - startTimeOfDfuProcess) / 1000.0f;
        info.diffImage = (currentTime - startTimeOfDfuImage) / 1000.0f;
        // Speed stays 0 when no time has elapsed. For example, imageSize 200000 over a diffImage
        // of 4.0 s gives a speed of 50.0.
        if(info.diffImage != 0) {
            info.speed = (1.0F * imageSize / info.diffImage)/ 1000.0f;
        }else {
            info.diffImage = 0;
        }

        return info;
    }
}
