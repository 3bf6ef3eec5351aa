/*
 * Carries one received payload plus decoded integer and audio fields, both null until something
 * assigns them.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

public class ReadObvabexData extends BaseObvabexData {
    public int[] msgInt = null;
    public byte[] audioData = null;

    public ReadObvabexData(byte[] data, String macAddress, String name) {
        super(data, macAddress, name);
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public int[] getMsgInt() {
        return msgInt;
    }
}
