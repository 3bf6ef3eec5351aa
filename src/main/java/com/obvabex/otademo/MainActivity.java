/*
 * Demo screen that runs a Bluetooth OTA firmware upgrade: the user picks a bin file, the shared
 * OtaManager starts the upgrade, and the screen shows what the manager reports back through the
 * listener methods. A file Uri gives its path at once, while a content Uri is queried through a
 * CursorLoader whose result arrives in onLoadFinished. binFilePath and mode are the shared state
 * read by the start button. The success, error and version callbacks clear binFilePath, so each
 * run needs a fresh pick. The listener is registered in initData, and the manager is destroyed in
 * onDestroy.
 */
package com.obvabex.otademo;

import android.Manifest;
import android.app.LoaderManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.utils.LogUtils;
import com.obvabex.ota.OtaManager;
import com.obvabex.ota.listener.OnOtaUpgardeListener;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends BasePermissionActivity implements OnOtaUpgardeListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle key that carries the picked content Uri from onActivityResult to onCreateLoader.
     */
    private static final String EXTRA_URI ="uri" ;
    private final String APK_VERSION ="2021_0201_1100"; //apk版本
    private final String TAG = "MainActivity ";
    private TextView tv_apkVersion;
    private OtaManager otaManager=null;
    private Button btn_startUpgrade;
    private Button btn_selectBinFilePath;
    private TextView tv_userfilePath;
    private TextView tv_progress;
    private TextView tv_error_info;
    private TextView tv_version_info;
    private TextView tv_battery_info;
    private RadioGroup rg_upgrade_mode;
    /**
     * Upgrade mode passed to startUpgrade. It starts at 1, the same value the rb_slient choice
     * sets, and rb_normal sets it to 0.
     */
    private int mode=1;
    private TextView tv_device_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.v("==============onCreate===============");
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        // initData runs before initView, so otaManager is obtained and the listener registered
        // before any click handler can read otaManager.
        initData();
        initView();
    }


    private static final int REQUEST_FINE_LOCATION = 0;
    /**
     * On Android 6.0 and later, asks for coarse location at runtime when it is not held, showing a
     * toast first if the system says a rationale is due. If the permission is already held, or on
     * older versions, it goes straight to initData. The grant path continues in
     * onRequestPermissionsResult.
     */
    private void getPermission()
    {
        LogUtils.i("getPermission()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android 6.0 runtime permission
            int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (coarseLocation != PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    Toast.makeText(this, "need request permission", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_FINE_LOCATION);

            } else
            {
                initData();
            }
        } else
        {
            initData();
        }
    }

    private void initData(){
        otaManager =OtaManager.getInstance(this);
        otaManager.registerOnOtaUpgardeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResultDate) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResultDate);
        // Acts only on the location request code, and only when the first result is a grant for
        // coarse location. A denial or an empty result array leaves the manager untouched.
        if (requestCode == REQUEST_FINE_LOCATION)
        {
            if (grantResultDate.length > 0)
            {
                if (grantResultDate[0] == PERMISSION_GRANTED)
                {
                    if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])){
                        initData();
                    }
                }
            }
        }
    }

    private static final int SELECT_FILE_REQ =1;
    /**
     * Path of the chosen bin file. Null means none is chosen, and the start button then only shows
     * a toast.
     */
    private  String binFilePath=null;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing Intent is ignored, so any earlier path is kept.
        if (resultCode == RESULT_OK&&data!=null) {
            Uri uri = null;
            LogUtils.v(TAG + "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode );
            switch (requestCode) {
                case SELECT_FILE_REQ:
                    uri = data.getData();
                    LogUtils.v(TAG + "onActivityResult uri=" + uri.getScheme());
                    // A file Uri already holds the path. A content Uri needs a provider query,
                    // done off the main thread by the loader. Any other scheme leaves the path
                    // unchanged.
                    if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                        binFilePath= uri.getPath();
                        tv_userfilePath.setText(binFilePath);
                        LogUtils.v(TAG + "onActivityResult path:"+binFilePath);
                    } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        Bundle args = new Bundle();
                        args.putParcelable(EXTRA_URI, uri);
                        // restartLoader with id 0 drops any earlier query for this id, so the
                        // latest pick wins when onLoadFinished fires.
                        getLoaderManager().restartLoader(0, args, this);

                    }
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.v("==============onDestroy===============");
        if(otaManager!=null){
            otaManager.destroy();
        }
    }
    private void initView() {
        tv_apkVersion = (TextView) findViewById(R.id.tv_apkVersion);
        tv_apkVersion.setText(APK_VERSION);
        btn_startUpgrade = (Button) findViewById(R.id.btn_startUpgrade);
        btn_selectBinFilePath = (Button) findViewById(R.id.btn_selectBinFilePath);
        btn_selectBinFilePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pictureIntent.setType("file/*.bin");
                pictureIntent.addCategory(Intent.CATEGORY_OPENABLE);

                // Launches the picker only if some app can handle the request; otherwise it shows
                // a toast and nothing is launched.
                if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(pictureIntent, SELECT_FILE_REQ);
                } else {
                    Toast.makeText(MainActivity.this, "not find out fileManager", Toast.LENGTH_SHORT).show();
                }

            }
        });
        btn_startUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the error code that onError may have left, before a new attempt.
                tv_error_info.setText("Hello World");
                if(otaManager!=null) {
                    // Needs a non-empty path. For example, after an upgrade succeeds binFilePath
                    // is null again, so a second click only shows the toast until a new file is
                    // picked.
                    if(binFilePath!=null&&!binFilePath.equalsIgnoreCase("")){
                        LogUtils.v("=========onClick=============");
                        otaManager.startUpgrade(binFilePath, mode,0);
                    }else
                    {
                        Toast.makeText(MainActivity.this,"请选择bin文件",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tv_userfilePath = (TextView) findViewById(R.id.tv_userfilePath);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_error_info = (TextView) findViewById(R.id.tv_error_info);
        tv_version_info = (TextView) findViewById(R.id.tv_version_info);
        tv_battery_info = (TextView) findViewById(R.id.tv_battery_info);

        rg_upgrade_mode = (RadioGroup) findViewById(R.id.rg_upgrade_mode);
        tv_device_status = (TextView) findViewById(R.id.tv_device_status);

        rg_upgrade_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any other checked id leaves mode as it was.
                switch (checkedId){
                    case R.id.rb_normal:
                        mode= 0;
                        break;
                    case R.id.rb_slient:
                        mode= 1;
                        break;
                        default:
                            break;
                }
            }
        });
    }
    @Override
    public void onSuccess(int status,BluetoothDevice bluetoothDevice) {
        // Resets the label and path, so the next upgrade needs a new file selection.
        tv_userfilePath.setText("使用默认文件");
        Toast.makeText(this,"upgrade success status="+status,Toast.LENGTH_SHORT).show();
        binFilePath=null;
    }

    @Override
    public void onError(int code,BluetoothDevice bluetoothDevice) {
        tv_userfilePath.setText("使用默认文件");
        binFilePath=null;
        // Shows the raw error code as text; the empty-string concatenation turns the int into a
        // String.
        tv_error_info.setText(""+code);
        Toast.makeText(this,"upgrade failed error="+code,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProcessStateChanged(int state,BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onProgressChanged(int progress,BluetoothDevice bluetoothDevice) {
        tv_progress.setText(progress+"%");
    }

    @Override
    public void onVersionInfo(byte[] versionBytes,BluetoothDevice bluetoothDevice) {
        // Each byte becomes two uppercase hex digits, so hex characters 2k and 2k+1 are byte k.
        // The substrings below therefore cover bytes 0–2, bytes 9–10 and bytes 12–14, and they
        // need at least 15 bytes (30 characters) or substring throws. They are shown in the order
        // first_third_second.
        StringBuffer sb = new StringBuffer(versionBytes.length);
        for (byte b : versionBytes) {
            sb.append(String.format("%02X", b));
        }
        tv_userfilePath.setText("使用默认文件");
        binFilePath=null;
        String version=sb.substring(0,6);
        String build=sb.substring(18,22);
        String pacthVersion=sb.substring(24,30);
        tv_version_info.setText(version+"_"+pacthVersion+"_"+build);
    }

    @Override
    public void onBatteryInfo(int percent,int battery,BluetoothDevice bluetoothDevice) {
        tv_battery_info.setText("precenage="+percent+",voltage="+battery);
    }

    @Override
    public void onDeviceConnectStatus(int status,BluetoothDevice bluetoothDevice) {
        // A status other than these three constants leaves the text unchanged. A null device shows
        // only the suffix.
        if(status==BaseKwDevice.GATT_DISCONNECTED){
            tv_device_status.setText((bluetoothDevice!=null?bluetoothDevice.getName():"")+",断开");
        }else if(status==BaseKwDevice.GATT_CONNECTED){
            tv_device_status.setText((bluetoothDevice!=null?bluetoothDevice.getName():"")+",连接");
        }else if(status== BaseKwDevice.GATT_CONNECT_EXCEPTION){
            tv_device_status.setText((bluetoothDevice!=null?bluetoothDevice.getName():"")+",异常");
        }
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the display name, size and data-path columns of the picked Uri. Their order here
        // fixes the column indices 0, 1 and 2 read in onLoadFinished.
        Uri uri = (Uri) args.getParcelable(EXTRA_URI);
        String[] proj = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.Media.DATA};
        return new CursorLoader(this, uri, proj, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
           // When the loader's cursor is discarded, the path taken from it is dropped too and the
           // label goes back to its default text.
           binFilePath=null;
        tv_userfilePath.setText("使用默认文件");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read; an empty cursor leaves binFilePath as it was. The path comes
        // from column 2, the DATA column in the projection.
        if (cursor.moveToNext()) {
            String name = cursor.getString(0);
            int size = cursor.getInt(1);
            binFilePath = cursor.getString(2);
            tv_userfilePath.setText(binFilePath);
            LogUtils.v(TAG + "onLoadFinished binFilePath=" + binFilePath);
        }
    }

}
