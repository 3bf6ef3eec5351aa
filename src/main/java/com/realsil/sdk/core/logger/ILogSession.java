package com.realsil.sdk.core.logger;

/**
 * A caller's log session: receives the lines Logger writes, with their android.util.Log level.
 */
public interface ILogSession {
    /**
     * level is Log.DEBUG or Log.INFO, as Logger passes them.
     */
    void log(int level, String message);
}
