/*
 * Connects to earphones over GATT, picks a firmware-upgrade backend from the device's version
 * reply, and runs that backend's OTA process. KwManager delivers connection and device events to
 * this class. On connect it requests battery and version info. The first byte of the version reply
 * then sets mUpgradeType, copies the bundled firmware from assets into the app files directory,
 * and prepares the matching backend: Bk, Bee1, Bee2 (DfuHelper) or Mxd. startUpgrade and
 * stopUpgrade route through mUpgradeType, so they do nothing until a recognised version reply has
 * arrived. Every backend callback becomes a Message on upgradeHanler, which hands it to the
 * registered listeners on the handler's thread.
 */
package app.ota.core;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import ota.MxdOtaInterface;
import app.mxd.callback.DeviceInfoListener;

import com.bk.bk3435.sdk.BkOtaInterface;
import com.bk.bk3435.sdk.BkUpgradeProcessCallback;
import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.gattsdk.utils.LogUtils;
import com.obvabex.ota.OtaManager;
import com.obvabex.ota.listener.OnDeviceInfoCallBack;
import com.obvabex.ota.listener.OnOtaUpgardeListener;
import com.realsil.bee1.sdk.KwOtaInterface;
import com.realsil.bee1.sdk.RtkBee1UpgradeProcessCallback;
import com.realsil.bee2.model.DfuConfig;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;
import com.realsil.bee2.utils.DfuHelper;
import com.realsil.bee2.utils.DfuUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 耳机Ota升级管理类[包含蓝牙Gatt连接，Gatt指令请求，及Ota固件更新功能]
 */

public class OtaController implements OnDeviceEventListener, OnDeviceGattConnectStatusListener,
    RtkBee1UpgradeProcessCallback, BkUpgradeProcessCallback, DeviceInfoListener{


  /**
   * Singleton slot filled by getInstance and cleared by destroy, so a later getInstance after
   * destroy builds a fresh controller.
   */
  public static OtaController instance;
  /**固件al*/
  public String mFilePath ="";
  /**补丁dat*/
  public String mPatchPath ="";
  /**升级类型*/
  public int mUpgradeType = -1;
  /**升级目标设备*/
  public BluetoothDevice mDevice = null;
  /**
   * Set only when a GATT connection succeeds; until then the battery and version request methods
   * just log.
   */
  public KwBluetoothDevice mKwDevice = null;
  /**
   * Created only when location permission is held (or below Android M); while it is null no device
   * or connection events reach this class.
   */
  public KwManager mKwManager = null;
  /**贝壳升级*/
  public BkOtaInterface mKwBkOtaInterface = null;
  /**升级1代*/
  public KwOtaInterface mKwOtaInterface = null;
  /**数易通升级*/
  public MxdOtaInterface mKwSotaOtaInterface = null;
  /**升级2代*/
  public DfuHelper mDfuHelper = null;
  /**
   * Created together with mDfuHelper on message 0x08 and reused for every Bee2 run, so settings
   * from one run remain until overwritten.
   */
  public DfuConfig mDfuConfig = null;
  /**
   * Starts non-null so startUpgradeByBee2 can query buffer-check support before the helper reports
   * real device info through the callback.
   */
  public OtaDeviceInfo mOtaDeviceInfo = new OtaDeviceInfo(2);

  /**
   * Used to open assets, resolve the files directory and obtain backend instances.
   */
  public Context mContext = null;

  /**
   * Either listener may be null at any time; every handler case checks before calling.
   */
  public OnOtaUpgardeListener onOtaUpgardeListener = null;
  public OnDeviceInfoCallBack onDeviceInfoCallBack = null;

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
   * all listener calls and Bee2 starts run there. Codes: 0x01 progress, 0x02 state, 0x03 success,
   * 0x04 error (Integer obj); 0x05 version bytes; 0x06 percent in obj and battery in arg1; 0x07
   * status in arg1 with the device in obj; 0x08 create the Bee2 helper; 0x09 start Bee2 with path,
   * mode and index.
   */
  public Handler upgradeHanler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what){
        //升级进度
        case 0x01:
        {
          if(onOtaUpgardeListener != null) {
            // The cast relies on senders passing an int, which sendMessage autoboxes into an
            // Integer.
            onOtaUpgardeListener.onProgressChanged((Integer) msg.obj,mDevice);
          }
        }
        break;

        //升级状态更改
        case 0X02:
        {
          if(onOtaUpgardeListener != null) {
            onOtaUpgardeListener.onProcessStateChanged((Integer) msg.obj,mDevice);
          }
        }
        break;
        //升级成功
        case 0X03:
        {
          if(onOtaUpgardeListener != null) {
            onOtaUpgardeListener.onSuccess((Integer) msg.obj,mDevice);
          }
        }
        break;

        //升级失败
        case 0X04:
        {
          if(onOtaUpgardeListener != null) {
            onOtaUpgardeListener.onError((Integer) msg.obj,mDevice);
          }
        }
        break;

        //设备版本信息
        case 0X05:
        {
          if(onOtaUpgardeListener != null) {
            // Version bytes go to both listeners, unlike progress and state, which only the
            // upgrade listener receives.
            onOtaUpgardeListener.onVersionInfo((byte[])msg.obj,mDevice);
          }
          if(onDeviceInfoCallBack != null) {
            onDeviceInfoCallBack.onDeviceVersionInfo((byte[]) msg.obj,mDevice);
          }
        }
        break;

        //设备电量信息
        case 0X06:
        {
          if(onOtaUpgardeListener != null) {
            onOtaUpgardeListener.onBatteryInfo((Integer) msg.obj,msg.arg1,mDevice);
          }
          if(onDeviceInfoCallBack != null) {
            onDeviceInfoCallBack.onDeviceBatteryInfo((Integer) msg.obj,msg.arg1,mDevice);
          }
        }
        break;
        //gatt连接状态
        case 0X07:
        {
          if(onOtaUpgardeListener != null) {
            // Here obj is the platform BluetoothDevice built from the MAC address, not mDevice, so
            // disconnects of other devices are reported as well.
            onOtaUpgardeListener.onDeviceConnectStatus(msg.arg1,(BluetoothDevice)msg.obj);
          }
        }
        break;

        //初始ota
        case 0X08:
        {
          // The helper is created lazily and only once. Because this runs on the same queue as
          // 0x09, a Bee2 start posted after the version reply finds the helper already built.
          if(mDfuHelper == null) {
            mDfuHelper = DfuHelper.getInstance(mContext);
            mDfuHelper.addDfuHelperCallback(mDfuHelperCallback);
            mDfuConfig = new DfuConfig();
          }
        }
        break;

        //Bee2升级
        case 0X09:
        {
          // Casting a null path is allowed; startUpgradeByBee2 then falls back to the stored file
          // or patch path.
          startUpgradeByBee2((String)msg.obj,msg.arg1,msg.arg2);
        }
        break;

      }
    }
  };

  /**
   * {@link DfuHelper.DfuHelperCallback}
   */
  public final DfuHelper.DfuHelperCallback mDfuHelperCallback = new
      DfuHelper.DfuHelperCallback() {
        // Bridges DfuHelper events into the handler codes so Bee2 reports look the same as the
        // other backends to listeners.
        @Override
        public void onError(int source, int errCode) {
          super.onError(source, errCode);
          sendMessageTo(OtaController.this,errCode,0x04);
          LogUtils.v("ObvabexOtaManager mDfuHelperCallback onError :"+errCode);
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
          super.onProcessStateChanged(state, throughput);
          LogUtils.i("ObvabexOtaManager mDfuHelperCallback onProcessStateChanged :"+state);
          // State 268 is sent as code 0x03, which the handler delivers as onSuccess; every other
          // state goes out as 0x02.
          if (state == 268) {

            sendMessageTo(OtaController.this,state,0X03);
            LogUtils.v("ObvabexOtaManager mDfuHelperCallback activeImage success");
          } else {
            sendMessageTo(OtaController.this,state,0X02);
          }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
          super.onProgressChanged(dfuProgressInfo);
          sendMessageTo(OtaController.this,dfuProgressInfo.getProgress(),0X01);

        }

        @Override
        public void onStateChanged(int state) {
          super.onStateChanged(state);
          LogUtils.v("ObvabexOtaManager mDfuHelperCallback onStateChanged :"+state);
          switch (state) {
            // 准备完成
            case 512: {
              LogUtils.v("ObvabexOtaManager DfuHelper.STATE_PREPARED");
              // Refreshes device info once the helper reports state 512; startUpgradeByBee2 reads
              // its buffer-check flag on the next run.
              mOtaDeviceInfo = mDfuHelper.getOtaDeviceInfo();
              break;
            }
            default:
              break;
          }
        }

        @Override
        public void onTargetInfoChanged(OtaDeviceInfo deviceInfo) {
          super.onTargetInfoChanged(deviceInfo);
          LogUtils.v("ObvabexOtaManager mDfuHelperCallback onTargetInfoChanged :"+deviceInfo.toString());
          // Keeps the latest target info so the next startUpgradeByBee2 chooses between buffer
          // check and speed control from it.
          mOtaDeviceInfo = deviceInfo;
        }
      };

  /**
   * OTA管理类构造
   * @param context system context
   */
  public OtaController(Context context){
    mContext = context;
    LogUtils.v("==============onCreate===============");

    // Runs during construction, before any listener can be registered, so the GATT registration
    // depends only on the permission state at that moment.
    checkPermissions();

  }

  /**
   * 获取 OtaController 单例
   * @param context context
   * @return instance
   */
  public static OtaController getInstance(Context context){

    // Only the context from the first call is kept; later calls return the existing instance and
    // ignore their argument.
    if(instance == null){
      synchronized (OtaController.class){
        if(instance == null) {
          instance = new OtaController(context);
        }
      }
    }
    return  instance;
  }

  /**
   * 注册Ota升级监听器
   * @param listener OnOtaUpgardeListener
   */
  public void setUpgradeListener(OnOtaUpgardeListener listener){
    onOtaUpgardeListener = listener;
  }

  /**
   * 移除Ota升级监听器
   */
  public void clearUpgradeListener(){
    onOtaUpgardeListener = null;
  }

  /**
   * 注册设备信息回调
   * @param listener OnDeviceInfoCallBack
   */
  public void setDeviceInfoCallBack(OnDeviceInfoCallBack listener){
    onDeviceInfoCallBack = listener;
  }

  /**
   * 移除设备信息回调
   */
  public void clearDeviceInfoCallBack(){
    onDeviceInfoCallBack = null;
  }

  /**
   * 设备gatt连接状态回调
   * @param status 连接状态
   * @param kwBluetoothDevice 回调设备
   */
  @Override
  public void onDeviceGattConnectStatus(int status, KwBluetoothDevice kwBluetoothDevice) {

    // Every status is forwarded first, as code 0x07 with the status in arg1, whether or not the
    // link is up.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    sendMessage(adapter.getRemoteDevice(kwBluetoothDevice.getMacAddress()),0x07,
        status);

    if(status == BaseKwDevice.GATT_CONNECTED) {
      // On connect the device is remembered and battery and version are requested. Their replies
      // arrive in onBattery and onDeviceVersion, and onDeviceVersion selects the upgrade backend.
      mKwDevice = kwBluetoothDevice;
      mKwDevice.getBatteryInfo();
      mKwDevice.getDeviceVersion();
      mDevice = adapter.getRemoteDevice(kwBluetoothDevice.getMacAddress());
      if(kwBluetoothDevice == null){
        LogUtils.v("ObvabexOtaManager onDeviceGattConnectStatus device is null");
      }
    }
    LogUtils.v("ObvabexOtaManager ====== onDeviceGattConnectStatus START===========");
    LogUtils.v("ObvabexOtaManager status=" + status +",name="+kwBluetoothDevice.getRemoteDeviceName()
        +",addresss="+kwBluetoothDevice.getMacAddress());
    LogUtils.v("ObvabexOtaManager ====== onDeviceGattConnectStatus END===========");
  }

  /**
   * 设备电量回调
   * @param percentAge
   * @param name
   * @param macAddress
   */
  @Override
  public void onBatteryFromUUID(int percentAge,String name,String macAddress) {

    // Only logs; battery values from this path never reach the listeners, unlike onBattery.
    LogUtils.v("ObvabexOtaManager ====== onBatteryFromUUID START===========");
    LogUtils.v("ObvabexOtaManager percentAge=" + percentAge+",deviceName="+name
        +",macAddress="+macAddress);
    LogUtils.v("ObvabexOtaManager ====== onBatteryFromUUID END===========");
  }

  //设备版本回调
  @Override
  public void onDeviceVersionFromUUID(String version,String name,String macAddress) {
    // Only logs, like the firmware version callback below; backend selection uses the byte array
    // in onDeviceVersion.
    LogUtils.v("ObvabexOtaManager ====== onDeviceVersionFromUUID START===========");
    LogUtils.v("ObvabexOtaManager versionInfo=" + version+",deviceName="+name
        +",macAddress="+macAddress);
    LogUtils.v("ObvabexOtaManager ====== onDeviceVersionFromUUID END===========");
  }

  //设备固件版本回调
  @Override
  public void onDeviceFirmwareVersionFromUUID(String version,String name,String macAddress) {
    LogUtils.v("ObvabexOtaManager ====== onDeviceFirmwareVersionFromUUID START===========");
    LogUtils.v("ObvabexOtaManager versionInfo=" + version+",deviceName="+name
        +",macAddress="+macAddress);
    LogUtils.v("ObvabexOtaManager ====== onDeviceFirmwareVersionFromUUID END===========");
  }

  //设备音频数据回调
  @Override
  public void onAudioData(byte[] datas,String name,String macAddress) {
  }

  //设备耳机电量命令回调
  @Override
  public void onBattery(int percent,int battery,String name,String macAddress) {
    // Percent travels in obj and battery in arg1, matching the order the 0x06 handler case reads
    // them.
    sendMessage(percent,0X06,battery);
    LogUtils.v("ObvabexOtaManager ====== onBattery START===========");
    LogUtils.v("ObvabexOtaManager battery=" + battery+",percentAge="+percent
        +",deviceName="+name+",macAddress="+macAddress);
    LogUtils.v("ObvabexOtaManager ====== onBattery END===========");
  }

  //设备耳机版本命令回调
  @Override
  public void onDeviceVersion(byte[] versionInfo,String name,String macAddress) {

    StringBuffer stringBuffer = new StringBuffer(versionInfo.length);
    for (Byte byteValues : versionInfo) {
      stringBuffer.append(String.format("%02X",byteValues));
    }


    // Listeners get the raw bytes before the type byte is examined, so they see them even when the
    // type is unrecognised.
    sendMessage(versionInfo , 0X05);
    // The first byte selects the backend: 0x06 gives type 3 (Bk), 0x10 type 2 (Bee2), 0x02 type 1
    // (Bee1), 0x21 type 4 (Mxd). The 0xFF mask makes the byte unsigned; for example 0x10 compares
    // as 16.
    if (versionInfo[0] == 0x06){//贝壳
      mUpgradeType = 3;
      mFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.BK_BIN_FILE_NAME;
      // Copying skips an existing file, so repeated version replies do not rewrite the firmware.
      copyAssetFile(mFilePath,OtaManager.BK_BIN_FILE_NAME);

      // Each backend interface is fetched and registered only once and then reused on later
      // replies.
      if(mKwBkOtaInterface == null) {

        /** 单例模式获取实例对象 **/
        mKwBkOtaInterface = BkOtaInterface.getInstance(mContext);
        mKwBkOtaInterface.registerKwManager(this);
      }

    }else if(((versionInfo[0]&0xFF )== 0x10)){//bee2

      mUpgradeType = 2;
      mFilePath =mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.BEE2_BIN_FILE_NAME;
      mPatchPath =mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.BEE2_PATCH_FILE_NAME;
      copyAssetFile(mFilePath,OtaManager.BEE2_BIN_FILE_NAME);
      copyAssetFile(mPatchPath,OtaManager.BEE2_PATCH_FILE_NAME);
      // Bee2 does not set up its helper here; it posts 0x08 so the helper is created on the
      // handler's thread.
      sendMessage(null,0x08);
    }else if((versionInfo[0]&0xFF) == 0x02){//Bee1
      mUpgradeType = 1;
      mFilePath =mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.BEE1_BIN_FILE_NAME;
      mPatchPath =mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.BEE1_PATCH_FILE_NAME;
      copyAssetFile(mFilePath,OtaManager.BEE1_BIN_FILE_NAME);
      copyAssetFile(mPatchPath,OtaManager.BEE1_PATCH_FILE_NAME);
      if(mKwOtaInterface == null) {
        mKwOtaInterface = KwOtaInterface.getInstance(mContext);
        mKwOtaInterface.registerUpgradeProcessCallback(this);
      }
    }else if((versionInfo[0]&0xFF) == 0x21){//数易通
      mUpgradeType = 4;
      mFilePath =mContext.getFilesDir().getAbsolutePath() + "/" + OtaManager.MXD_BIN_FILE_NAME;
      copyAssetFile(mFilePath,OtaManager.MXD_BIN_FILE_NAME);
      if(mKwSotaOtaInterface == null) {
        mKwSotaOtaInterface = MxdOtaInterface.getInstance();
        mKwSotaOtaInterface.registerDeviceInfoListener(this);
      }
    }else {
      // An unknown type byte returns without touching mUpgradeType, so the previous selection, or
      // -1, stays in effect.
      LogUtils.v("ObvabexOtaManager onDeviceVersion not obvabex version type");
      return;
    }
  }

  public final void copyAssetFile(String path,String name) {
    //Copy integrated upgrade package
    if(new File(path).exists()){
      // Existence is the only check, so a differing asset with the same name is not copied over an
      // older file.
      LogUtils.v("ObvabexOtaManager upgradeFileCopy Path is : "+path+" , file already exist ");
      return;
    }
    // The asset is opened before the output file is created, so a missing asset leaves no empty
    // file behind that would count as already copied on later calls.
    try (InputStream readStream = mContext.getAssets().open(name);
        FileOutputStream fos = new FileOutputStream(path)) {
      byte[] buffer = new byte[512];


      if (readStream == null) {
        LogUtils.v("ObvabexOtaManager upgradeFileCopy Assets readStream create failed !");
        return ;
      }

      int len;
      // The file is copied in 512-byte chunks until read returns zero or less. Both streams are
      // closed however the copy ends.
      while ((len = readStream.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Clears listeners first so teardown events are not delivered, then stops and releases each
   * backend that was created, and finally clears the singleton.
   */
  public void destroy(){
    LogUtils.v("==============onDestroy===============");
    clearUpgradeListener();
    clearDeviceInfoCallBack();
    if(mDfuHelper != null){
      mDfuHelper.close();
      mDfuHelper.closeGatt();
      // The helper is closed before its callback is removed, so events raised while closing can
      // still reach the callback.
      mDfuHelper.removeDfuHelperCallback(mDfuHelperCallback);
      mDfuHelper.destroy();

    }

    if(mKwManager != null) {
      mKwManager.unregisterOnDeviceEventListener(this);
      mKwManager.unregisterRemoteDeviceConnectStatusListener(this);
      mKwManager.destroy();
    }
    if(mKwOtaInterface != null){
      mKwOtaInterface.stopUpgrade();
      mKwOtaInterface.release();
    }

    if(mKwBkOtaInterface != null){
      mKwBkOtaInterface.stopUpgrade();
      mKwBkOtaInterface.release();
    }

    if(mKwSotaOtaInterface != null){

      mKwSotaOtaInterface.destroy();
      mKwSotaOtaInterface = null;
    }
    instance = null;
  }

  /**
   * 主动发起电量请求
   */
  public void requestBatteryInfo(){

    if(mKwDevice != null){
      // The reply comes back asynchronously through onBattery as code 0x06.
      mKwDevice.getBatteryInfo();
    }else {
      LogUtils.v("ObvabexOtaManager getBatteryInfo kwBluetoothDevice = null");
    }
  }

  /**
   * 主动发起固件版本请求
   */
  public void requestDeviceVersion(){

    if(mKwDevice != null){
      // The reply comes back through onDeviceVersion, which also repeats the backend selection.
      mKwDevice.getDeviceVersion();
    }else {
      LogUtils.v("ObvabexOtaManager getBatteryInfo kwBluetoothDevice = null");
    }
  }

  public final void checkPermissions(){

    LogUtils.i("getPermission()");

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      // Coarse location is checked at runtime only from Android M onward; older versions always
      // register directly.
      int checkPermission =  ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION);
      if(checkPermission != PackageManager.PERMISSION_GRANTED){
        // Only an Activity context can show the rationale. When permission is missing, mKwManager
        // stays null, and no GATT events are registered.
        if(mContext instanceof Activity && ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,Manifest.permission.ACCESS_COARSE_LOCATION))
          Toast.makeText(mContext,"need request permission",Toast.LENGTH_SHORT).show();
        if(onOtaUpgardeListener != null) {
            // Error code -152 is delivered only if a listener is already set when this runs.
            onOtaUpgardeListener.onError(-152,mDevice);
        }
      }else {
        mKwManager = KwManager.getInstance(mContext);
        mKwManager.registerOnDeviceEventListener(this);
        mKwManager.registerRemoteDeviceConnectStatusListener(this);
      }

    } else {
      mKwManager = KwManager.getInstance(mContext);
      mKwManager.registerOnDeviceEventListener(this);
      mKwManager.registerRemoteDeviceConnectStatusListener(this);
    }

  }

  /**
   * 停止Ota升级
   * Stop Ota upgrade.
   */
  public void stopUpgrade(){

    // The value -1 or any unlisted type matches no case, so the call does nothing.
    switch (mUpgradeType){

      //bee2oat升级
      case 0x02:{
        stopBee2Upgrade();
        break;
      }

      //Bee1代升级
      case 0x01:{
        stopBee1Upgrade();
        break;
      }
      //bk658升级
      case 0x03:{
        stopBkUpgrade();
        break;
      }

      case 0x04:{
        // For Mxd, stopping calls release on the interface rather than a stop method.
        releaseMxdInterface();
        break;
      }
    }
  }

  public final void releaseMxdInterface(){

    if(mKwSotaOtaInterface != null){
      mKwSotaOtaInterface.release();
    }
  }

  public final void stopBee1Upgrade(){
    if(mKwOtaInterface != null){
      mKwOtaInterface.stopUpgrade();
    }
  }

  /**
   * Stopping Bee2 removes the callback. startUpgradeByBee2 adds it again, so a later Bee2 run
   * reports progress, success and errors.
   */
  public final void stopBee2Upgrade(){
    // Closing GATT ends the link used for the transfer, and removing the callback stops further
    // Bee2 reports.
    if(mDfuHelper != null){
      mDfuHelper.closeGatt();
      mDfuHelper.removeDfuHelperCallback(mDfuHelperCallback);
    }
  }

  public final void stopBkUpgrade(){
    if(mKwBkOtaInterface != null){
      mKwBkOtaInterface.stopUpgrade();
    }
  }

  //Bee1升级回调
  @Override
  public void onBee1Error(int errorCode) {
    LogUtils.v("ObvabexOtaManager onBee1Error="+errorCode);
    // Bee1 callbacks map onto the shared codes: error 0x04, progress 0x01, state 0x02, success
    // 0x03.
    sendMessage(errorCode,0X04);
  }

  @Override
  public void onBee1ProgressChanged(int progress) {
    sendMessage(progress,0X01);
  }

  @Override
  public void onBee1ProcessStateChanged(int eventState) {
    LogUtils.v("ObvabexOtaManager onBee1ProcessStateChanged="+eventState);
    sendMessage(eventState,0X02);
  }

  @Override
  public void onBee1Success(int binType) {
    LogUtils.v("ObvabexOtaManager onBee1Sucess="+binType);
    sendMessage(binType,0X03);
  }

  //贝壳升级回调
  @Override
  public void onBkError(int error) {
    LogUtils.v("ObvabexOtaManager onBee1Error="+error);
    sendMessage(error,0X04);
  }

  @Override
  public void onBkProgressChanged(int progress) {
    sendMessage(progress,0X01);
  }

  @Override
  public void onBkProcessStateChanged(int newState) {
    LogUtils.v("ObvabexOtaManager onBkProcessStateChanged="+newState);
    // The state is reported to listeners before any follow-up action.
    sendMessage(newState,0X02);

    // The Bk path is two-step: startUpgradeByBk only prepares, and the transfer is started here
    // when the backend reports state 0x01.
    if(newState == 0x01){
      boolean res = mKwBkOtaInterface.startUpgrade();
      LogUtils.v("ObvabexOtaManager startUpgradeByBk startUpgrade result="+res);
    }
  }

  @Override
  public void onBkSuccess(int type) {
    LogUtils.v("ObvabexOtaManager onBkSucess="+type);
    sendMessage(type,0X03);
  }

  //数易通升级回调
  @Override
  public void onMxdDeviceOtaProgress(int progress,String name, String address) {
    sendMessage(progress,0X01);
  }

  @Override
  public void onMxdDeviceOtaProcessStateChanged(String name, String address) {
    // This backend gives no state value, so 1 is always reported.
    sendMessage(1,0X02);
  }

  @Override
  public void onMxdDeviceOtaError(int errorCode, String name, String address) {
    LogUtils.v("ObvabexOtaManager onMxdDeviceOtaError errorCode="+errorCode);
    sendMessage(errorCode,0X04);
  }

  @Override
  public void onMxdDeviceOtaSuccess(String name, String address) {
    LogUtils.v("ObvabexOtaManager onMxdDeviceOtaSuccess");
    // Success is reported with the value 100.
    sendMessage(100,0X03);
  }

  /**
   * 开始升级【当前类的升级主入口】
   * @param file 固件路径，如果设置了这里不为空即使用这里否则使用OtaManager.class中的路径
   * @param mode OTA升级模式
   * @param index 升级文件类型
   */
  public void startUpgrade(String file,int mode,int index){

    // The file argument overrides the stored path; mode and index are used only by Bee1 and Bee2.
    // Bee2 is posted as 0x09 and runs on the handler thread, Bee1 starts its own thread, and Bk
    // and Mxd run on the caller's thread.
    switch (mUpgradeType){

      //bee2oat升级
      case 0x02:{
        sendMessage(file,0X09,mode,index);
        break;
      }
      //Bee1代升级
      case 0x01:{
        startUpgradeByBee1(file,mode,index);
        break;
      }
      //bk658升级
      case 0x03:{
        startUpgradeByBk(file);
        break;
      }

      case 0x04:{
          startUpgradeByMxd(file);
        break;
      }
    }
  }

  public static void sendMessageTo(OtaController controller,Object message,int what){
    // Static forwarder so the anonymous DfuHelper callback can post through this controller.
    controller.sendMessage(message,what);
  }

  public final void sendMessage(Object obj,int what){

    // Each call builds a new Message and fills obj and what; the overloads below add arg1 and then
    // arg2.
    Message msg = new Message();
    msg.obj = obj;
    msg.what = what;
    upgradeHanler.sendMessage(msg);
  }

  public final void sendMessage(Object obj,int what,int arg){

    Message msg = new Message();
    msg.obj = obj;
    msg.what = what;
    msg.arg1 = arg;
    upgradeHanler.sendMessage(msg);
  }

  public final void sendMessage(Object obj,int what,int arg,int arg2){

    Message msg = new Message();
    msg.obj = obj;
    msg.what = what;
    msg.arg1 = arg;
    msg.arg2 = arg2;
    upgradeHanler.sendMessage(msg);
  }

  /**
   * #Bee-2升级#
   * @param mode 升级模式
   * @param file 升级文件路径
   * @param type 升级文件类型
   */
  public static void invokeStartUpgradeByBee2(OtaController otaManager,String file,int mode,int type){
    // Calls the Bee2 start directly on the caller's thread, skipping the handler. Without an
    // earlier 0x08 the helper is null and the call returns.
    otaManager.startUpgradeByBee2(file,mode,type);
  }

  public final void startUpgradeByMxd(String path){

    if(mKwSotaOtaInterface == null){
      return;
    }

    // The guard fails only if both alternatives fail. It proceeds when a device is set and either
    // the stored path or the given path is non-empty. For example, with mDevice set, mFilePath ""
    // and path "/x", the second clause is false and the call continues.
    if((mDevice == null ||mFilePath == null || mFilePath.equalsIgnoreCase("")) &&
        (mDevice == null || path == null || path.equalsIgnoreCase(""))){
      LogUtils.v("ObvabexOtaManager startUpgradeByMxd failed mFilePath="+mFilePath+","
          +(mDevice == null ? 1: 0));
      return;
    }

    // A non-null path replaces the stored one and stays the default for later calls; an empty path
    // ends at the check below.
    if(path != null){
      mFilePath = path;
    }

    if(mFilePath == null || (mFilePath != null && mFilePath.equalsIgnoreCase(""))){
      LogUtils.v("ObvabexOtaManager startUpgradeByMxd failed mFilePath is null");
      return;
    }

    LogUtils.v("ObvabexOtaManager startUpgradeByMxd binFilePath="+mFilePath);

    // startUpgrade runs only if prepareUpgrade accepts the file.
    boolean res = mKwSotaOtaInterface.prepareUpgrade(mFilePath);
    if(res){
      mKwSotaOtaInterface.startUpgrade(mDevice,mContext);
    }else {
      LogUtils.v("ObvabexOtaManager startUpgradeByMxd prepareUpgrade failed binFilePath="+path);
    }
  }

  /**
   * #贝壳升级
   * @param path 固件路径
   */
  public final void startUpgradeByBk(String path){

    if(mKwBkOtaInterface == null){
      LogUtils.v("ObvabexOtaManager startUpgradeByBk failed bkOtaInterface is null");
      return;
    }

    if((mDevice == null ||mFilePath == null || mFilePath.equalsIgnoreCase("")) &&
        (mDevice == null || path == null || path.equalsIgnoreCase(""))){
      LogUtils.v("ObvabexOtaManager startUpgradeByBk failed mFilePath="+mFilePath+","
          +"device="+(mDevice == null ? 1: 0)+","+"binFilePath="+path);
      return;
    }

    if(path != null){
      mFilePath = path;
    }

    if(mFilePath == null || (mFilePath != null && mFilePath.equalsIgnoreCase(""))){
      LogUtils.v("ObvabexOtaManager startUpgradeByBk failed mFilePath is null");
      return;
    }

    // Only prepares; the transfer starts when onBkProcessStateChanged later reports state 0x01.
    boolean res = mKwBkOtaInterface.prepareUpgrade(mDevice,  //Device info
        mFilePath);  //DFU File path
    LogUtils.v("ObvabexOtaManager startUpgradeByBk prepareUpgrade result="+res+",mFilePath="+mFilePath);
  }


  /**
   * #bee1升级
   * @param index 设备升级序号
   * @param path 升级固件
   * @param mode 升级模式
   */
  public final void startUpgradeByBee1(String path,int mode,int index){

    if(mKwOtaInterface == null){
      return;
    }

    // Proceeds when a device is set and one of these holds: index 0 with a stored firmware path,
    // index 1 with a stored patch path, or a non-empty given path. For example, index 2 with a
    // null path makes all three clauses true, so it returns.
    if((mDevice == null ||mFilePath == null || mFilePath.equalsIgnoreCase("") || index != 0) &&
        (mDevice == null || mPatchPath == null || mPatchPath.equalsIgnoreCase("") || index != 1) &&
        (mDevice == null || path == null || path.equalsIgnoreCase(""))
    ){
      LogUtils.v("ObvabexOtaManager startUpgradeByBee1 failed mFilePath="+mFilePath+","
          +(mDevice == null ? 1: 0));
      return;
    }

    // The prepare and start calls run on a new thread. Their results still reach listeners on the
    // handler thread through sendMessage.
    Thread t = new Thread(new Runnable(){
      @Override
      public void run(){

        if(path != null){
          mFilePath = path;
        }else {
          // With no path and index 1, the patch path replaces mFilePath, and later calls keep it
          // as the stored firmware path.
          if(index == 1){
            mFilePath = mPatchPath;
          }
        }

        if(mFilePath == null || (mFilePath != null && mFilePath.equalsIgnoreCase(""))){
          LogUtils.v("ObvabexOtaManager startUpgradeByBee1 failed mFilePath is null");
          return;
        }

        LogUtils.v("ObvabexOtaManager startUpgradeByBee1 mFilePath="+mFilePath+","
            +"mode="+mode+","+index
        );
        boolean res = false;
        // Mode 1 prepares with the flag set and starts with the index; every other mode prepares
        // without it and uses the single-argument start.
        if(mode == 1) {
          res = mKwOtaInterface.prepareUpgrade(mFilePath,true,null);
          if(res) {
            mKwOtaInterface.startUpgrade(mDevice,index,0);
          }
        }else {
          res = mKwOtaInterface.prepareUpgrade(mFilePath,false,null);
          if(res) {
            mKwOtaInterface.startUpgrade(mDevice);
          }
        }

        LogUtils.v("ObvabexOtaManager startUpgradeByBee1 ret="+res + ",mFilePath="+mFilePath);
      }
    });
    t.start();

  }


  /**
   * #bee2升级
   * @param index 设备升级序号
   * @param path 升级固件
   * @param mode 升级模式
   */
  public final void startUpgradeByBee2(String path,int mode,int index){

    if(mDfuHelper == null){
      return;
    }

    boolean res = false;
    // Same acceptance rule as startUpgradeByBee1: a device plus a stored file for index 0, a
    // stored patch for index 1, or any non-empty given path.
    if((mDevice == null ||mFilePath == null || mFilePath.equalsIgnoreCase("") || index != 0) &&
        (mDevice == null || mPatchPath == null || mPatchPath.equalsIgnoreCase("") || index != 1) &&
        (mDevice == null || path == null || path.equalsIgnoreCase(""))
    ){
      LogUtils.v("ObvabexOtaManager startUpgradeByBee2 failed mFilePath="+mFilePath+","
          +(mDevice == null ? 1: 0));
      LogUtils.v("ObvabexOtaManager startUpgradeByBee2 ret:"+res);
      return;
    }

    // Mode 1 maps to work mode 16; every other mode maps to 0.
    if(mode == 1) {
      mDfuConfig.setOtaWorkMode(16);
    }else {
      mDfuConfig.setOtaWorkMode(0);
    }
    if(path != null){
      mFilePath = path;
    }else {
      if(index == 1){
        mFilePath = mPatchPath;
      }
    }

    if(mFilePath == null || (mFilePath != null && mFilePath.equalsIgnoreCase(""))){
      LogUtils.v("ObvabexOtaManager startUpgradeByBee2 failed mFilePath is null");
      return;
    }

    LogUtils.v("ObvabexOtaManager startUpgradeByBee2 mFilePath="+mFilePath+","
        +"mode="+mode+","+index
    );
    mDfuConfig.setFilePath(mFilePath);
    mDfuConfig.setAddress(mDevice.getAddress());
    // Automatic activation is on, and battery and version checks are set to 0 for every run.
    mDfuConfig.setAutomaticActiveEnabled(true);
    mDfuConfig.setBatteryCheckMechanism(0);
    mDfuConfig.setVersionCheckMechanism(0);
    // Buffer-check size is set only when the device info reports buffer checking. Otherwise speed
    // control is enabled only for a speed above 0, and 0 or less turns it off.
    if (mOtaDeviceInfo != null && mOtaDeviceInfo.isBufferCheckEnabled()) {
      mDfuConfig.setMaxBufferCheckSize(DfuUtils.getBufferCheckLength(0));
    } else {
      int speed = DfuUtils.getControlSpeed(0);
      if (speed > 0
      ) {
        mDfuConfig.setSpeedControlEnabled(true);
        mDfuConfig.setControlSpeed(speed);
      } else {
        mDfuConfig.setSpeedControlEnabled(false);
        mDfuConfig.setControlSpeed(0);
      }
    }

    mDfuConfig.setAddress(mDevice.getAddress());

    // The callback is added on every start because stopBee2Upgrade removes it.
    mDfuHelper.addDfuHelperCallback(mDfuHelperCallback);
    res = mDfuHelper.startOtaProcess(mDfuConfig);

    LogUtils.v("ObvabexOtaManager startUpgradeByBee2 ret:"+res);
  }

  /**
   * These static accessors read or write the controller's fields directly; each setter returns the
   * value it was given.
   */
  public static String setFilePath(OtaController otaManager,String file){
    otaManager.mFilePath = file;
    return file;
  }

  public static DfuHelper setDfuHelper(OtaController otaManager,DfuHelper dfuHelper){
    // Replacing the helper here also skips the lazy creation in 0x08, since that only runs while
    // the field is null.
    otaManager.mDfuHelper = dfuHelper;
    return dfuHelper;
  }

  public static DfuHelper.DfuHelperCallback getDfuHelperCallback(OtaController otaManager){
    return otaManager.mDfuHelperCallback;
  }

  public static DfuConfig setDfuConfig(OtaController otaManager,DfuConfig dfuConfig){
    otaManager.mDfuConfig = dfuConfig;
    return dfuConfig;
  }

  public static String getPatchPath(OtaController otaManager){
    return otaManager.mPatchPath;
  }

  public static Context getContext(OtaController otaManager){
    return otaManager.mContext;
  }

  public static String getFilePath(OtaController otaManager){
    return  otaManager.mFilePath;
  }

  public static DfuHelper getDfuHelper(OtaController otaManager){
    return otaManager.mDfuHelper;
  }

  public static OnDeviceInfoCallBack getDeviceInfoCallBack(OtaController otaManager){ return otaManager.onDeviceInfoCallBack; }

  public static KwOtaInterface getKwOtaInterface(OtaController otaManager){
    return otaManager.mKwOtaInterface;
  }

  public static BluetoothDevice getBluetoothDevice(OtaController otaManager){
    return otaManager.mDevice;
  }

  public static OnOtaUpgardeListener getUpgradeListener(OtaController otaManager){
    return otaManager.onOtaUpgardeListener;
  }

}
