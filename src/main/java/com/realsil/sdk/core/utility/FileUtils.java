package com.realsil.sdk.core.utility;

import android.text.TextUtils;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtils {

    /**
     * The extension of the last path segment without its dot, query or fragment
     * ("/a/b.BIN?x" gives "BIN"); "" when there is none.
     */
    public static String getFileExtensionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int end = url.length();
        int fragment = url.indexOf('#');
        if (fragment >= 0) {
            end = fragment;
        }
        int query = url.indexOf('?');
        // A '?' after '#' belongs to the fragment, so it only cuts the name when it comes first.
        if (query >= 0 && query < end) {
            end = query;
        }
        // With no '/', lastIndexOf gives -1 and the name starts at 0. "a/b.c?x" gives "b.c", and a
        // leading '#' or '?' gives "".
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        // Only the last dot counts: "x.tar.gz" gives "gz", and a trailing dot gives "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static boolean exists(String path) {
        // Directories and missing paths give false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
