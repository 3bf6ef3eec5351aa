/*
 * Integer codes telling where an image is found on the target: not present, in bank 0, in bank 1,
 * or standalone.
 */
package com.realsil.bee2.ota;

public class ImageVersionIndicator {

    /**
     * 不存在
     */
    public static final int IMAGE_INDICATOR_NOT_EXIST = 0x00;
    /**
     * 在bank0存在
     */
    public static final int IMAGE_INDICATOR_EXIST_BANK_0 = 0x01;
    /**
     * 在bank1存在
     */
    public static final int IMAGE_INDICATOR_EXIST_BANK_1 = 0x02;

    /**
     * standalone存在
     */
    public static final int IMAGE_INDICATOR_STANDALONE = 0x03;
}
