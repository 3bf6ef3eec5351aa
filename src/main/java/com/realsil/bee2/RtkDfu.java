/*
 * Holds a mutable static DEBUG_ENABLE flag, false by default, and an initialize method that passes
 * one fixed message to LogUtils.e.
 */
package com.realsil.bee2;

import android.content.Context;

import com.realsil.bee2.utils.LogUtils;

public class RtkDfu {

    public static boolean DEBUG_ENABLE = false; // 是否打印调试信息

    public static void initialize(Context context) {
        LogUtils.e("step1:initialize");
    }

}
