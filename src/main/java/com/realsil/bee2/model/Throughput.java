/*
 * Copies the three values of a ThroughputInfo into a Parcelable so they can be handed across a
 * parcel; the values are taken as they are, with no checks.
 */
package com.realsil.bee2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Throughput snapshot handed to callers: seconds since the process and the image transfer
 * started, and the image speed in KB/s.
 */
public class Throughput implements Parcelable {
    public float diffProgress;
    public float diffImage;
    public float speed;

    /**
     * Reads info at construction only, so later changes to it do not show here, and a null info
     * throws.
     */
    public Throughput(ThroughputInfo info) {
        diffProgress = info.diffProgress;
        diffImage = info.diffImage;
        speed = info.speed;
    }

    /**
     * Three floats, read in the order writeToParcel writes them.
     */
    protected Throughput(Parcel in) {
        diffProgress = in.readFloat();
        diffImage = in.readFloat();
        speed = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(diffProgress);
        dest.writeFloat(diffImage);
        dest.writeFloat(speed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Throughput> CREATOR = new Creator<Throughput>() {
        @Override
        public Throughput createFromParcel(Parcel in) {
            return new Throughput(in);
        }

        @Override
        public Throughput[] newArray(int size) {
            return new Throughput[size];
        }
    };

    @Override
    public String toString() {
        // Two decimals each, so 1.5 and 120.25 print as 1.50s and 120.25KB/s.
        return String.format(Locale.US, "Throughput{process %.2fs, image %.2fs, %.2fKB/s}", diffProgress, diffImage, speed);
    }
}
