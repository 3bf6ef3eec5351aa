package com.realsil.bee2.kehwin;

/**
 * State of the current image load: controlCall is cleared at each image info load, and
 * imageStartAddr holds the file offset of the image last opened inside a pack file.
 */
public class KwConfig {
    /**
     * These statics are shared by every load and guarded by no lock.
     */
    public static boolean controlCall = false;
    public static int imageStartAddr = 0;
}
