/*
 * Holds the IC type codes and turns the numeric process states, connection states, OTA modes and
 * IC types of a DFU run into readable labels for logs. Every unknown value still gives a label
 * that carries its number.
 */
package com.realsil.bee2;

import java.util.Locale;

/**
 * IC types and the names of the process states, connection states and work modes used by the
 * DFU thread.
 */
public class DfuConstants {

    /** IC types up to 3 are the Bee family (Bee1 header layout). */
    public static final int IC_BEE = 3;
    public static final int IC_BBPRO = 4;
    public static final int IC_BEE2 = 5;

    /**
     * Known process states are 257 to 268; any other value, e.g. 300, gives PROCESS_UNKNOWN(300).
     */
    public static String parseOtaState(int state) {
        switch (state) {
            case 257: return "PROCESS_INITIALIZE(257)";
            case 258: return "PROCESS_STARTED(258)";
            case 259: return "PROCESS_FIND_REMOTE_DEVICE(259)";
            case 260: return "PROCESS_CONNECT_REMOTE_DEVICE(260)";
            case 261: return "PROCESS_PREPARE_OTA_ENVIRONMENT(261)";
            case 262: return "PROCESS_ENTER_OTA_MODE(262)";
            case 263: return "PROCESS_FIND_OTA_DEVICE(263)";
            case 264: return "PROCESS_CONNECT_OTA_DEVICE(264)";
            case 265: return "PROCESS_DFU_IN_PROGRESS(265)";
            case 266: return "PROCESS_PENDING_ACTIVE_IMAGE(266)";
            case 267: return "PROCESS_ACTIVE_IMAGE_AND_RESET(267)";
            case 268: return "PROCESS_COMPLETED(268)";
            default: return String.format(Locale.US, "PROCESS_UNKNOWN(%d)", state);
        }
    }

    /**
     * Known connection states are 0 to 5; anything else, e.g. 7, gives CONNECTION_UNKNOWN(7).
     */
    public static String parseConnectionState(int state) {
        switch (state) {
            case 0: return "CONNECTION_DISCONNECTED(0)";
            case 1: return "CONNECTION_CONNECTING(1)";
            case 2: return "CONNECTION_DISCOVERING_SERVICES(2)";
            case 3: return "CONNECTION_SERVICES_READY(3)";
            case 4: return "CONNECTION_DISCONNECTING(4)";
            case 5: return "CONNECTION_CLOSED(5)";
            default: return String.format(Locale.US, "CONNECTION_UNKNOWN(%d)", state);
        }
    }

    /** 0: normal (enter OTA mode first), 2: header in the first data packet, 16: silent. */
    public static String parseOtaMode(int mode) {
        // Modes are printed in hex, so 16 shows as 0x10; an unknown mode such as 3 gives
        // OTA_MODE_UNKNOWN(0x03).
        switch (mode) {
            case 0: return "OTA_MODE_NORMAL(0x00)";
            case 2: return "OTA_MODE_EXTEND(0x02)";
            case 16: return "OTA_MODE_SILENT(0x10)";
            default: return String.format(Locale.US, "OTA_MODE_UNKNOWN(0x%02x)", mode);
        }
    }

    public static String parseIcType(int icType) {
        // Every value up to IC_BEE counts as Bee, including 0; e.g. 2 gives IC_BEE(0x02), while 6
        // falls through to IC_UNKNOWN(0x06).
        if (icType <= IC_BEE) {
            return String.format(Locale.US, "IC_BEE(0x%02x)", icType);
        } else if (icType == IC_BBPRO) {
            return "IC_BBPRO(0x04)";
        } else if (icType == IC_BEE2) {
            return "IC_BEE2(0x05)";
        }
        return String.format(Locale.US, "IC_UNKNOWN(0x%02x)", icType);
    }
}
