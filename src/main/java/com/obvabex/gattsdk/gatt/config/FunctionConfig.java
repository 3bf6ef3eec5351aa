/*
 * Holds the device filter: vendor and product ids, a list of accepted names and a flag for name
 * filtering. The constructor fills in defaults. loadConfig() then reads the first config file it
 * finds, overrides the ids and flags, and appends names. isAllowedDeviceName() tests a name
 * against the resulting list.
 */
package com.obvabex.gattsdk.gatt.config;

import android.util.JsonReader;

import com.obvabex.gattsdk.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 设备功能配置类，这里的设备和SDK有关
 * 过滤设备和配置文件的读取，都和SDK相关
 */
public final class FunctionConfig {
    /**
     * Overridden by the boolean key "limit name" in the config file.
     */
    public boolean limitName = false;//是否开启设备名称的过滤，默认不使用过滤
    //多种配置文件查找
    public final String CONFIG_PATH[] = {
            "/system/etc/ObvabexBLE.conf",
            "/data/ObvabexBLE.conf",
            "/data/local/tmp/ObvabexBLE.conf",
            "/sdcard/ObvabexBLE.conf"
    };
    /**
     * vid and pid are overridden by the "vid" and "pid" keys, which are given as hex strings.
     */
    public int vid = 0x5D;
    public int pid = 0x01;
    /**
     * Names from the config are appended to these defaults and never replace them; loading twice
     * adds them twice.
     */
    public ArrayList<String> deviceNames = new ArrayList<>();

    public FunctionConfig() {
        deviceNames.add("KMSWand");
        deviceNames.add("R22-IBLV2");
        deviceNames.add("RC1035");
        deviceNames.add("JIO BLE Remote");
    }

    public final boolean isLimitName() {
        return limitName;
    }

    public final void loadConfig() {
        File configFile = null;
        // Paths are tried in array order and the first existing file wins, so later files are
        // ignored even if present.
        for (int i = 0; i < CONFIG_PATH.length; i++) {
            configFile = new File(CONFIG_PATH[i]);
            if (configFile.exists()) {
                break;
            } else {
                LogUtils.v("FunctionConfig is not exists," + CONFIG_PATH[i]);
                configFile = null;
            }
        }
        // With no file, every field keeps its constructor default.
        if (configFile == null) {
            LogUtils.v("can not load ObvabexBLE.conf");
            return;
        }
        // The reader is closed however parsing ends
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"))) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (key.equals("vid")) {
                    try {
                        // Parsed as hex: "5D" gives 93, while "0x5D" throws; the exception is
                        // caught, the old value stays and parsing goes on with the next key.
                        vid = Integer.parseInt(jsonReader.nextString(), 16);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (key.equals("pid")) {
                    try {
                        pid = Integer.parseInt(jsonReader.nextString(), 16);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (key.equals("deviceName")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        deviceNames.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                } else if (key.equals("limit name")) {
                    this.limitName = jsonReader.nextBoolean();
                } else if (key.equals("debug")) {
                    LogUtils.setDebugMode(jsonReader.nextBoolean());
                } else {
                    // Unknown keys are skipped, value and all, so extra settings do not break
                    // parsing.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            // Any IOException, including a JSON syntax error, or a value of the wrong kind stops
            // parsing but keeps the values already read.
            jsonReader.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public final boolean isAllowedDeviceName(String name) {
        // Null and empty names never match; a name of only spaces passes this check but matches
        // only an entry that trims to empty.
        if (name == null) {
            return false;
        }
        if (name.equalsIgnoreCase("")) {
            return false;
        }
        for (int i = 0; i < deviceNames.size(); i++) {
            // Both sides are trimmed and compared ignoring case, so " abc " matches an entry
            // "ABC"; null entries are skipped.
            if (deviceNames.get(i) != null && name.trim().equalsIgnoreCase(deviceNames.get(i).trim())) {
                return true;
            }
        }
        return false;
    }

}
