package com.obvabex.otademo;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Base of the app's screens: asks for the runtime permissions the app uses that are not granted
 * yet. Location comes first with request code 0, the code MainActivity answers.
 */
public class BasePermissionActivity extends AppCompatActivity {
    /**
     * Checked and requested in this order, so location is asked for first.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked on every creation, so a permission revoked later is asked for again.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Only the missing ones are requested, all at once; results come back with request
            // code 0.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        }
    }
}
