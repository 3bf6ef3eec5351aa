/*
 * Declares a native decoder for a byte buffer, loaded from library rtkOta.
 */
package com.realsil.bee1.sdk;

/*定义一个工具类*/
public class KwNative {

    // 解密,native层实现
    public static native void  decoder(byte[] buffer, int size);

    /*将C编译好的链接库加载到我们的类中*/
    static {
        System.loadLibrary("rtkOta");
    }
}
