/*
 * Pairs an integer key with a byte array so it can cross process boundaries through Android's
 * Parcelable mechanism.
 */
package com.realsil.bee2.ota;

import android.os.Parcel;
import android.os.Parcelable;

public class CharacteristicInfo implements Parcelable {

    public int key;
    public byte[] value;
    public CharacteristicInfo(int key, byte[] value){
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as the key first and then the value, and the Parcel constructor must
        // read them in this same order. Otherwise the key would be read from the array's bytes.
        dest.writeInt(key);
        dest.writeByteArray(value);
    }
    public CharacteristicInfo(Parcel in) {
        this.key = in.readInt();
        // createByteArray gives back null when a null array was written.
        this.value = in.createByteArray();
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild instances from a Parcel.
     */
    public static final Creator<CharacteristicInfo> CREATOR = new Creator<CharacteristicInfo>() {
        @Override
        public CharacteristicInfo createFromParcel(Parcel source) {
            return new CharacteristicInfo(source);
        }

        @Override
        public CharacteristicInfo[] newArray(int size) {
            return new CharacteristicInfo[size];
        }
    };
}
