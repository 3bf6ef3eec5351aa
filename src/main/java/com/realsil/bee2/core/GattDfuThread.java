/*
 * Runs a Bluetooth LE firmware update on its own thread: it connects over GATT, reads device and
 * version information, loads image streams from an image file, sends each image as commands on a
 * control point characteristic and payload on a data characteristic, and has the device validate
 * and then, at once or later, activate it. run() repeats connectAndPrepareEnvironment and
 * startDfuProcess once per image. GATT and scan callbacks run on other threads and pass results
 * back through volatile flags, shared arrays and wait/notify on lock objects, so requests clear a
 * flag, issue the call and wait with a timeout.
 */
package com.realsil.bee2.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.bee2.DfuConstants;
import com.realsil.bee2.DfuException;
import com.realsil.bee2.image.BaseBinInputStream;
import com.realsil.bee2.image.BinFactory;
import com.realsil.bee2.model.DfuConfig;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.ota.GattProfile;
import com.realsil.bee2.ota.OtaProfile;
import com.realsil.bee2.utils.AesJni;
import com.realsil.bee2.utils.DfuUtils;
import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Several fields used here are inherited, among them mProcessState, mConnectionState, mErrorState,
 * mLock and mConnectionLock. The callbacks below branch on process values passed to
 * notifyStateChanged, such as 259, 263 and 265. They also branch on the connection values passed
 * to setConnectionState: 1 while connecting, 2 once connected, 3 after service discovery, 4 while
 * disconnecting, 0 when disconnected and 5 after the GATT is closed.
 */
public class GattDfuThread extends BaseDfuThread {

    public static final boolean DBG = true;

    /**
     * Images larger than this, 102400 bytes, take the jump in the plain upload loops once exactly
     * 104000 bytes are counted as sent, except in work mode 2.
     */
    public static final int BIG_IMAGE_LIMIT_IMAGE_SIZE = 1024 * 100;
    /**
     * This is 143360 bytes. At the jump, bytes sent becomes 143360 - 12 = 143348 and the stream
     * skips 143360 - 104000 - 12 = 39348 bytes, so the payload position plus the 12-byte header
     * lands on this offset.
     */
    public static final int BIG_IMAGE_START_OFFSET_OF_BIG_IMAGE = 1024 * 140;
    /**
     * The jump fires only on exact equality with the sent count; with 20-byte packets that happens
     * after 5200 packets.
     */
    public static final int BIG_IMAGE_SPECIAL_POINT = 104000;
    /**
     * Length of the image header that startDfu sends. Device offsets include it, so an offset of
     * 12 means the header is stored and no payload has been received yet.
     */
    public static final int BIG_IMAGE_HEADER_LENGTH = 12;
    /**
     * An offset with this value makes setReceiveFwImage and updateImageWithCheckBufferForBeeUpdate
     * skip the realignment of the stream.
     */
    public static final int FLAT_LAST_TRANSMISSION_OK = -1;

    /**
     * Filled by requestTargetImageInfo from the short at index 3 of its reply, and otherwise only
     * logged.
     */
    @Deprecated
    public int mOriginalFwVersion;
    /**
     * Device-reported write position within the current image, header included.
     * requestTargetImageInfo and enableBufferCheckForBeeUpdate update it from replies. A value of
     * 0 means a fresh start, so startDfuProcess sends the start command only then, and
     * setReceiveFwImage turns 0 into 12 before asking for the payload.
     */
    public int mImageUpdateOffset = 0;
    /**
     * Cleared by onCharacteristicWrite when a payload write reports congestion, so writeCharac
     * stops retrying and the packet counts as sent.
     */
    public volatile boolean isNeedResend;
    /**
     * Set under mCharacteristicWriteCalledLock by every onCharacteristicWrite. writeCharac clears
     * it before each write and reports its absence after the wait as 261.
     */
    public volatile boolean mOnCharacteristicWriteCalled;
    /**
     * True only after a GATT_SUCCESS write callback. writeCharac keeps looping until it is set, an
     * error is thrown or isNeedResend ends the retries.
     */
    public volatile boolean mWriteCharacteristicSuccess;
    /**
     * Set by onCharacteristicRead whatever the status, so readCharac can tell a timeout (261) from
     * a finished read.
     */
    public volatile boolean mReadRequestCompleted;
    /**
     * The three UUIDs start from DfuProfile defaults and are replaced from the DfuConfig in
     * updateDfuConfig. onCharacteristicWrite compares with DFU_DATA_UUID to decide which writes
     * count as payload.
     */
    public UUID DFU_SERVICE_UUID = DfuProfile.DFU_SERVICE_UUID;
    public UUID DFU_DATA_UUID = DfuProfile.DFU_DATA_UUID;
    public UUID DFU_CONTROL_POINT_UUID = DfuProfile.DFU_CONTROL_POINT_UUID;
    /**
     * Guards isScanTheDevice. The find methods test the flag under this lock before waiting, and
     * the scan callbacks set it and notify under the same lock, so a match found before the wait
     * begins is not lost.
     */
    public final Object mLeScanLock = new Object();
    public volatile boolean isScanTheDevice = false;
    public final Object mCharacteristicWriteCalledLock = new Object();
    /**
     * Last control point reply stored by processNotificationPacket. writeCharac sets it to null
     * before each write, so a reply that arrives before readNotificationResponse starts waiting is
     * kept and returned at once.
     */
    public volatile byte[] mReceivedData = null;
    public final Object mCharacteristicReadLock = new Object();
    /**
     * Value of the last successful read, set by onCharacteristicRead and returned by readCharac;
     * it stays null after a failed read.
     */
    public volatile byte[] mReceivedReadData = null;
    /**
     * Set by onDescriptorWrite after a successful CCC write. setCharacteristicNotification reports
     * 266 if it is still false after its wait.
     */
    public volatile boolean isNotificationsSet = false;
    /**
     * Lets readNotificationResponse tell a wakeup by processNotificationPacket from a plain
     * timeout.
     */
    public volatile boolean isNotificationCome = false;
    public volatile boolean isMtuSizeChangeCallback = false;
    public BluetoothGatt mBluetoothGatt;
    public BluetoothGattService mOtaGattService;
    public BluetoothGattService mDfuGattService;
    public BluetoothGattCharacteristic mControlPointCharacteristic;
    public BluetoothGattCharacteristic mDataCharacteristic;
    public BluetoothGattCharacteristic mOtaResetCharacteristic;
    public BluetoothGattCharacteristic mPnpIdCharacteristic;
    public BluetoothGattCharacteristic mOtaMacAddrCharacteristic;
    public BluetoothGattCharacteristic mOtaReadPatchVersionCharacteristic;
    public BluetoothGattCharacteristic mOtaReadAppVersionCharacteristic;
    public BluetoothGattCharacteristic mOtaReadPatchExtensionVersionCharacteristic;
    public BluetoothGattCharacteristic mOtaDeviceInfoCharacteristic;
    /**
     * Image version characteristics found by initOtaService, in UUID order; readImageVersion joins
     * their values.
     */
    public List<BluetoothGattCharacteristic> mImageVersionCharacteristics;
    /**
     * True while a scan is wanted. Both scan callbacks ignore results once scanLeDevice(false) has
     * cleared it.
     */
    public volatile boolean mScanning;
    public DfuConfig mDfuConfig;
    public String mDeviceName;
    public String mDeviceAddress;
    public String mOtaDeviceName;
    public String mOtaDeviceAddress;
    public String mOtaFilePath;
    public OtaDeviceInfo mOtaDeviceInfo;
    public ScannerPresenter mScannerPresenter;
    /**
     * When present, connections and closes go through this shared instance instead of calling
     * BluetoothGatt directly.
     */
    public GlobalGatt mGlobalGatt;

    /**
     * Paces payload packets. The upload loops call start() before and block() after each write,
     * and skip both when it is null.
     */
    public SpeedControl mSpeedControl;

    /**
     * Set by a type-16 notification with opcode 8 whose third byte is 1. checkRemoteState waits on
     * mRemoteBusyLock while it is true.
     */
    public boolean isRemoteInBusy = false;
    public final Object mRemoteBusyLock = new Object();

    /**
     * Selects the payload routine in startDfuProcess: 1 for the buffer-checked Bee1 transfer, 3
     * for the checked transfer with checksum replies, 4 for plain packets with header handling,
     * and 0 or any other value for the plain packet routine.
     */
    public int mRemoteOtaFunctionInfo = 0;
    /**
     * Bytes per checked chunk. It is replaced from the device info or the function-version reply:
     * capped at OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE, or halved when the device reports less than
     * the cap.
     */
    public int mCurrentMaxBufferSize = 256;
    /**
     * Packet size used only by updateImageWithCheckBufferForBeeUpdate. It is taken from the
     * function-version reply through DfuUtils.adjustBufferCheckMtuSize.
     */
    public int mBufferCheckMtuSize = 16;
    /**
     * Payload bytes per data write in the other routines; overwritten from DfuConfig.
     */
    public int MAX_PACKET_SIZE = 20;
    /**
     * Upper bound for mCurrentMaxBufferSize; overwritten from DfuConfig.
     */
    public int OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE = 256;

    /**
     * Applies the config before initialize(). A null or unparsable config is reported through
     * notifyError(4114), but construction still goes on.
     */
    public GattDfuThread(Context context, DfuThreadCallback callback, DfuConfig config) {
        super(context, callback);
        updateDfuConfig(config);
        initialize();
        mAborted = false;
    }

    /**
     * UUID.fromString throws on a malformed string, which lands in the catch and reports 4114.
     * Fields assigned before the throw keep their new values.
     */
    private void updateDfuConfig(DfuConfig config) {
        if (config == null) {
            notifyError(4114);
            return;
        }

        try {
            ZLogger.d(config.toString());
            mDfuConfig = config;

            DFU_SERVICE_UUID = UUID.fromString(config.getServiceUuid());
            DFU_DATA_UUID = UUID.fromString(config.getDataUuid());
            DFU_CONTROL_POINT_UUID = UUID.fromString(config.getControlPointUuid());

            mDeviceAddress = config.getAddress();
            mOtaWorkMode = config.getOtaWorkMode();
            mOtaFilePath = config.getFilePath();

            mFileIndicator = config.getFileIndicator();
            mVersionCheckMechanism = config.getVersionCheckMechanism();
            MAX_PACKET_SIZE = config.getMaxPacketSize();
            OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE = config.getMaxBufferCheckSize();
            // SpeedControl gets the packet size, the configured speed and the enable flag. It is
            // rebuilt here, so a later change to MAX_PACKET_SIZE does not reach it.
            mSpeedControl = new SpeedControl(MAX_PACKET_SIZE, config.getControlSpeed(), config.isSpeedControlEnabled());
            mSecretkey = config.getSecretKey();
            automaticActiveEnabled = config.isAutomaticActiveEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            notifyError(4114);
        }
    }

    /**
     * Never returns null: a default DfuConfig is created on first use when none was given.
     */
    public DfuConfig getDfuConfig() {
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
        }
        return mDfuConfig;
    }

    /**
     * Sets up everything run() needs. initialized becomes true only when both the BluetoothManager
     * and its adapter are available, and innerCheck turns a false flag into 4114 before any
     * connection is tried.
     */
    private void initialize() {
        notifyStateChanged(257);
        initialized = false;
        mGlobalGatt = GlobalGatt.getInstance();
        mAesJni = new AesJni();
        // The scanner is created and initialised here; scanLeDevice recreates it only if it is
        // null.
        ScannerParams params = new ScannerParams(17);
        mScannerPresenter = new ScannerPresenter(mContext, params, mScannerCallback);
        mScannerPresenter.init();
        otaEnvironmentPrepared = false;
        imageFileLoaded = false;
        pendingImageInputStreams = new ArrayList<>();
        mBytesSentBuffer = 0;
        mProgressInfo = new DfuProgressInfo();
        mErrorState = 0;
        mOtaDeviceInfo = new OtaDeviceInfo(2);
        isRemoteInBusy = false;

        // A manager already present is kept; one is looked up only when it is missing.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                ZLogger.w(DBG, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            ZLogger.w(DBG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        initialized = true;
        ZLogger.d("initialize success");
    }

    /**
     * Loops and connection steps call this, while writeCharac tests mAborted directly. A false
     * result leads to error 4128.
     */
    public boolean checkState() {
        return !mAborted;
    }

    /**
     * Top-level update loop. Each pass connects and prepares the environment, then transfers one
     * image. After the last image it either stops in state 266 for a later activeImage call or
     * activates at once. A DfuException ends the run after a reset command when the work mode is
     * not 0, on the second failure, or when the code lacks the 0x800 flag. Otherwise the link is
     * torn down and the pass is repeated.
     */
    @Override
    public void run() {
        try {
            ZLogger.i("DfuThread running.");
            LogUtils.e("*DfuThread running.");
            getThroughputManager().start();
            final long startTime = System.currentTimeMillis();
            // innerCheck validates initialization, address and file before anything else; a
            // nonzero code is reported and the thread ends.
            int icheck = innerCheck();
            if (icheck != 0) {
                LogUtils.e("innerCheck fail !!!");
                notifyError(icheck);
                return;
            }

            notifyStateChanged(258);

            // The OTA address starts as the configured one. The scan callbacks replace it with the
            // address found when the device is sought in OTA mode.
            mOtaDeviceAddress = mDeviceAddress;
            // Work modes other than 0 start with otaModeEnabled true. connectAndPrepareEnvironment
            // then skips the enter-OTA procedure and treats a missing DFU service as an error.
            otaModeEnabled = mOtaWorkMode != 0;
            int errorState;
            boolean noMoreResolve = false;
            int connectRetryTimes = 0;
            boolean startDfuProcessSuccess;

            while (true) {
                // Checked at the top of every pass, so an abort between retries ends the run with
                // 4128.
                if (!checkState()) {
                    notifyError(4128);
                    return;
                }

                try {
                    //1. connect and find device
                    if (!connectAndPrepareEnvironment()) {
                        // Each false return from these two steps has already been reported through
                        // notifyError, which also closed the image streams.
                        return;
                    }

                    //2. start DFU process
                    startDfuProcessSuccess = startDfuProcess();
                    if (!startDfuProcessSuccess) {
                        return;
                    } else {
                        LogUtils.i("startDfuProcess is :" + startDfuProcessSuccess);
                    }

                    // mBytesSentBuffer adds up the bytes sent since the last activation.
                    // Concurrency mode compares it with the device's temporary buffer.
                    mBytesSentBuffer += getDfuProgressInfo().getBytesSent();
                    // isLastImageFile comes from the progress info, whose file count
                    // loadImageBinFile set.
                    if (getDfuProgressInfo().isLastImageFile()) {//3. check if has pending image to upload
                        ZLogger.d("no pendding image file to upload.");
                        getThroughputManager().sendOver();
                        getDfuProgressInfo().setActiveImageSize(mBytesSentBuffer);
                        // Without automatic activation the thread ends in state 266, and
                        // activeImage requires that state to finish the update.
                        if (!automaticActiveEnabled) {
                            notifyStateChanged(266);
                        } else {
                            activeImageAndReset();
                            notifyStateChanged(268);
                        }
                        break;
                    } else {
                        ZLogger.d("has pendding image file to upload");

                        // Sequence update: each image is activated and the device reset before the
                        // next pass. That pass reconnects to the configured address and, in work
                        // mode 0, enters OTA mode again.
                        if (getOtaDeviceInfo().getUpdateMechanism() == 1) {//sequence update
                            activeImageAndReset();
                            mOtaDeviceAddress = mDeviceAddress;
                            otaModeEnabled = mOtaWorkMode != 0;
                            mBytesSentBuffer = 0;
                        } else if (getOtaDeviceInfo().getUpdateMechanism() == 3) {//concurrency update
                            //make device to enter the OTA advertiser mode, and let the app continue update image
                            if (mNextBinInputStream != null) {
                                ZLogger.v(String.format(Locale.US, "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                        mNextBinInputStream.remainSizeInBytes(), mBytesSentBuffer, getOtaDeviceInfo().otaTempBufferSize * 4096));
                                // The device is reset with flag 1 only when the next image would
                                // overflow its temporary buffer of otaTempBufferSize * 4096 bytes.
                                // Example: otaTempBufferSize 10 gives 40960; with 30000 bytes sent
                                // and 12000 remaining in the next stream, 42000 > 40960, so it
                                // resets and the counter restarts at 0. Otherwise the next pass
                                // goes on without a reset.
                                if (mNextBinInputStream.remainSizeInBytes()
                                        + mBytesSentBuffer > getOtaDeviceInfo().otaTempBufferSize
                                        * 4096) {
                                    ZLogger.i("make device to enter the ota advertiser mode, and let the app continue update imae");
                                    mBytesSentBuffer = 0;
                                    activeImageAndReset((byte) 1);
                                }
                            }
                        }
                    }
                } catch (DfuException e) {
                    ZLogger.e(DfuConstants.parseOtaState(mProcessState) + ", " + e.toString());
                    errorState = e.getErrorNumber();

                    // connectRetryTimes is never reset, so across the whole run at most one
                    // non-fatal failure is retried. Example: a drop during transfer gives 0x800
                    // (2048), which isFatalError rejects, so the first time the link is closed and
                    // the pass repeats.
                    connectRetryTimes++;
                    if (mOtaWorkMode != 0
                            || connectRetryTimes >= 2
                            || isFatalError(errorState)) {
                        // A reset command is sent before reporting so the device leaves the
                        // update; in mode 0 the thread waits for the disconnect that follows.
                        resetSystem();
                        if (mOtaWorkMode == 0) {
                            waitUntilDisconnected();
                        }
                        noMoreResolve = true;
                        notifyError(errorState);
                    } else {
                        // For a first, non-fatal failure the link is closed and the cache
                        // refreshed, and the while loop reconnects from step 1.
                        terminateConnection(mBluetoothGatt, errorState);
                    }
                }

                if (noMoreResolve) {
                    break;
                }
            }

            //4. close the image inputStreams
            for (BaseBinInputStream inputStream : pendingImageInputStreams) {
                closeInputStream(inputStream);
            }

            long timeCost = System.currentTimeMillis() - startTime;
            ZLogger.i(DBG, "DfuThread stopped, time consuming=" + timeCost + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            // An unchecked failure, such as a short device reply, is reported like an unexpected
            // reply, so that the caller learns the update failed.
            notifyError(766);
        }
    }

    /**
     * Finishes an update that run() left in state 266. If the link dropped, it reconnects to
     * mOtaDeviceAddress with up to three attempts. With reset true the image is activated and the
     * device reset; with reset false only the reset command is sent, and then 274 is reported
     * through notifyError. Returns false when the state is wrong or reconnection fails; a failed
     * reconnection is also reported.
     */
    public boolean activeImage(boolean reset) throws DfuException {
        if (mProcessState != 266) {
            ZLogger.w("active image failed, state not right, current state is: " + mProcessState);
            return false;
        }

        // State 3 is reached only after service discovery, so any other state reconnects before
        // the command is written.
        if (mConnectionState != 3) {//connect fail, reconnect
            ZLogger.i(DBG, "start to re-connect the RCU which going to active image, current state is: " + mConnectionState);
            int errorState = retransConnectDevice(mOtaDeviceAddress, 3);
            if (errorState != 0) {
                ZLogger.e("Something error in OTA process, errorCode: " + errorState + "mProcessState" + mProcessState);
                notifyError(errorState);
                return false;
            }
        }

        if (reset) {
            activeImageAndReset();//active image and disconnect
            notifyStateChanged(268);
        } else {//just send reset command
            resetSystem();
            if (!isSlientWorkMode()) {
                waitUntilDisconnected();
            }
            notifyError(274);
        }
        return true;
    }

    /**
     * Runs the DFU procedure for the current image file.
     *
     * @return false if the procedure was aborted or could not be started
     */
    private boolean startDfuProcess() throws DfuException {
        LogUtils.i("GattDfuThread startDfuProcess()");
        if (!checkState()) {
            notifyError(4128);
            return false;
        }
        notifyStateChanged(265);
        ZLogger.v(DBG, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(mOtaWorkMode), DfuConstants.parseIcType(getOtaDeviceInfo().icType)));
        ZLogger.d(DBG, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                mImageUpdateOffset, mImageUpdateOffset));
        ZLogger.v(getDfuProgressInfo().toString());
        LogUtils.i(String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(mOtaWorkMode), DfuConstants.parseIcType(getOtaDeviceInfo().icType)));

        // Replies arrive as notifications on the control point, so they are enabled first. A
        // characteristic without the notify property is skipped silently.
        setCharacteristicNotification(mBluetoothGatt, mControlPointCharacteristic, true);

        // Chip types up to IC_BEE ask for the function version with opcode 9 and, only when it
        // answers 1, for the buffer size with opcode 10. Later types ask only when the device info
        // enables buffer check, and otherwise default to 4.
        if (getOtaDeviceInfo().icType <= DfuConstants.IC_BEE) {
            mRemoteOtaFunctionInfo = reportOtaFunctionVersionForBee1();
            ZLogger.v(DBG, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
            if (mRemoteOtaFunctionInfo == 1) {
                mCurrentMaxBufferSize = reportCurrentBufferSize();
                ZLogger.v(DBG, "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
            }
        } else {
            ZLogger.v(DBG, "isBufferCheckEnabled=" + getOtaDeviceInfo().isBufferCheckEnabled());
            if (getOtaDeviceInfo().isBufferCheckEnabled()) {
                mRemoteOtaFunctionInfo = reportOtaFunctionVersion();
            } else {
                mRemoteOtaFunctionInfo = 4;
            }
            ZLogger.v(DBG, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
        }

        //update connection parameters
        if (mOtaWorkMode == 0) {
            updateConnectionParameters();
        }

        //AES encrypt
        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            // The native AES is initialised with argument 3 and the configured key. A missing key
            // or a failed init ends the process with 4113.
            if (mSecretkey == null || !mAesJni.aesInit(3, mSecretkey)) {
                ZLogger.w(DBG, "encrpt initial error, invalid encrypted key");
                notifyError(4113);
                return false;
            }
        }

        //request target image info
        int imageId = getDfuProgressInfo().getCurImageId();
        // Fills mImageUpdateOffset with the device's position in this image. A value of 0 means
        // nothing is stored, so the start command with the header follows; a resumed transfer
        // skips it because the device already holds the header.
        requestTargetImageInfo(imageId);

        if (mImageUpdateOffset == 0) {
            //start dfu
            startDfu();
        }

        //send firmware image
        if ((mImageUpdateOffset - BIG_IMAGE_HEADER_LENGTH) >= getDfuProgressInfo().getImageSizeInBytes()) {
            ZLogger.i(DBG, "Last send reach the bottom");
        } else {
            // Each branch sends the receive command with a start offset, and realigns the stream
            // to it when the local count differs.
            if (getOtaDeviceInfo().icType <= DfuConstants.IC_BEE) {
                if (mOtaWorkMode == 2) {
                    LogUtils.e("setReceiveFwImageBee1Extend");
                    setReceiveFwImageBee1Extend(getDfuProgressInfo().getCurImageId());
                } else {
                    LogUtils.e("setReceiveFwImageBee1");
                    setReceiveFwImageBee1(getDfuProgressInfo().getCurImageId());
                }
            } else if (getOtaDeviceInfo().icType == DfuConstants.IC_BBPRO) {
                LogUtils.i("DfuConstants.IC_BBPRO :" + getOtaDeviceInfo().icType);
                setReceiveFwImage(getDfuProgressInfo().getCurImageId());
            } else if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2) {
                LogUtils.i("DfuConstants.IC_BEE2 :" + getOtaDeviceInfo().icType);
                setReceiveFwImage(getDfuProgressInfo().getCurImageId());
            } else {
                LogUtils.i("else :" + getOtaDeviceInfo().icType);
                setReceiveFwImage(getDfuProgressInfo().getCurImageId());
            }

            LogUtils.e("*send the image file!!! " + mRemoteOtaFunctionInfo);
            final long startTime = System.nanoTime();
            //send bin
            switch (mRemoteOtaFunctionInfo) {
                case 1:
                    LogUtils.i("OTA_FUNCTION_CHECK_IMAGE_BEE1");
                    updateImageWithCheckBufferForBee1(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    break;
                case 3:
                    LogUtils.i("OTA_FUNCTION_CHECK_IMAGE_BEE_UPDATE");
                    updateImageWithCheckBufferForBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    break;
                case 4:
                    LogUtils.i("OTA_FUNCTION_NORMAL_BEE");
                    uploadFirmwareImageForBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    break;
                default:
                    LogUtils.i("default:");
                    uploadFirmwareImage(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    break;
            }
            ZLogger.i(DBG, "Transfer of " + getDfuProgressInfo().getBytesSent() + " bytes has taken " + (System.nanoTime() - startTime) + " ms");
        }

        getDfuProgressInfo().sendOver();

        if (mOtaWorkMode == 2) {//must wait some times before sending the next command
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //validate FW image
        validateFwImage(getDfuProgressInfo().getCurImageId());
        return true;
    }

    /**
     * Connects the device and prepares the OTA environment.
     *
     * @return false if no image file could be loaded
     */
    private boolean connectAndPrepareEnvironment() throws DfuException {
        //1. connect
        connectRemoteDevice(mOtaDeviceAddress);

        int errorState;
        //2. check the dfu service
        errorState = checkDfuService();
        // In mode 0 a missing DFU service only forces the enter-OTA steps below; other modes
        // require the service now.
        if (errorState != 0) {//Check DFU service failed
            if (mOtaWorkMode != 0) {
                throw new DfuException("load dfu service failed", errorState);
            } else {
                otaModeEnabled = false;
            }
        }

        //3. prepare ota environment
        if (!otaEnvironmentPrepared) {
            prepareOtaEnvironment();
        } else {
            loadCurrentImageFile();
        }

        // Both branches take mCurBinInputStream from pendingImageInputStreams; null here is
        // reported as 4097.
        if (mCurBinInputStream == null) {
            notifyError(4097);
            return false;
        }

        //4. enable device to enter Ota mode
        if (!otaModeEnabled) {
            // These three steps must run in this order. The enter command makes the device
            // disconnect. The scan in state 263 finds it by manufacturer data and sets
            // mOtaDeviceAddress. Only then can that address be connected.
            enterOtaModeProcedure();//enter ota mode, disconnect the device and wait

            findOtaRemoteDevice();//find the remote OTA device

            connectOtaRemoteDevice(mOtaDeviceAddress);//connect ota remote device

            errorState = checkDfuService();
            if (errorState != 0) {
                throw new DfuException("load dfu service failed", errorState);
            }
            otaModeEnabled = true;
        }

        return true;
    }

    /**
     * Closes through GlobalGatt when present, else directly. The connection state is set to 5 even
     * for a null gatt, and terminateConnection treats 5 as already closed.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            ZLogger.d(true, "close gatt connection: " + gatt.getDevice().getAddress());
            if (mGlobalGatt != null) {
                mGlobalGatt.closeGatt(gatt.getDevice().getAddress());
            } else {
                gatt.close();
            }

        }
        setConnectionState(5);
    }

    /**
     * Tries three connections. If all fail for a reason other than abort, it scans in state 259
     * for the configured address and tries three more. Aborts (4128) are thrown at once without
     * scanning, and a failed scan throws from findRemoteDevice.
     */
    private void connectRemoteDevice(String address) throws DfuException {
        if (!checkState()) {
            notifyError(4128);
            return;
        }

        notifyStateChanged(260);
        int errorState = retransConnectDevice(address, 3);
        if (errorState != 0) {
            if (errorState == 4128) {
                throw new DfuException("aborted, connectRemoteDevice failed", errorState);
            }
            findRemoteDevice();
            errorState = retransConnectDevice(address, 3);
            if (errorState != 0) {
                if (errorState == 4128) {
                    throw new DfuException("aborted, connectRemoteDevice failed", errorState);
                }
                throw new DfuException("connectRemoteDevice failed", errorState);
            }
        }
    }

    /**
     * Starts a scan and waits up to 31 seconds for the scanner callback to match the configured
     * address. An interrupt gives 259 and no match gives 265, both thrown. This method does not
     * stop the scan itself; the callback stops it on a match.
     */
    private void findRemoteDevice() throws DfuException {
        if (!checkState()) {
            notifyError(4128);
            return;
        }
        notifyStateChanged(259);
        mErrorState = 0;
        isScanTheDevice = false;
        scanLeDevice(true);

        try {
            synchronized (mLeScanLock) {
                // Tested under the lock, so a match that notified before this point is seen and
                // the wait is skipped.
                if (mErrorState == 0 && !isScanTheDevice) {
                    mLeScanLock.wait(31000);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("scanLeDevice interrupted, e = " + e.toString());
            mErrorState = 259;
        }

        // A timeout with no match and no error becomes 265.
        if (mErrorState == 0 && !isScanTheDevice) {
            ZLogger.w("didn't find the special device");
            mErrorState = 265;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }
    }

    /**
     * Calls connect up to maxTimes times with a 1.6-second pause between attempts, closing the
     * GATT after each failure. Returns 0 on success, the last error after maxTimes failures, or
     * 4128 when the abort flag is seen before an attempt. Example: maxTimes 3 with three failures
     * returns the third error after three closes.
     */
    private int retransConnectDevice(String address, int maxTimes) {
        int tryTimes = 0;
        int errorState = 0;
        while (checkState()) {
            errorState = connect(address);
            if (errorState == 0) {
                return 0;
            } else {//init error, retry it!
                // The 0x800 connection tag is masked off before comparing with status 133. For
                // that status the GATT is closed without a disconnect, as the log says.
                if ((errorState & ~0x800) != 133) {
                    disconnect(mBluetoothGatt);
                } else {
                    ZLogger.w(DBG, "connect fail with GATT_ERROR, do not need disconnect");
                }

                // Each failed attempt closes the GATT, so the next connect starts with a new
                // object.
                closeGatt(mBluetoothGatt);
                try {
                    Thread.sleep(1600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tryTimes++;
                if (tryTimes >= maxTimes) {
                    return errorState;
                }
            }
        }
        return 4128;
    }

    /**
     * Starts a connection and waits once, for up to 30 seconds. onConnectionStateChange does not
     * notify after a successful connect because it starts service discovery, so the wait normally
     * ends in onServicesDiscovered, which sets state 3. Success requires no error, a callback, a
     * GATT object and state 3. Otherwise it returns 260 (no callback), 264 (wrong state) or the
     * callback's error, and a state still at 1 is set back to 0.
     */
    private int connect(String deviceAddress) {
        setConnectionState(1);
        mErrorState = 0;
        isConnectedCallbackCome = false;

        ZLogger.d(DBG, "Connecting to the device..." + deviceAddress);

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);

        if (mGlobalGatt != null) {
            mGlobalGatt.connect(deviceAddress, mGattCallback);
            mBluetoothGatt = mGlobalGatt.getBluetoothGatt(deviceAddress);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }

        try {
            synchronized (mConnectionLock) {
                // Because of the break, the while runs at most once; it only skips the wait when a
                // callback has already come.
                while ((!isConnectedCallbackCome) && mErrorState == 0) {
                    ZLogger.d(DBG, "wait for connect gatt for " + 30000 + " ms");
                    mConnectionLock.wait(30000);
                    break;
                }
            }
        } catch (final InterruptedException e) {
            ZLogger.e("Sleeping interrupted : " + e.toString());
            mErrorState = 259;
        }

        // Tested after the wait: no callback and no error means the 30 seconds ran out.
        if (mErrorState == 0 && !isConnectedCallbackCome) {
            ZLogger.w("wait for connect, but can not connect with no callback");
            mErrorState = 260;
        }

        //connect with some error, please check
        if (mErrorState == 0 && (mBluetoothGatt == null || mConnectionState != 3)) {
            ZLogger.w("connect with some error, please check. mConnectionState" + mConnectionState);
            mErrorState = 264;
        }

        if (mErrorState != 0) {
            // Only an attempt still marked as connecting is set back to disconnected; states set
            // by the callbacks are kept.
            if (mConnectionState == 1) {//still not finish it
                setConnectionState(0);
            }
        } else {
            ZLogger.v(DBG, "connected the RCU which going to upgrade");
        }
        return mErrorState;
    }

    /**
     * Disconnect from GATT Server.
     */
    private void disconnect(BluetoothGatt gatt) {
        ZLogger.d(DBG, "disconnect()");
        if (mConnectionState == 0) {
            return;
        }

        if (gatt != null) {
            setConnectionState(4);
            gatt.disconnect();
            waitUntilDisconnected();
        } else {
            setConnectionState(0);
        }
    }

    /**
     * Makes three connection attempts to the address found by the OTA scan. Any failure, abort
     * included, is thrown as 256.
     */
    private void connectOtaRemoteDevice(String address) throws DfuException {
        if (!checkState()) {
            notifyError(4128);
            return;
        }

        notifyStateChanged(264);
        int errorState = retransConnectDevice(address, 3);
        if (errorState != 0) {
            ZLogger.e("An error occurred while connecting to the device, report error!!!");
            throw new DfuException("Unable to connect the device", 256);
        }
    }

    /**
     * Same as findRemoteDevice but in state 263, where the scan callback matches devices by
     * manufacturer data instead of by address.
     */
    private void findOtaRemoteDevice() throws DfuException {
        if (!checkState()) {
            notifyError(4128);
            return;
        }
        notifyStateChanged(263);
        mErrorState = 0;
        isScanTheDevice = false;
        scanLeDevice(true);
        try {
            synchronized (mLeScanLock) {
                if (mErrorState == 0 && !isScanTheDevice) {
                    mLeScanLock.wait(31000);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("scanLeDevice interrupted, e = " + e.toString());
            mErrorState = 259;
        }

        if (mErrorState == 0 && !isScanTheDevice) {
            ZLogger.w("didn't find the special device");
            mErrorState = 265;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }
    }

    /**
     * Rebuilds the whole stream list, so any position inside a stream is lost. Callers that resume
     * realign with alignmentSendBytes afterwards. The method then sets the file count and loads
     * the stream at the current index.
     */
    private void loadImageBinFile() throws DfuException {
        try {
            for (BaseBinInputStream inputStream : pendingImageInputStreams) {
                closeInputStream(inputStream);
            }
            // The streams, the current one among them, are closed before reloading, because the
            // factory opens new streams on the file, positioned at the start.
            pendingImageInputStreams = BinFactory.loadImageBinFile(mOtaFilePath, mFileIndicator, getOtaDeviceInfo(), mVersionCheckMechanism);
            if (pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0) {
                ZLogger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
                throw new DfuException("laod image bin file error", 4097);
            }

            //init progress info
            getDfuProgressInfo().setMaxFileCount(pendingImageInputStreams.size());
            ZLogger.v(getDfuProgressInfo().toString());
            loadCurrentImageFile();
            imageFileLoaded = true;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Picks the stream at the progress info's file index and the stream after it. An index outside
     * 0..count-1 is reset to 0. Example: two files and index 2 give index 0, current stream 0 and
     * next stream 1. The next stream is null for the last file, which run() checks in concurrency
     * mode.
     */
    private void loadCurrentImageFile() {
        int maxFileCount = getDfuProgressInfo().getMaxFileCount();
        int currentImageFileIndex = getDfuProgressInfo().getCurrentFileIndex();

        if (currentImageFileIndex < 0 || currentImageFileIndex >= maxFileCount) {
            ZLogger.w("invalid mCurrentUploadImageFileIndex: "
                    + currentImageFileIndex + ", reset to 0");
            currentImageFileIndex = 0;
        }

        getDfuProgressInfo().setCurrentFileIndex(currentImageFileIndex);

        mCurBinInputStream = pendingImageInputStreams.get(currentImageFileIndex);
        if (mCurBinInputStream != null) {
            ZLogger.d(String.format("mCurBinInputStream's binId=0x%04x",
                    mCurBinInputStream.getBinId()));

            // The progress info is reset with this stream's id, version and remaining size, so the
            // transfer routines measure from the stream's current position.
            getDfuProgressInfo().initialize(mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes());
        } else {
            ZLogger.w("mCurBinInputStream == null");
        }

        if ((currentImageFileIndex + 1) < maxFileCount) {
            mNextBinInputStream = pendingImageInputStreams.get(currentImageFileIndex + 1);
        } else {
            mNextBinInputStream = null;
        }
    }

    /**
     * First time boot update need to execute this procedure,
     * and then enter the OTA mode
     */
    private void prepareOtaEnvironment() throws DfuException {
        // Cleared first, so a failure below leaves the environment marked unprepared for the next
        // pass.
        otaEnvironmentPrepared = false;
        if (!checkState()) {
            notifyError(4128);
            return;
        }

        notifyStateChanged(261);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A fresh device info object, so values from an earlier device or pass do not carry over.
        mOtaDeviceInfo = new OtaDeviceInfo(2);

        //1. read PNP id
        readPnpId();

        //2. read DEV info
        readOtaDeviceInfo();

        // Only IC_BEE2 and IC_BBPRO read the MAC, matching the scan callbacks, which compare
        // manufacturer data with it only for these chips.
        if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2
                || getOtaDeviceInfo().icType == DfuConstants.IC_BBPRO) {
            readOtaMac();
        }

        //3. read image version
        readImageVersion();

        ZLogger.d(getOtaDeviceInfo().toString());

        // Listeners get the device info before the files are loaded, so they see it even if
        // loading fails.
        if (mThreadCallback != null) {
            mThreadCallback.onDeviceInfoChanged(mOtaDeviceInfo);
        }

        //4. load image bin files, including master and ic bin file if any
        loadImageBinFile();

        //5. calc the total image size
        int totalSize = 0;
        // The sum of the image sizes is handed to the throughput manager as its total.
        if (pendingImageInputStreams != null && pendingImageInputStreams.size() > 0) {
            for (BaseBinInputStream inputStream : pendingImageInputStreams) {
                totalSize += inputStream.getImageSize();
            }
        }
        getThroughputManager().setPacketSize(totalSize);

        otaEnvironmentPrepared = true;
        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * write the remote command
     *
     * @param characteristic
     * @param command
     */
    private void writeCharac(BluetoothGattCharacteristic characteristic, byte[] command) throws DfuException {
        writeCharac(mBluetoothGatt, characteristic, command);
    }

    private void writeCharac(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] command) throws DfuException {
        // Uses the whole array length as the size.
        writeCharac(gatt, characteristic, command, command.length);
    }

    /**
     * Sends one write and waits up to 15 seconds for its callback, repeating while the callback
     * reports failure. It throws when aborted, when no callback arrives (261), on an error set by
     * a callback, or on the fifth pass (retryTimes 4), which sets 268, so a call makes at most
     * five writes one second apart. A null command or a negative size returns without writing.
     * mErrorState is not cleared here, so an error left by an earlier callback makes the first
     * pass throw.
     */
    private void writeCharac(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] command, int size) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        if (command == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return;
        }

        mReceivedData = null;
        mWriteCharacteristicSuccess = false;
        // Set before every command; only a congestion callback on the data characteristic clears
        // it.
        isNeedResend = true;

        int retryTimes = 0;
        while (!mWriteCharacteristicSuccess) {//send command fail ,retry
            if (retryTimes > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                    // After a congestion callback the packet already counts as sent, so the loop
                    // leaves without writing again.
                    if (!isNeedResend) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before each write. The callback sets it under the lock that the wait below
            // holds while testing it.
            mOnCharacteristicWriteCalled = false;

            if (writePacket(gatt, characteristic, command, size)) {
                synchronized (mCharacteristicWriteCalledLock) {
                    try {
                        // Waits only while in state 3; in any other state a missing callback is
                        // reported at once as 261.
                        if ((!mOnCharacteristicWriteCalled) && mConnectionState == 3) {
                            mCharacteristicWriteCalledLock.wait(15000);
                        }
                    } catch (final InterruptedException e) {
                        ZLogger.e("mCharacteristicWriteCalledLock Sleeping interrupted,e:" + e);
                        if (mErrorState == 0) {//prevent override the main ERROR
                            mErrorState = 259;
                        }
                    }
                }
            }

            // No callback within the wait and no error from a callback becomes 261.
            if (mErrorState == 0 && !mOnCharacteristicWriteCalled) {
                ZLogger.e("send command but no callback");
                mErrorState = 261;
            }

            if (mErrorState == 0 && retryTimes > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retryTimes++;
            }

            if (mErrorState != 0) {
                throw new DfuException("Error while send command", mErrorState);
            }
        }
    }

    /**
     * Same as the four-argument writeCharac, except that the callback wait uses timeout instead of
     * 15 seconds; activeImageAndReset passes 8000 ms.
     */
    private void writeCharac(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] command, int size, int timeout) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        if (command == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return;
        }

        mReceivedData = null;
        mWriteCharacteristicSuccess = false;
        isNeedResend = true;

        int retryTimes = 0;
        while (!mWriteCharacteristicSuccess) {//send command fail ,retry
            if (retryTimes > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                    if (!isNeedResend) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mOnCharacteristicWriteCalled = false;

            if (writePacket(gatt, characteristic, command, size)) {
                synchronized (mCharacteristicWriteCalledLock) {
                    try {
                        ZLogger.e("11111111111111111=0," + mOnCharacteristicWriteCalled + "," + mConnectionState);
                        if ((!mOnCharacteristicWriteCalled) && mConnectionState == 3) {
                            ZLogger.e("222222=" + timeout);
                            mCharacteristicWriteCalledLock.wait(timeout);
                        }
                    } catch (final InterruptedException e) {
                        ZLogger.e("mCharacteristicWriteCalledLock Sleeping interrupted,e:" + e);
                        if (mErrorState == 0) {//prevent override the main ERROR
                            mErrorState = 259;
                        }
                    }
                }
            }

            ZLogger.e("333333=0," + mOnCharacteristicWriteCalled + "," + mConnectionState);
            if (mErrorState == 0 && !mOnCharacteristicWriteCalled) {
                ZLogger.e("send command but no callback");
                mErrorState = 261;
            }

            if (mErrorState == 0 && retryTimes > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retryTimes++;
            }

            if (mErrorState != 0) {
                throw new DfuException("Error while send command", mErrorState);
            }
        }
    }

    /**
     * write the packet to the characteristic
     *
     * @param characteristic
     * @param command
     * @param size           need to send command in the array
     */
    private boolean writePacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] command, final int size) {
        if (characteristic == null || gatt == null) {
            ZLogger.w("characteristic == null || gatt == null");
            return false;
        }

        byte[] realCommand = command;
        if (realCommand.length > size) {
            realCommand = new byte[size];
            System.arraycopy(command, 0, realCommand, 0, size);
        }
        characteristic.setValue(realCommand);
        return gatt.writeCharacteristic(characteristic);
    }

    private boolean internalWriteDescriptorWorkaround(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (gatt == null || descriptor == null) {
            ZLogger.d("gatt == null || descriptor == null");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        final int originalWriteType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        final boolean result = gatt.writeDescriptor(descriptor);
        characteristic.setWriteType(originalWriteType);
        return result;
    }

    /**
     * Issues a read and waits up to 15 seconds for onCharacteristicRead. Unlike writeCharac, it
     * clears mErrorState first. It throws 259 on interrupt, 261 when no callback came, or the
     * callback's 0x400-tagged error; otherwise it returns the value, which callers check for null.
     * When not connected it skips the wait and reports 261.
     */
    private byte[] readCharac(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) throws DfuException {
        mErrorState = 0;
        mReceivedReadData = null;
        mReadRequestCompleted = false;
        // A read the stack refuses gives no callback, so it ends as 261 after the wait.
        gatt.readCharacteristic(characteristic);
        synchronized (mCharacteristicReadLock) {
            try {
                if (mErrorState == 0 && !mReadRequestCompleted
                        && mConnectionState == 3) {
                    mCharacteristicReadLock.wait(15000);
                }
            } catch (final InterruptedException e) {
                ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                mErrorState = 259;
            }
        }

        if (mErrorState == 0 && !mReadRequestCompleted) {
            ZLogger.w(DBG, "read value but no callback");
            mErrorState = 261;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }
        return mReceivedReadData;
    }

    /**
     * Sends opcode 5 on the control point and only logs a failure, so the error paths can call it
     * on a broken link.
     */
    private void resetSystem() {
        try {
            ZLogger.d(DBG, "<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            LogUtils.w("<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            writeCharac(mControlPointCharacteristic, new byte[]{5});
        } catch (DfuException e) {
            ZLogger.e("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, errorcode= " + e.getErrorNumber());
        }
    }

    /**
     * Enable Remote RCU to go to OTA Mode
     */
    private void enterOtaModeProcedure() {
        if (!checkState()) {
            notifyError(4128);
            return;
        }

        if (mOtaResetCharacteristic == null) {
            return;
        }

        try {
            notifyStateChanged(262);
            ZLogger.d(DBG, "<< OPCODE_ENTER_OTA_MODE(0x01), enable device to enter OTA mode");
            LogUtils.w("<< OPCODE_ENTER_OTA_MODE(0x01), enable device to enter OTA mode");
            writeCharac(mOtaResetCharacteristic, OtaProfile.OPCODE_ENTER_OTA_MODE);
        } catch (DfuException e) {
            ZLogger.e("<< OPCODE_ENTER_OTA_MODE(0x01) failed, ignore it :" + e.getMessage());
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mConnectionState != 0) {
            waitUntilDisconnected();
        }

        closeGatt(mBluetoothGatt);
    }

    /**
     * Opcode 4 alone; the one-byte overload adds a flag byte, which run() passes as 1 in
     * concurrency mode.
     */
    private void activeImageAndReset() throws DfuException {
        activeImageAndReset(new byte[]{4});
    }

    private void activeImageAndReset(byte flag) throws DfuException {
        activeImageAndReset(new byte[]{4, flag});
    }

    /**
     * Sends the active image command and waits until the device disconnects.
     */
    private void activeImageAndReset(byte[] command) throws DfuException {
        notifyStateChanged(267);
        try {
            ZLogger.d(DBG, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04) 20200523_1100");
            LogUtils.w("<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04) 20200523_1100");
            writeCharac(mBluetoothGatt, mControlPointCharacteristic, command, command.length, 8000);
        } catch (DfuException e) {
            if (e.getErrorNumber() == 4128) {
                notifyError(4128);
                return;
            }
            if (e.getErrorNumber() == 261) {
                //no callback, send it once more
                mErrorState = 0;
                try {
                    writeCharac(mBluetoothGatt, mControlPointCharacteristic, command, command.length, 8000);
                } catch (DfuException e1) {
                    if (e1.getErrorNumber() == 4128) {
                        notifyError(4128);
                        return;
                    }
                    ZLogger.w("ERROR_SEND_COMMAND_WITH_NO_CALLBACK, ignore it, error=" + e1);
                    if (e1.getErrorNumber() == 261) {
                        throw new DfuException("Error active image timeout", 279);
                    }
                }
            }
            ZLogger.w("Send the last command have some error, ignore it, error=" + e);
        }

        // waitUntilDisconnected returns at once when mErrorState is nonzero, so after an ignored
        // write error the link is torn down without waiting.
        if (mConnectionState == 3) {
            waitUntilDisconnected();
        } else {
            ZLogger.d("device already connected");
        }

        terminateConnection(mBluetoothGatt, 0);
        closeInputStream(mCurBinInputStream);
        ZLogger.i(DBG, "image active success");
    }

    /**
     * Sends opcode 1 followed by a 16-byte block, 17 bytes in all. The block holds the 12 header
     * bytes of the current stream and four zero bytes, and is encrypted as one AES block when
     * enabled. The reply's status byte must be 1, otherwise 766 is thrown.
     */
    private void startDfu() throws DfuException {
        try {
            LogUtils.i("-startDfu-");
            ZLogger.v(DBG, "<< OPCODE_DFU_START_DFU(0x01)");

            final byte[] data = new byte[16];
            // Bytes 12 to 15 of data stay zero, filling out the 16-byte AES block.
            System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, data, 0, BIG_IMAGE_HEADER_LENGTH);

            LogUtils.w("OPCODE_DFU_START_DFU");
            final byte[] newData = new byte[16 + 1];
            newData[0] = 1;

            if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                LogUtils.i("AES JIAMI");
                System.arraycopy(mAesJni.aesEncrypt(data, 0, 16), 0,
                        newData, 1, 16);
            } else {
                LogUtils.i("AES NOT");
                System.arraycopy(data, 0, newData, 1, 16);
            }

            LogUtils.w("... Reading OPCODE_DFU_START_DFU(0x01) notification");
            writeCharac(mControlPointCharacteristic, newData);

            ZLogger.v(DBG, "... Reading OPCODE_DFU_START_DFU(0x01) notification");

            byte[] response = readNotificationResponse();
            byte requestStatus = response[2];
            if (requestStatus != 1) {
                ZLogger.e(String.format("0x%02x(not supported), start dfu failed", requestStatus));
                throw new DfuException("start dfu failed", 766);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Opcode 6 with the image id little-endian; id 0x1234 gives {6, 0x34, 0x12}. A reply of 11
     * bytes or more carries a version short at index 3 and the offset int at index 7; 9 or 10
     * bytes carry the offset at index 5. A successful reply shorter than 9 bytes leaves
     * mImageUpdateOffset unchanged. A missing reply or a status other than 1 throws 766.
     */
    private void requestTargetImageInfo(int imageId) throws DfuException {
        ZLogger.v(DBG, "<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");
        byte[] command = new byte[]{6, (byte) (imageId & 0xFF), (byte) ((imageId >> 8) & 0xFF)};
        LogUtils.w("<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");
        writeCharac(mControlPointCharacteristic, command);

        ZLogger.v(DBG, "... Reading OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06) notification");
        byte[] response = readNotificationResponse();
        int length = response != null ? response.length : 0;
        // -2 stands for a reply too short to carry a status, which then fails the check below.
        byte requestStatus = length > 2 ? response[2] : (byte) -2;
        if (requestStatus != 1) {
            ZLogger.e(String.format("0x%02x, Get target image info failed", 766));
            throw new DfuException("Get target image info failed", 766);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(response);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (length >= 11) {
            mOriginalFwVersion = byteBuffer.getShort(3);
            mImageUpdateOffset = byteBuffer.getInt(7);
        } else if (length >= 9) {
            mOriginalFwVersion = byteBuffer.getShort(3);
            mImageUpdateOffset = byteBuffer.getInt(5);
        }

        String info = String.format(Locale.US, "mOriginalFwVersion=%d, mImageUpdateOffset=0x%08x(%d)",
                mOriginalFwVersion, mImageUpdateOffset, mImageUpdateOffset);
        ZLogger.d(DBG, info);
        LogUtils.i(info);
    }

    /**
     * Uses a 10-second wait.
     */
    private byte[] readNotificationResponse() throws DfuException {
        return readNotificationResponse(10000);
    }

    /**
     * Waits once on mLock for processNotificationPacket to store a reply. A reply stored before
     * the call is returned without waiting, because writeCharac clears the field before each
     * command. An interrupt gives 259 and a missing reply 767, both thrown. When not connected the
     * wait is skipped, so a missing reply is reported at once.
     */
    private byte[] readNotificationResponse(int timeout) throws DfuException {
        try {
            mErrorState = 0;
            // Set to true before the loop, so a reply already present, which skips the loop,
            // passes the check below.
            isNotificationCome = true;
            try {
                synchronized (mLock) {
                    while (mErrorState == 0 && mReceivedData == null
                            && mConnectionState == 3) {
                        isNotificationCome = false;
                        ZLogger.v(DBG, "wait for notification, wait for " + timeout + "ms");
                        mLock.wait(timeout);
                        break;
                    }

                    // A wakeup that stored no reply (the link dropped, or only an opcode-7
                    // notification came) is a missing reply too.
                    if (mErrorState == 0 && (!isNotificationCome || mReceivedData == null)) {
                        ZLogger.e("wait for notification, but not come");
                        mErrorState = 767;
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("readNotificationResponse interrupted, " + e.toString());
                mErrorState = 259;
            }

            if (mErrorState != 0) {
                throw new DfuException("Unable to receive notification", mErrorState);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
        return mReceivedData;
    }

    /**
     * Opcode 3 with the image id little-endian, answered within the default timeout.
     */
    private void validateFwImage(int imageId) throws DfuException {
        try {
            byte imageIdLow = (byte) (imageId & 0xFF);
            byte imageIdHigh = (byte) ((imageId >> 8) & 0xFF);
            byte[] command = new byte[3];
            command[0] = 3;
            command[1] = imageIdLow;
            command[2] = imageIdHigh;

            ZLogger.d(DBG, "<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
            LogUtils.w("<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
            writeCharac(mControlPointCharacteristic, command);

            ZLogger.d(DBG, "... waiting DFU_VALIDATE_FW_IMAGE response");
            byte[] response = readNotificationResponse();
            LogUtils.v("----------------------------START");
            LogUtils.b(response);
            LogUtils.v("----------------------------END");
            final byte requestStatus = response[2];
            if (requestStatus == 1) {
                return;
            } else if (requestStatus == 5) {
                ZLogger.e(String.format("0x%02x, Validate FW failed", requestStatus));
                throw new DfuException("Validate FW failed", 517);
            } else {
                ZLogger.e(String.format("0x%02x(not supported), Validate FW failed", requestStatus));
                throw new DfuException("Validate FW failed", 766);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Builds opcode 2 with the image id (2 bytes) and the start offset (4 bytes), both
     * little-endian; offset 12 gives 0x0C, 0, 0, 0. No reply is read; only the write
     * acknowledgement is awaited.
     */
    private void setDfuReceiveFwImageProcedure(int imageId, int offset) throws DfuException {
        final byte[] command = new byte[7];
        byte imageIdLow = (byte) (imageId & 0xFF);
        byte imageIdHigh = (byte) ((imageId >> 8) & 0xFF);
        byte offsetByte0 = (byte) (offset & 0xFF);
        byte offsetByte1 = (byte) ((offset >> 8) & 0xFF);
        byte offsetByte2 = (byte) ((offset >> 16) & 0xFF);
        byte offsetByte3 = (byte) ((offset >> 24) & 0xFF);

        command[0] = 2;
        command[1] = imageIdLow;
        command[2] = imageIdHigh;
        command[3] = offsetByte0;
        command[4] = offsetByte1;
        command[5] = offsetByte2;
        command[6] = offsetByte3;
        ZLogger.d(DBG, "<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");
        LogUtils.w("<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");
        writeCharac(mControlPointCharacteristic, command);
    }

    /**
     * A zero offset becomes 12, since the header went with the start command, and then the receive
     * command is sent. When the local sent count differs and the offset is not -1, the streams are
     * reloaded and advanced. Example: on a fresh start the offset is 12 and the count 0, so the
     * file is reloaded and alignmentSendBytes reads max(12 - 12, 0) = 0 bytes, leaving the count
     * at 0.
     */
    private void setReceiveFwImage(int curImageId) throws DfuException {
        LogUtils.e("setReceiveFwImage");
        if (mImageUpdateOffset == 0) {
            mImageUpdateOffset = BIG_IMAGE_HEADER_LENGTH;
            ZLogger.d(DBG, String.format(Locale.US, "Fisrt Packet, mImageUpdateOffset=0x%08x(%d)",
                    BIG_IMAGE_HEADER_LENGTH, mImageUpdateOffset));
        } else {
            ZLogger.d(DBG, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        }

        setDfuReceiveFwImageProcedure(curImageId, mImageUpdateOffset);

        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset && mImageUpdateOffset != FLAT_LAST_TRANSMISSION_OK) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageFileLoaded = false;
            loadImageBinFile();
            alignmentSendBytes(mImageUpdateOffset, false);
        }
    }

    /**
     * A zero offset sends 12 but leaves mImageUpdateOffset at 0, so on a fresh start the count of
     * 0 already matches and nothing is reloaded. A resume offset that differs from the count
     * reloads and realigns.
     */
    private void setReceiveFwImageBee1(int curImageId) throws DfuException {
        if (mImageUpdateOffset == 0) {
            setDfuReceiveFwImageProcedure(curImageId, BIG_IMAGE_HEADER_LENGTH);
        } else {
            setDfuReceiveFwImageProcedure(curImageId, mImageUpdateOffset);
        }

        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageFileLoaded = false;
            loadImageBinFile();
            alignmentSendBytes(mImageUpdateOffset, false);
        }

        ZLogger.d(getDfuProgressInfo().toString());
    }

    /**
     * Work mode 2 variant: sends the offset unchanged, 0 on a fresh start, because
     * uploadFirmwareImage puts the 12-byte header into the first data packet. That header is added
     * to the image size, and to a nonzero count after realignment, since onCharacteristicWrite
     * counts the header bytes of that first packet as sent.
     */
    private void setReceiveFwImageBee1Extend(int curImageId) throws DfuException {
        setDfuReceiveFwImageProcedure(curImageId, mImageUpdateOffset);
        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            loadImageBinFile();
            alignmentSendBytes(mImageUpdateOffset, false);
        }

        //if  bytesSent != 0 , need to compensation logic
        if (getDfuProgressInfo().getBytesSent() != 0) {
            getDfuProgressInfo().addBytesSent(BIG_IMAGE_HEADER_LENGTH);
        }
        getDfuProgressInfo().addImageSizeInBytes(BIG_IMAGE_HEADER_LENGTH);
        ZLogger.d(getDfuProgressInfo().toString());
    }

    /**
     * Advances the current stream past the payload the device already holds and makes that the
     * sent count. Example: offset 1012 reads 1000 bytes and sets the count to what the read
     * returned. Offset 0 sets the count to 0. The scratch array is as large as the whole image. An
     * IOException is logged and leaves the count unchanged.
     */
    private void alignmentSendBytes(int imgUpdateOffset, boolean withHeader) {
        try {
            int byteSent = 0;
            if (imgUpdateOffset != 0) {
                //the offset includes the image header
                int sendBytesFrame = Math.max(imgUpdateOffset - BIG_IMAGE_HEADER_LENGTH, 0);
                //Just read the data which the device already has
                byte[] forwardData = new byte[getDfuProgressInfo().getImageSizeInBytes()];

                if (withHeader) {
                    byteSent = mCurBinInputStream.read(forwardData, sendBytesFrame);
                } else {
                    byteSent = mCurBinInputStream.read(forwardData, 0, sendBytesFrame);
                }
            }
            getDfuProgressInfo().setBytesSent(byteSent);
        } catch (IOException e) {
            ZLogger.e(e.toString());
        }
    }

    private boolean copyImage(int startOffset, int len, int crc16) throws DfuException {
        try {
            ZLogger.d(DBG, "<< OPCODE_DFU_COPY_IMAGE(0x0C)");
            final byte[] command = new byte[7];
            command[0] = 12;
            command[1] = (byte) (startOffset & 0xFF);
            command[2] = (byte) ((startOffset >> 8) & 0xFF);
            command[3] = (byte) (len & 0xFF);
            command[4] = (byte) (len >> 8);
            command[5] = (byte) (crc16 & 0xFF);
            command[6] = (byte) (crc16 >> 8);
            LogUtils.w("<< OPCODE_DFU_COPY_IMAGE(0x0C)");
            writeCharac(mControlPointCharacteristic, command);

            ZLogger.d(DBG, "... waiting OPCODE_DFU_COPY_IMAGE(0x0C) response");
            byte[] response = readNotificationResponse();
            final byte requestStatus = response[2];
            switch (requestStatus) {
                case 1:
                    return true;
                case 2:
                    ZLogger.w("invalid parameters");
                    return false;
                default:
                    throw new DfuException("reportIcType failed", 766);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Checked transfer: reads mCurrentMaxBufferSize bytes, writes them in MAX_PACKET_SIZE packets,
     * compares a CRC16 of the plain chunk with the device's (opcode 11), then confirms or drops
     * the chunk with opcode 12. The loop ends when onCharacteristicWrite, through
     * notifyProcessChanged, marks the file sent. With a retry limit of 1, the first failed check
     * sends the drop command and then throws 275.
     */
    private void updateImageWithCheckBufferForBee1(BluetoothGatt gatt, BluetoothGattCharacteristic
            firmwareCharacteristic, BaseBinInputStream bin) throws DfuException {
        try {
            ZLogger.d(DBG, "updateImageWithCheckBuffer");
            LogUtils.i("--updateImageWithCheckBufferForBee1--");
            mErrorState = 0;
            lastPacketTransferred = false;
            final byte[] buffer = new byte[MAX_PACKET_SIZE];
            // The chunk keeps its plain bytes for the CRC; each packet is copied out of it into
            // buffer.
            final byte[] checkImageBuffer = new byte[mCurrentMaxBufferSize];
            // Payload goes without write response; the write callback still arrives and drives the
            // progress count.
            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            while (!lastPacketTransferred) {
                if (!checkState()) {
                    notifyError(4128);
                    return;
                }
                ZLogger.v(getDfuProgressInfo().toString());
                //ensure current package readed
                int checkImageBufferSize = 0;
                try {
                    checkImageBufferSize = bin.read(checkImageBuffer);
                    //the last buffer
                    if (getDfuProgressInfo().getRemainSizeInBytes() < checkImageBufferSize) {
                        ZLogger.i(DBG, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                        checkImageBufferSize = getDfuProgressInfo().getRemainSizeInBytes();
                    }

                    if (checkImageBufferSize != mCurrentMaxBufferSize) {
                        ZLogger.i(DBG, "Reach the bottom of the image, checkImageBufferSize: " + checkImageBufferSize
                                + "<" + mCurrentMaxBufferSize);
                    }
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }

                boolean isBufferCheckSuccess = true;
                int retransBufferCheckTimes = 0;
                do {
                    int bytesSentSize = 0;
                    // A chunk need not be a multiple of the packet size, so the last packet
                    // carries the rest: 256 bytes in 20-byte packets gives twelve packets of 20
                    // and one of 16.
                    while (bytesSentSize < checkImageBufferSize) {//may not equal one packet, must loop send
                        if (mSpeedControl != null) {
                            mSpeedControl.start();
                        }

                        final int size = Math.min(MAX_PACKET_SIZE, checkImageBufferSize - bytesSentSize);
                        System.arraycopy(checkImageBuffer, bytesSentSize, buffer, 0, size);
                        bytesSentSize += size;

                        // Only the first 16 bytes of each packet are encrypted, in place in the
                        // packet copy, and packets shorter than 16 go plain. The chunk itself
                        // stays plain, so the CRC is taken over unencrypted data.
                        if (getOtaDeviceInfo().isAesEncryptEnabled() && size >= 16) {
                            System.arraycopy(mAesJni.aesEncrypt(buffer, 0, 16), 0,
                                    buffer, 0, 16);
                        } else if (size <= 0) {
                            ZLogger.e("Error while reading file with bufferSize= " + size);
                            throw new DfuException("Error while reading file", 257);
                        }

                        //write firmware
                        LogUtils.w("updateImageWithCheckBufferForBee1 writeCharac--->" + size);
                        writeCharac(gatt, firmwareCharacteristic, buffer, size);
                        checkRemoteState();

                        if (mSpeedControl != null) {
                            mSpeedControl.block();
                        }
                    }

                    ZLogger.v(DBG, "pos: " + bytesSentSize + ", checkImageBufferSize: " + checkImageBufferSize
                            + ", retransBufferCheckTimes: " + retransBufferCheckTimes);

                    //CHECK_CURRENT_BUFFER
                    int checked_crc16 = CRC16.calcCrc16(checkImageBuffer, 0, checkImageBufferSize);
                    isBufferCheckSuccess = checkCurrentBuffer(checked_crc16);
                    if (!isBufferCheckSuccess) {
                        // Takes the chunk back out of the progress count because the drop command
                        // below discards it on the device.
                        getDfuProgressInfo().addBytesSent(-checkImageBufferSize);//resend this buffer
                        retransBufferCheckTimes++;

                        ZLogger.w(DBG, "check failed, retransBufferCheckTimes: " + retransBufferCheckTimes);
                    }
                    ensureCurrentBuffer(isBufferCheckSuccess);

                    if (retransBufferCheckTimes >= 1) {
                        ZLogger.e("Error while buffer check, reach max try times: " + retransBufferCheckTimes
                                + ", MAX_BUFFER_CHECK_RETRANS_TIME: " + 1);
                        throw new DfuException("Error while buffer check", 275);
                    }
                } while (!isBufferCheckSuccess);//resend current buffer
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Checked transfer for function version 3. Each chunk is built according to the device offset,
     * sent in mBufferCheckMtuSize packets and confirmed by enableBufferCheckForBeeUpdate, whose
     * reply also updates mImageUpdateOffset for the next chunk. The loop ends when the write
     * callbacks mark the file sent. Because the retry limit is 1, a rejected chunk throws 275 on
     * its first failure.
     */
    private void updateImageWithCheckBufferForBeeUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic
            firmwareCharacteristic, BaseBinInputStream bin) throws DfuException {
        try {
            ZLogger.v(DBG, "updateImageWithCheckBufferForBeeUpdate");
            LogUtils.i("updateImageWithCheckBufferForBeeUpdate , silent & normal mode !");
            mErrorState = 0;
            lastPacketTransferred = false;
            int retransTimes = 0;
            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            while (!lastPacketTransferred) {
                if (!checkState()) {
                    notifyError(4128);
                    return;
                }

                // Both buffers are allocated per chunk, from the current mCurrentMaxBufferSize and
                // mBufferCheckMtuSize.
                final byte[] checkImageBuffer = new byte[mCurrentMaxBufferSize];
                final byte[] buffer = new byte[mBufferCheckMtuSize];

                int len;
                boolean isBufferCheckSuccess = true;
                retransTimes = 0;
                do {
                    ZLogger.d(String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                            mImageUpdateOffset, mImageUpdateOffset));
                    LogUtils.i(String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                            mImageUpdateOffset, mImageUpdateOffset));
                    //ensure current package readed
                    try {
                        // An offset of -1 skips the realignment check.
                        if (mImageUpdateOffset != FLAT_LAST_TRANSMISSION_OK) {
                            //calculate the new offset
                            if (mImageUpdateOffset != (getDfuProgressInfo().getBytesSent() + BIG_IMAGE_HEADER_LENGTH)) {
                                ZLogger.w("the last sent to remote may not alignment, reinstall input stream");
                                LogUtils.w("the last sent to remote may not alignment, reinstall input stream");
                                //must restart read the input stream
                                loadImageBinFile();
                                alignmentSendBytes(mImageUpdateOffset, true);
                            }
                        }

                        // Fresh image: the chunk is the 12 header bytes plus mCurrentMaxBufferSize
                        // - 12 payload bytes. The header length is added to the image size because
                        // here it travels with the payload.
                        if (mImageUpdateOffset == 0) {//first package, must save the header information
                            LogUtils.e("first package--->");
                            System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0,
                                    checkImageBuffer, 0, BIG_IMAGE_HEADER_LENGTH);
                            byte[] temp = new byte[mCurrentMaxBufferSize - BIG_IMAGE_HEADER_LENGTH];
                            mCurBinInputStream.read(temp, temp.length);
                            System.arraycopy(temp, 0, checkImageBuffer, BIG_IMAGE_HEADER_LENGTH, temp.length);
                            len = mCurrentMaxBufferSize;

                            getDfuProgressInfo().addImageSizeInBytes(BIG_IMAGE_HEADER_LENGTH);
                            getDfuProgressInfo().setBytesSent(0);
                        } else if (mImageUpdateOffset == BIG_IMAGE_HEADER_LENGTH) {
                            LogUtils.e("second package---> , checkImageBuffer.length:" + checkImageBuffer.length);
                            len = mCurrentMaxBufferSize - BIG_IMAGE_HEADER_LENGTH;
                            mCurBinInputStream.read(checkImageBuffer, len);
                            getDfuProgressInfo().setBytesSent(0);
                        } else {//calculate the len
                            LogUtils.e("data package--->");
                            // Later chunks take up to a full buffer, cut to what the progress info
                            // still expects.
                            len = Math.min(mCurrentMaxBufferSize, mCurBinInputStream.remainSizeInBytes());
                            len = mCurBinInputStream.read(checkImageBuffer, len);
                            //the last buffer
                            if (getDfuProgressInfo().getRemainSizeInBytes() < len) {
                                ZLogger.i(DBG, "File in the middle, only read some,  checkImageBufferSize: " + len);
                                len = getDfuProgressInfo().getRemainSizeInBytes();
                            }

                            if (len != mCurrentMaxBufferSize) {
                                ZLogger.i(DBG, "Reach the bottom of the image: " + len);
                            }
                        }
                    } catch (IOException e) {
                        throw new DfuException("Error while reading file", 257);
                    }
                    ZLogger.v(getDfuProgressInfo().toString());

                    //write firmware
                    int pos = 0;
                    while (pos < len) {
                        // Packets here use mBufferCheckMtuSize rather than MAX_PACKET_SIZE.
                        final int size = Math.min(mBufferCheckMtuSize, len - pos);
                        System.arraycopy(checkImageBuffer, pos, buffer, 0, size);

                        // Each full 16-byte block of the packet is encrypted and copied into both
                        // the packet and the chunk, so the checksum sent later covers the bytes
                        // the device received. A tail shorter than 16 bytes stays plain.
                        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                            for (int i = 0; i < size; i += 16) {
                                int encryptSize = Math.min(size - i, 16);
                                if (encryptSize < 16) {
                                    LogUtils.w("encryptSize < 16, no need to encrypt:" + encryptSize);
                                    break;
                                }
                                byte[] encryptData = mAesJni.aesEncrypt(buffer, i, 16);
                                System.arraycopy(encryptData, 0,
                                        buffer, i, 16);
                                System.arraycopy(encryptData, 0,
                                        checkImageBuffer, pos + i, 16);
                                //encrypt mode 0 only encrypts the first block
                                if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                    break;
                                }
                            }
                        }

                        pos += size;
                        LogUtils.w("updateImageWithCheckBufferForBeeUpdate writeCharac--->" + size);
                        writeCharac(gatt, firmwareCharacteristic, buffer, size);
                        checkRemoteState();
                    }

                    //CHECK_CURRENT_BUFFER
                    isBufferCheckSuccess = enableBufferCheckForBeeUpdate(checkImageBuffer, len);
                    if (!isBufferCheckSuccess) {
                        retransTimes++;
                        ZLogger.w("check failed, retransTimes: " + retransTimes);
                    }

                    if (retransTimes >= 1) {
                        ZLogger.e("Error while buffer check, reach max try times: " + retransTimes
                                + ", MAX_BUFFER_CHECK_RETRANS_TIME: " + 1);
                        throw new DfuException("Error while buffer check", 275);
                    }
                } while (!isBufferCheckSuccess);//resend current buffer
            }
        } catch (Throwable throwable) {
            throw throwable;
        }

    }

    /**
     * Sends opcode 10 with the chunk length and a checksum: the XOR of the chunk read as
     * little-endian 16-bit words, with its bytes swapped. Example: bytes 01 02 03 04 give words
     * 0x0201 and 0x0403, XOR 0x0602, swapped 0x0206, sent as 06 02. Status 1 returns true; 5, 6
     * and 7 return false; 8 throws 8 | 0x200 = 520; any other status throws 766.
     */
    private boolean enableBufferCheckForBeeUpdate(byte[] buffer, int len) throws DfuException {
        try {
            short patchCrc = 0;
            for (int i = 0; i < len; i += 2) {
                short l = (short) buffer[i];
                short h = (short) (buffer[i + 1] << 8);
                short val = (short) (h | (l & 0xFF));
                patchCrc ^= val;
            }

            patchCrc = (short) (((patchCrc & 0xFF00) >> 8) | ((patchCrc & 0x00FF) << 8));
            int crcWholePatchRsl = CRC16.calcCrc16(buffer, 0, len);
            ZLogger.v(DBG, "<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
            byte[] task = new byte[5];
            task[0] = 10;
            task[1] = (byte) (len & 0xFF);
            task[2] = (byte) (len >> 8);
            task[3] = (byte) (patchCrc & 0xFF);
            task[4] = (byte) ((patchCrc >> 8) & 0xFF);
            LogUtils.w("<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
            writeCharac(mControlPointCharacteristic, task);


            ZLogger.v(DBG, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
            byte[] response = readNotificationResponse();
            byte requestStatus = response[2];
            ByteBuffer byteBuffer = ByteBuffer.wrap(response);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reads the 4-byte offset at index 3, which a success reply carries. A short error
            // reply has none, so only its status is checked below.
            if (requestStatus == 1 || response.length >= 7) {
                mImageUpdateOffset = byteBuffer.getInt(3);
            }
            ZLogger.d(DBG, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));

            switch (requestStatus) {
                case 1:
                    return true;
                case 5:
                case 6:
                case 7:
                    return false;
                case 8:
                    throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR", requestStatus | 0x200);
                default:
                    throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", 766);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Asks with opcode 11 for the device's CRC16 of the received chunk, little-endian at indexes 3
     * and 4, so 0x34 then 0x12 reads as 0x1234. Returns true only on status 1 with equal CRCs; a
     * mismatch or any other status returns false rather than throwing.
     */
    private boolean checkCurrentBuffer(int crc) throws DfuException {
        ZLogger.d(DBG, "<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B)");
        LogUtils.w("<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B)");
        writeCharac(mControlPointCharacteristic, new byte[]{11});

        ZLogger.d(DBG, "... waiting CHECK_CURRENT_BUFFER response");
        byte[] response = readNotificationResponse();
        final byte requestStatus = response[2];
        if (requestStatus == 1) {
            int remoteCrc16 = response[3] & 0xFF | ((response[4] << 8) & 0xFF00);
            if (remoteCrc16 == crc) {
                return true;
            }

            ZLogger.w("CRC check error, remote crc16: " + crc + ", local crc16: " + remoteCrc16);
        } else {
            ZLogger.w("check current buffer failed, status: " + requestStatus);
        }
        return false;
    }

    /**
     * Opcode 12 with flag 0 keeps the chunk and flag 1 drops it; no reply is read.
     */
    private void ensureCurrentBuffer(boolean crcPassed) throws DfuException {
        ZLogger.d(DBG, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");
        byte dropFlag = 0;
        if (!crcPassed) {
            dropFlag = 1;
        }
        byte[] task = new byte[]{12, dropFlag};
        LogUtils.w("<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");
        writeCharac(mControlPointCharacteristic, task);
    }

    /**
     * by the old protocol
     *
     * @param gatt
     * @param firmwareCharacteristic
     * @param bin
     */
    private void uploadFirmwareImage(BluetoothGatt gatt, BluetoothGattCharacteristic firmwareCharacteristic, BaseBinInputStream bin
    ) throws DfuException {
        try {
            ZLogger.d(String.format(Locale.US, "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));
            LogUtils.i("uploadFirmwareImage" + DfuConstants.parseOtaMode(mOtaWorkMode));
            mErrorState = 0;
            lastPacketTransferred = false;
            final byte[] buffer = new byte[MAX_PACKET_SIZE];
            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            while (!lastPacketTransferred) {
                if (!checkState()) {
                    notifyError(4128);
                    return;
                }

                ZLogger.v(getDfuProgressInfo().toString());
                if (mOtaWorkMode != 2
                        && getDfuProgressInfo().getImageSizeInBytes()
                        > BIG_IMAGE_LIMIT_IMAGE_SIZE
                        && getDfuProgressInfo().getBytesSent()
                        == BIG_IMAGE_SPECIAL_POINT) {
                    //skip some packets, make the send position 140kB
                    try {
                        getDfuProgressInfo().setBytesSent(
                                BIG_IMAGE_START_OFFSET_OF_BIG_IMAGE
                                        - BIG_IMAGE_HEADER_LENGTH);
                        bin.skip(BIG_IMAGE_START_OFFSET_OF_BIG_IMAGE
                                - BIG_IMAGE_SPECIAL_POINT
                                - BIG_IMAGE_HEADER_LENGTH);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ZLogger.i(DBG, "big image reach the special size, skip some packet");
                }

                if (mSpeedControl != null) {
                    mSpeedControl.start();
                }

                int size;
                try {
                    if (mOtaWorkMode == 2) {//first packet contain the image header
                        final int curBytesSent = getDfuProgressInfo().getBytesSent();
                        if (curBytesSent == 0) {
                            final byte[] temp = new byte[MAX_PACKET_SIZE];
                            //fetch some data to fill the packet after the header
                            bin.read(temp, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(bin.getHeaderBuf(), 0, buffer, 0, BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(temp, 0, buffer, BIG_IMAGE_HEADER_LENGTH, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            size = MAX_PACKET_SIZE;
                        } else if (curBytesSent % 256 != 0
                                && curBytesSent % 256 % 240 == 0) {
                            size = bin.read(buffer, 16);
                        } else {
                            size = bin.readPacket(buffer);
                        }
                    } else {
                        size = bin.read(buffer, MAX_PACKET_SIZE);
                    }

                    //to trim the real size
                    if (getDfuProgressInfo().getRemainSizeInBytes() < MAX_PACKET_SIZE) {
                        ZLogger.i(DBG, "reach the end of the file, only read some");
                        size = getDfuProgressInfo().getRemainSizeInBytes();
                    }

                    // A read that yields nothing ends quietly when the progress info says the file
                    // is complete, and otherwise throws 257.
                    if (size <= 0) {
                        if (getDfuProgressInfo().isFileSendOver()) {
                            ZLogger.i("image file has already been send over");
                            return;
                        } else {
                            ZLogger.e("Error while reading file with size: " + size);
                            throw new DfuException("Error while reading file", 257);
                        }
                    }

                    // Each full 16-byte block from the start of the packet is encrypted in place,
                    // and mode 0 stops after the first block. Example: a 20-byte packet encrypts
                    // bytes 0 to 15 and sends bytes 16 to 19 plain.
                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int remainNum = size;
                        while (remainNum > 0) {
                            if (remainNum < 16) {
                                break;
                            }
                            int currentPos = size - remainNum;
                            System.arraycopy(
                                    mAesJni.aesEncrypt(buffer, currentPos, 16), 0,
                                    buffer, currentPos, 16);
                            remainNum -= 16;
                            //encrypt mode 0 only encrypts the first block
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    }
                    //write firmware
                    LogUtils.w("uploadFirmwareImage writeCharac --->" + size);
                    writeCharac(gatt, firmwareCharacteristic, buffer, size);
                    checkRemoteState();
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }

                if (mSpeedControl != null) {
                    mSpeedControl.block();
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }


    /**
     * by the new protocol
     *
     * @param gatt
     * @param firmwareCharacteristic
     * @param bin
     */
    private void uploadFirmwareImageForBeeUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic firmwareCharacteristic, BaseBinInputStream bin
    ) throws DfuException {
        try {
            ZLogger.d(String.format(Locale.US, "uploadFirmwareImageForBeeUpdate: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));
            LogUtils.i("uploadFirmwareImageForBeeUpdate:" + DfuConstants.parseOtaMode(mOtaWorkMode));
            mErrorState = 0;
            lastPacketTransferred = false;
            final byte[] buffer = new byte[MAX_PACKET_SIZE];
            firmwareCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            while (!lastPacketTransferred) {
                if (!checkState()) {
                    notifyError(4128);
                    return;
                }

                if (mOtaWorkMode != 2
                        && getDfuProgressInfo().getImageSizeInBytes()
                        > BIG_IMAGE_LIMIT_IMAGE_SIZE
                        && getDfuProgressInfo().getBytesSent()
                        == BIG_IMAGE_SPECIAL_POINT) {
                    //skip some packets, make the send position 140kB
                    try {
                        getDfuProgressInfo().setBytesSent(
                                BIG_IMAGE_START_OFFSET_OF_BIG_IMAGE
                                        - BIG_IMAGE_HEADER_LENGTH);
                        bin.skip(BIG_IMAGE_START_OFFSET_OF_BIG_IMAGE
                                - BIG_IMAGE_SPECIAL_POINT
                                - BIG_IMAGE_HEADER_LENGTH);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ZLogger.i(DBG, "big image reach the special size, skip some packet");
                }

                if (mSpeedControl != null) {
                    mSpeedControl.start();
                }

                ZLogger.v(getDfuProgressInfo().toString());

                int size;
                try {
                    if (mOtaWorkMode == 2) {//first packet contain the image header
                        final int curBytesSent = getDfuProgressInfo().getBytesSent();
                        if (curBytesSent == 0) {
                            final byte[] temp = new byte[MAX_PACKET_SIZE];
                            //fetch some data to fill the packet after the header
                            bin.read(temp, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(bin.getHeaderBuf(), 0, buffer, 0, BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(temp, 0, buffer, BIG_IMAGE_HEADER_LENGTH, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            size = MAX_PACKET_SIZE;
                        } else if (curBytesSent % 256 != 0
                                && curBytesSent % 256 % 240 == 0) {
                            size = bin.read(buffer, 16);
                        } else {
                            size = bin.readPacket(buffer);
                        }
                    } else {
                        if (mImageUpdateOffset == 0) {
                            final byte[] temp = new byte[MAX_PACKET_SIZE];
                            //fetch some data to fill the packet after the header
                            bin.read(temp, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(bin.getHeaderBuf(), 0, buffer, 0, BIG_IMAGE_HEADER_LENGTH);
                            System.arraycopy(temp, 0, buffer, BIG_IMAGE_HEADER_LENGTH, MAX_PACKET_SIZE - BIG_IMAGE_HEADER_LENGTH);
                            size = MAX_PACKET_SIZE;
                        } else {
                            size = bin.read(buffer, MAX_PACKET_SIZE);
                        }
                    }

                    //to trim the real size
                    if (getDfuProgressInfo().getRemainSizeInBytes() < MAX_PACKET_SIZE) {
                        ZLogger.i(DBG, "reach the end of the file, only read some");
                        size = getDfuProgressInfo().getRemainSizeInBytes();
                    }

                    if (size <= 0) {
                        if (getDfuProgressInfo().isFileSendOver()) {
                            ZLogger.i("image file has already been send over");
                            return;
                        } else {
                            ZLogger.e("Error while reading file with size: " + size);
                            throw new DfuException("Error while reading file", 257);
                        }
                    }

                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int remainNum = size;
                        while (remainNum > 0) {
                            if (remainNum < 16) {
                                break;
                            }
                            int currentPos = size - remainNum;
                            System.arraycopy(
                                    mAesJni.aesEncrypt(buffer, currentPos, 16), 0,
                                    buffer, currentPos, 16);
                            remainNum -= 16;
                            //encrypt mode 0 only encrypts the first block
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    }
                    //write firmware
                    LogUtils.w("uploadFirmwareImageForBeeUpdate writeCharac--->" + size);
                    writeCharac(gatt, firmwareCharacteristic, buffer, size);
                    checkRemoteState();
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }

                if (mSpeedControl != null) {
                    mSpeedControl.block();
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Disconnects unless the state is 0 or 5, then clears the device's cached services and closes
     * the GATT; error is only logged. A null gatt returns at once, without any state change.
     */
    private void terminateConnection(BluetoothGatt gatt, int error) {
        if (gatt == null) {
            return;
        }

        // State 5 follows closeGatt and state 0 a disconnect; both skip the disconnect step.
        if (mConnectionState != 0 && mConnectionState != 5) {
            ZLogger.i(DBG, "is connected, with connect state: " + mConnectionState + ", do disconnect");
            disconnect(gatt);
        }

        refreshDeviceCache(gatt, true);
        closeGatt(gatt);
        ZLogger.d(DBG, "terminateConnection(): error = " + error);
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection, only when forced or when the
     * device is not bonded. Any reflection failure is logged and ignored.
     */
    private void refreshDeviceCache(final BluetoothGatt gatt, final boolean force) {
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            boolean result = false;
            try {
                ZLogger.d(DBG, "refreshDeviceCache()");

                //hidden api, called by reflection
                Method m = gatt.getClass().getMethod("refresh");
                if (m != null) {
                    result = (boolean) m.invoke(gatt);
                    ZLogger.d(DBG, "refreshDeviceCache: " + result);
                }
            } catch (final Exception e) {
                ZLogger.e("An exception occured while refreshing device, " + e.toString());
            }
        }
    }

    /**
     * Checks in this order: initialization (4114), address format (4112), empty path (4098), file
     * extension against BinFactory.FILE_EXTENSION_BIN ignoring case (4099) and file existence
     * (4100). Returns 0 when all pass.
     */
    private int innerCheck() {
        if (!initialized) {
            ZLogger.w("DfuThread not initialized");
            LogUtils.e("DfuThread not initialized");
            return 4114;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            ZLogger.w(DBG, "invalid address: " + mDeviceAddress);
            LogUtils.e("invalid address: " + mDeviceAddress);
            return 4112;
        }

        if (TextUtils.isEmpty(mOtaFilePath)) {
            ZLogger.w(DBG, "the file path string is null");
            return 4098;
        }
        if (!BinFactory.FILE_EXTENSION_BIN.equalsIgnoreCase(FileUtils.getFileExtensionFromUrl(mOtaFilePath))) {
            ZLogger.w(DBG, "the file extension is not right");
            return 4099;
        }

        if (!FileUtils.exists(mOtaFilePath)) {
            ZLogger.w(DBG, "the bin file not exist, path: " + mOtaFilePath);
            return 4100;
        }

        return 0;
    }

    /**
     * Reports on the fields initDfuService filled during discovery, without touching the GATT: 262
     * without the service, 263 without either characteristic, 0 otherwise.
     */
    public int checkDfuService() {
        if (mDfuGattService == null) {
            ZLogger.w("DFU service not found");
            return 262;
        } else if (mControlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: "
                    + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());
        }

        if (mDataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        }

        return 0;
    }

    private void mtuSizeRequest(BluetoothGatt gatt, int mtuSize) {
        ZLogger.v(DBG, "mtuSizeRequest()");
        mErrorState = 0;
        isMtuSizeChangeCallback = false;
        ZLogger.i(DBG, "mtuSizeRequest MtuSize: " + mtuSize);
        gatt.requestMtu(mtuSize);
        try {
            synchronized (mLock) {
                if (!isMtuSizeChangeCallback && mErrorState == 0) {
                    ZLogger.i(DBG, "wait mtu request callback" + 15000 + "ms");
                    mLock.wait(15000);
                }
            }
        } catch (final InterruptedException e) {
            ZLogger.e("mtuSizeRequest(): Sleeping interrupted, e = " + e);
        }
        if (!isMtuSizeChangeCallback && mErrorState == 0) {
            ZLogger.i(DBG, "mtuSizeRequest No CallBack");
            mErrorState = 276;
        }
    }

    /**
     * Looks up the DFU service and its two characteristics. The control point uses acknowledged
     * writes, so each command's callback follows the device's answer, while the data
     * characteristic writes without response. Returns 262 or 263 at the first missing item and
     * leaves the later fields as they were; the discovery callback ignores the result, and
     * checkDfuService checks the fields again.
     */
    public int initDfuService(BluetoothGatt gatt) {
        mDfuGattService = gatt.getService(DFU_SERVICE_UUID);
        if (mDfuGattService == null) {
            ZLogger.w("DFU service not found");
            return 262;
        } else {
            ZLogger.d("find DFU_SERVICE_UUID: " + DFU_SERVICE_UUID.toString());
        }

        mControlPointCharacteristic = mDfuGattService.getCharacteristic(DFU_CONTROL_POINT_UUID);
        if (mControlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());
        }
        mControlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        mDataCharacteristic = mDfuGattService.getCharacteristic(DFU_DATA_UUID);
        if (mDataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_DATA_UUID: " + DFU_DATA_UUID.toString());
        }
        mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return 0;
    }

    /**
     * Collects the optional OTA characteristics; a missing one is only logged. Without the OTA
     * service it returns before touching the characteristic fields.
     */
    private void initOtaService(BluetoothGatt gatt) {
        mOtaGattService = gatt.getService(OtaProfile.OTA_SERVICE);
        if (mOtaGattService == null) {
            ZLogger.w(DBG, "OTA_SERVICE not found");
            return;
        } else {
            ZLogger.d("find OTA_SERVICE: " + OtaProfile.OTA_SERVICE.toString());
        }

        mOtaResetCharacteristic
                = mOtaGattService.getCharacteristic(OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        if (mOtaResetCharacteristic == null
                && mOtaWorkMode == 0) {
            ZLogger.w(DBG, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
        } else {
            ZLogger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = "
                    + OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        }

        if (mOtaResetCharacteristic != null) {
            // The enter-OTA command is written without response.
            mOtaResetCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        mOtaMacAddrCharacteristic = mOtaGattService
                .getCharacteristic(OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        if (mOtaMacAddrCharacteristic == null) {
            ZLogger.w(DBG, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d(DBG, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = "
                    + OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        }

        mOtaReadPatchVersionCharacteristic = mOtaGattService
                .getCharacteristic(OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
        if (mOtaReadPatchVersionCharacteristic == null) {
            ZLogger.w(DBG, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mOtaReadAppVersionCharacteristic = mOtaGattService
                .getCharacteristic(OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID);
        if (mOtaReadAppVersionCharacteristic == null) {
            ZLogger.w(DBG, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mOtaReadPatchExtensionVersionCharacteristic = mOtaGattService
                .getCharacteristic(OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (mOtaReadPatchExtensionVersionCharacteristic == null) {
            ZLogger.w(DBG, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mOtaDeviceInfoCharacteristic = mOtaGattService
                .getCharacteristic(OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        if (mOtaDeviceInfoCharacteristic == null) {
            ZLogger.w(DBG, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        }

        mImageVersionCharacteristics = new ArrayList<>();
        // Image version characteristics use consecutive 16-bit UUIDs from 0xFFE0 to 0xFFEE, and
        // the search stops at the first missing one. With 0xFFE0 and 0xFFE1 present and 0xFFE2
        // absent, two are collected.
        for (int i = 0xFFE0; i < 0xFFEF; i++) {
            UUID curUuid = BluetoothUuid.fromShortValue(i);
            BluetoothGattCharacteristic curCharac = mOtaGattService.getCharacteristic(curUuid);
            if (curCharac != null) {
                ZLogger.d("find image version characteristic: " + curUuid.toString());
                mImageVersionCharacteristics.add(curCharac);
            } else {
                ZLogger.w(DBG, "not found image version characteristic:" + curUuid.toString());
                break;
            }
        }
    }

    /**
     * Enables notifications locally, writes the CCC descriptor and waits up to 15 seconds for
     * onDescriptorWrite. Returns without writing when the cached descriptor value already matches
     * the request. A missing descriptor, a refused write or a missing callback ends with 266
     * unless a callback set another error; an interrupt is only logged.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, boolean enabled) throws DfuException {
        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            ZLogger.w("check properties failed: " + properties);
            return;
        }

        ZLogger.v(DBG, "setCharacteristicNotification() - uuid: "
                + characteristic.getUuid()
                + " enabled: " + enabled);

        mErrorState = 0;
        isNotificationsSet = false;

        // Local registration lets the stack deliver notifications to onCharacteristicChanged; the
        // descriptor write tells the device to send them.
        gatt.setCharacteristicNotification(characteristic, enabled);
        //Should write data into database
        final BluetoothGattDescriptor ccc = characteristic.getDescriptor(DfuProfile.CLIENT_CHARACTERISTIC_CONFIG);
        if (ccc != null) {
            boolean currentValue = false;
            if (ccc.getValue() != null && ccc.getValue().length == 2) {
                // A cached two-byte value with a nonzero first byte and a zero second byte counts
                // as enabled, such as {1, 0} or {2, 0}.
                currentValue = (ccc.getValue()[0] > 0) && (ccc.getValue()[1] == 0);
            }

            ZLogger.d("current cccd state: " + currentValue);
            if (enabled && currentValue) {
                ZLogger.w("cccd already enabled");
                return;
            } else if (!enabled && !currentValue) {
                ZLogger.w("cccd already disable");
                return;
            }

            final byte[] value = enabled ?
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

            ccc.setValue(value);

            // If the stack refuses the write, there is no wait and the check below reports 266.
            if (gatt.writeDescriptor(ccc)) {
                synchronized (mLock) {
                    if (mErrorState == 0 && !isNotificationsSet) {
                        ZLogger.d(DBG, "wait write Characteristic Notification " + 15000 + "ms");
                        try {
                            mLock.wait(15000);
                        } catch (InterruptedException e) {
                            ZLogger.e("wait writeDescriptor interrupted: " + e.toString());
                        }
                    }
                }
            }
        }

        if (mErrorState == 0 && !isNotificationsSet) {
            ZLogger.e((enabled ? "Enabling " : "Disabling") + " notifications failed");
            mErrorState = 266;
        }

        if (mErrorState != 0) {
            throw new DfuException("Unable to set notifications state", mErrorState);
        }

        ZLogger.v(DBG, (enabled ? "Enabe" : "Disable") + " notifications success");
    }

    /**
     * mScanning is cleared before the stop, so results still delivered afterwards are ignored by
     * the callbacks.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            ZLogger.d(DBG, "start le scan");
            mScanning = true;

            if (mScannerPresenter == null) {
                ScannerParams params = new ScannerParams(17);
                mScannerPresenter = new ScannerPresenter(mContext, params, mScannerCallback);
                mScannerPresenter.init();
            }

            mScannerPresenter.scanDevice(true);
            ZLogger.v(DBG, "le scan started");
        } else {
            mScanning = false;
            if (mScannerPresenter != null) {
                mScannerPresenter.scanDevice(false);
            }
        }
    }

    /**
     * Matches scan results against the update target. In state 259 a device matches by address. In
     * state 263 it matches by manufacturer data under identifier 93: for IC_BEE2 and IC_BBPRO the
     * data must equal the six MAC bytes from readOtaMac, and for other chips the data formatted as
     * an address must equal mDeviceAddress. A match records the name and address, stops the scan
     * and wakes the waiting find method.
     */
    public ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
        }

        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (!mScanning) {
                ZLogger.w(DBG, "is already stop the le scan, do nothing");
                return;
            }

            if (device == null) {
                return;
            }

            boolean isTarget = false;
            BluetoothDevice bluetoothDevice = device.getDevice();
            SpecScanRecord specScanRecord = SpecScanRecord
                    .parseFromBytes(device.getScanRecord());
            if (mProcessState == 263) {
                if (specScanRecord == null) {
                    ZLogger.i("ignore , specScanRecord is null");
                    return;
                }

                ZLogger.v(specScanRecord.toString());
                int vendorId = 93;
                ZLogger.v("vendorId=" + vendorId);
                LogUtils.e("vendorId=" + vendorId);
                byte[] manufacturerSpecificData = specScanRecord
                        .getManufacturerSpecificData(vendorId);
                if (manufacturerSpecificData == null) {
                    LogUtils.e("return manufacturerSpecificData null");
                    return;
                }
                ZLogger.v("manufacturerSpecificData=" + DataConverter
                        .bytes2HexWithSeparate(manufacturerSpecificData));
                LogUtils.i("manufacturerSpecificData==" + DataConverter
                        .bytes2HexWithSeparate(manufacturerSpecificData));

                if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2
                        || getOtaDeviceInfo().icType == DfuConstants.IC_BBPRO) {
                    ZLogger.v(DBG, "deviceMac= "
                            + DataConverter.bytes2Hex(getOtaDeviceInfo().getDeviceMac()));
                    // Arrays.equals also requires the same length, so the data must be exactly the
                    // six stored bytes.
                    isTarget = Arrays.equals(getOtaDeviceInfo().getDeviceMac(), manufacturerSpecificData);
                } else {
                    // bytes to mac address
                    String manufacturerAddr = BluetoothHelper.formatAddressPositive(manufacturerSpecificData);
                    ZLogger.v("manufacturerAddr= " + manufacturerAddr
                            + ", mDeviceAddress= " + mDeviceAddress);
                    // A null formatted address never matches.
                    if (manufacturerAddr != null && manufacturerAddr.equals(mDeviceAddress)) {
                        isTarget = true;
                    } else {
                        isTarget = false;
                    }
                }
            } else if (mProcessState == 259) {
                if (mDeviceAddress != null
                        && mDeviceAddress.equals(bluetoothDevice.getAddress())) {
                    isTarget = true;
                } else {
                    isTarget = false;
                }
            } else {
                ZLogger.w("ignore process state: " + mProcessState);
                return;
            }

            if (isTarget) {
                mOtaDeviceName = device.getName();
                mOtaDeviceAddress = bluetoothDevice.getAddress();
                ZLogger.i(DBG, "find target device: name=" + mOtaDeviceName + " addr=" + mOtaDeviceAddress);
                // The scan is stopped before the waiter is woken, so it is no longer running when
                // the connect starts.
                if (mScanning) {
                    scanLeDevice(false);
                }
                // Set and notified under mLeScanLock, which the find methods hold while they test
                // the flag and start waiting.
                synchronized (mLeScanLock) {
                    isScanTheDevice = true;
                    mLeScanLock.notifyAll();
                }
            }
        }
    };

    /**
     * Same matching as mScannerCallback for the platform LE scan callback, working from the raw
     * scan record.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            if (!mScanning) {
                ZLogger.w(DBG, "is already stop the le scan, do nothing");
                return;
            }

            boolean isTarget = false;
            if (mProcessState == 263) {
                SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(scanRecord);
                ZLogger.v(specScanRecord.toString());

                int vendorId = 93;
                LogUtils.e("vendorId(0):" + vendorId);
                ZLogger.v("vendorId=" + vendorId);
                byte[] manufacturerSpecificData = specScanRecord
                        .getManufacturerSpecificData(vendorId);
                if (manufacturerSpecificData == null) {
                    LogUtils.e("manufacturerSpecificData == null !!!");
                    return;
                }

                LogUtils.e("manufacturerSpecificData=" + DataConverter
                        .bytes2HexWithSeparate(manufacturerSpecificData));
                ZLogger.v("manufacturerSpecificData=" + DataConverter
                        .bytes2HexWithSeparate(manufacturerSpecificData));

                if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2
                        || getOtaDeviceInfo().icType == DfuConstants.IC_BBPRO) {
                    ZLogger.v(DBG, "deviceMac= "
                            + DataConverter.bytes2Hex(getOtaDeviceInfo().getDeviceMac()));
                    isTarget = Arrays.equals(getOtaDeviceInfo().getDeviceMac(), manufacturerSpecificData);
                } else {
                    // bytes to mac address
                    String manufacturerAddr = BluetoothHelper.formatAddressPositive(manufacturerSpecificData);
                    ZLogger.v("manufacturerAddr= " + manufacturerAddr
                            + ", mDeviceAddress= " + mDeviceAddress);
                    if (manufacturerAddr != null && manufacturerAddr.equals(mDeviceAddress)) {
                        isTarget = true;
                    } else {
                        isTarget = false;
                    }
                }
            } else if (mProcessState == 259) {
                if (mDeviceAddress != null
                        && mDeviceAddress.equals(device.getAddress())) {
                    isTarget = true;
                } else {
                    isTarget = false;
                }
            } else {
                ZLogger.w("ignore process state: " + mProcessState);
                return;
            }

            if (isTarget) {
                mOtaDeviceName = device.getName();
                mOtaDeviceAddress = device.getAddress();
                ZLogger.i(DBG, "find target device: name=" + mOtaDeviceName
                        + " addr=" + mOtaDeviceAddress);
                if (mScanning) {
                    scanLeDevice(false);
                }

                synchronized (mLeScanLock) {
                    isScanTheDevice = true;
                    mLeScanLock.notifyAll();
                }
            }
        }
    };

    /**
     * Parses the value into the shared OtaDeviceInfo, which later decides chip type, buffer check,
     * AES and update mechanism. The chunk size is capped at OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE,
     * or halved when the device allows less: with a cap of 256, a device value of 1024 gives 256
     * and 200 gives 100. Returns false without the characteristic; a null value throws 270.
     */
    private boolean readOtaDeviceInfo() throws DfuException {
        try {
            if (mOtaDeviceInfoCharacteristic == null) {
                ZLogger.w("no mOtaDeviceInfoCharacteristic found");
                return false;
            }

            ZLogger.d(DBG, "start to read remote dev info");
            byte[] value;

            value = readCharac(mBluetoothGatt, mOtaDeviceInfoCharacteristic);
            if (value == null) {//Get DEV INFO failed
                ZLogger.e("Get dev info failed");
                throw new DfuException("get remote dev info failed", 270);
            } else {
                getOtaDeviceInfo().parse(value);
                if (getOtaDeviceInfo().maxBufferchecksize >= OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE) {
                    mCurrentMaxBufferSize = OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE;
                } else {
                    mCurrentMaxBufferSize = getOtaDeviceInfo().maxBufferchecksize / 2;
                }
                ZLogger.v(DBG, "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
                return true;
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Keeps the first six bytes of the value as the device MAC, which the OTA scan later compares
     * with manufacturer data; fewer than six bytes throw 277.
     */
    private boolean readOtaMac() throws DfuException {
        try {
            if (mOtaMacAddrCharacteristic == null) {
                ZLogger.w(DBG, "mOtaMacAddrCharacteristic not found");
                return false;
            }
            byte[] macAddr;

            ZLogger.v(DBG, "start to read remote dev Mac Addr info");
            macAddr = readCharac(mBluetoothGatt, mOtaMacAddrCharacteristic);

            if (macAddr == null || macAddr.length < 6) {
                ZLogger.e("Get remote dev Mac Addr info failed, do nothing.");
                throw new DfuException("remote dev Mac Addr info error", 277);
            } else {
                byte[] temp = new byte[6];
                System.arraycopy(macAddr, 0, temp, 0, 6);
                ZLogger.d(DBG, "macAddr 3: " + BluetoothHelper.formatAddressPositive(temp));
                getOtaDeviceInfo().setDeviceMac(temp);
            }
            return true;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Sends opcode 9 and waits 1.6 seconds for the reply. Status 1 sets the chunk size from the
     * little-endian value at indexes 3-4, capped or halved as in readOtaDeviceInfo, sets the
     * packet size from indexes 5-6, and returns 3. Any other status or a missing reply returns 4
     * for plain transfer. Only the wait is guarded, so a failed write still throws.
     */
    private int reportOtaFunctionVersion() throws DfuException {
        if (mControlPointCharacteristic == null) {
            ZLogger.w("no mControlPointCharacteristic found");
            return 4;
        }

        ZLogger.d(DBG, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        LogUtils.w("<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        writeCharac(mControlPointCharacteristic, new byte[]{9});
        try {
            ZLogger.d(DBG, "... Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            byte[] response = readNotificationResponse(1600);
            if (response[2] == 1) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(response);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                final int maxBufferSize = (short) (response[4] & 0xFF) << 8
                        | (short) (response[3] & 0xFF);
                final int mtuSize = (short) (response[6] & 0xFF) << 8
                        | (short) (response[5] & 0xFF);
                ZLogger.v(DBG, "maxBufferSize=" + maxBufferSize + ", bufferCheckMtuSize=" + mtuSize);
                if (maxBufferSize >= OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE) {
                    mCurrentMaxBufferSize = OTA_BUFFER_CHECK_LEN_FOR_BEE_UPDATE;
                    ZLogger.d(DBG, "> mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
                } else {
                    mCurrentMaxBufferSize = maxBufferSize / 2;
                    ZLogger.d(DBG, "> mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
                }

                mBufferCheckMtuSize = DfuUtils.adjustBufferCheckMtuSize(mtuSize);

                ZLogger.v(DBG, "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize
                        + ", mBufferCheckMtuSize=" + mBufferCheckMtuSize);
                return 3;
            }
        } catch (DfuException e) {
            ZLogger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
            // writeCharac does not clear mErrorState, so leaving the reply error set would make
            // the next command throw.
            mErrorState = 0;
        }

        return 4;
    }

    /**
     * Same request for older chips: returns 1 when the device answers status 1, and 0 for any
     * other status, a missing reply or a missing control point.
     */
    private int reportOtaFunctionVersionForBee1() throws DfuException {
        if (mControlPointCharacteristic == null) {
            ZLogger.w(DBG, "no mControlPointCharacteristic found");
            return 0;
        }

        ZLogger.d(DBG, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        LogUtils.w("<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        writeCharac(mControlPointCharacteristic, new byte[]{9});
        try {
            ZLogger.d(DBG, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            byte[] response = readNotificationResponse(1600);
            byte requestStatus = response[2];
            if (requestStatus == 1) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(response);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                return 1;
            } else {
                ZLogger.w(DBG, "reportOtaFunctionVersion failed, status: " + requestStatus);
            }
        } catch (DfuException e) {
            ZLogger.e("reportOtaFunctionVersion failed, just think remote is normal function.");
            // Cleared for the same reason as in reportOtaFunctionVersion: the next writeCharac
            // would otherwise throw.
            mErrorState = 0;
        }

        return 0;
    }

    /**
     * On older chips opcode 10 asks for the buffer size, read as a little-endian int at index 3;
     * the newer path sends opcode 10 with a checksum instead. A status other than 1 throws status
     * | 0x200.
     */
    private int reportCurrentBufferSize() throws DfuException {
        ZLogger.d(DBG, "<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        LogUtils.w("<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        writeCharac(mControlPointCharacteristic, new byte[]{10});

        ZLogger.d(DBG, "... Reading OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE notification");
        byte[] response = readNotificationResponse();
        byte requestStatus = response[2];
        if (requestStatus != 1) {
            ZLogger.e("Get remote buffer size info failed, status: " + requestStatus);
            throw new DfuException("Get remote buffer size info failed", requestStatus | 0x200);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(response);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt(3);
    }

    /**
     * check error is fatal or regular
     *
     * @param error
     * @return true if error is fatal
     */

    private boolean isFatalError(final int error) {
        // Only errors tagged 0x800 by the connection and discovery callbacks count as non-fatal.
        // Example: status 133 arrives as 0x885 and may be retried, while 0x400-tagged read or
        // write errors and codes like 4128 (0x1020) have the bit clear and are fatal.
        return (error & 0x800) == 0;
    }

    /**
     * Reports the IC type to the remote device.
     *
     * @return true if succeed
     */

    private boolean reportIcType() throws DfuException {
        byte[] response;
        ZLogger.d(DBG, "<< OPCODE_DFU_REPORT_IC_TYPE(0x0B)");
        LogUtils.w("<< OPCODE_DFU_REPORT_IC_TYPE(0x0B)");
        writeCharac(mControlPointCharacteristic, new byte[11]);

        ZLogger.d(DBG, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        LogUtils.i("waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        response = readNotificationResponse();
        final byte requestStatus = response[2];
        switch (requestStatus) {
            case 1:
                ByteBuffer byteBuffer = ByteBuffer.wrap(response);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byte icType = byteBuffer.get(3);
                ZLogger.d(DBG, String.format(Locale.US, "icType=0x%02x", icType));
                return true;
            case 2:
                ZLogger.w("invalid parameters");
                return false;
            default:
                throw new DfuException("reportIcType failed", 766);
        }
    }

    /**
     * Reads the image versions of the remote device.
     */
    private void readImageVersion() throws DfuException {
        int version = 0;
        try {
            // With otaVersion 0 each version has its own characteristic. Patch and app versions
            // are read as a little-endian int for IC_BEE2 and as a short for other chips, and a
            // value too short to parse is logged and skipped; the patch extension version is
            // always a short. Otherwise the values of all image version characteristics are joined
            // in UUID order, so two 4-byte values give an 8-byte array.
            if (getOtaDeviceInfo().otaVersion == 0) {
                if (mOtaReadPatchVersionCharacteristic != null) {
                    byte[] value;
                    ZLogger.v("read patch version");
                    value = readCharac(mBluetoothGatt, mOtaReadPatchVersionCharacteristic);
                    if (value == null) {
                        ZLogger.e("Get patch info failed, do nothing.");
                        throw new DfuException("Remote patch info error", 272);
                    } else {
                        try {
                            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (getOtaDeviceInfo().icType <= DfuConstants.IC_BEE) {
                                version = byteBuffer.getShort(0);
                            } else if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2) {
                                version = byteBuffer.getInt(0);
                            } else {
                                version = byteBuffer.getShort(0);
                            }
                            getOtaDeviceInfo().setPatchVersion(version);
                        } catch (Exception e) {
                            ZLogger.e(e.toString());
                        }
                    }
                }

                if (mOtaReadAppVersionCharacteristic != null) {
                    byte[] value;
                    ZLogger.v("read app version");
                    value = readCharac(mBluetoothGatt, mOtaReadAppVersionCharacteristic);

                    if (value == null) {
                        ZLogger.e("read app image version failed");
                        throw new DfuException("Remote app image version error", 271);
                    } else {
                        try {
                            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (getOtaDeviceInfo().icType <= DfuConstants.IC_BEE) {
                                version = byteBuffer.getShort(0);
                            } else if (getOtaDeviceInfo().icType == DfuConstants.IC_BEE2) {
                                version = byteBuffer.getInt(0);
                            } else {
                                version = byteBuffer.getShort(0);
                            }
                            getOtaDeviceInfo().setAppVersion(version);
                        } catch (Exception e) {
                            ZLogger.e(e.toString());
                        }
                    }
                }

                if (mOtaReadPatchExtensionVersionCharacteristic != null) {
                    byte[] value;
                    ZLogger.v("read patch extension version");
                    value = readCharac(mBluetoothGatt, mOtaReadPatchExtensionVersionCharacteristic);
                    if (value == null) {
                        ZLogger.e("Get patch info failed, do nothing.");
                        throw new DfuException("Remote patch info error", 272);
                    } else {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        short patchExtensionVersion = byteBuffer.getShort(0);
                        getOtaDeviceInfo().setPatchExtensionVersion(patchExtensionVersion);
                    }
                }
            } else {
                byte[] versionValues = null;
                byte[] value;
                if (mImageVersionCharacteristics != null
                        && mImageVersionCharacteristics.size() > 0) {
                    for (BluetoothGattCharacteristic curCharac : mImageVersionCharacteristics) {
                        ZLogger.v(DBG, "read image version : " + curCharac.getUuid().toString());
                        value = readCharac(mBluetoothGatt, curCharac);
                        if (value == null) {
                            ZLogger.e("Get image version failed");
                            throw new DfuException("Get image version failed", 273);
                        }

                        if (versionValues == null) {
                            versionValues = value;
                        } else {
                            byte[] newVersionValues = new byte[versionValues.length + value.length];
                            System.arraycopy(versionValues, 0, newVersionValues,
                                    0, versionValues.length);
                            System.arraycopy(value, 0, newVersionValues,
                                    versionValues.length, value.length);
                            versionValues = newVersionValues;
                        }
                    }
                    getOtaDeviceInfo().setImageVersionValues(versionValues);
                } else {
                    getOtaDeviceInfo().setImageVersionValues(null);
                    ZLogger.w("no ImageVersionCharacteristics to read");
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Read the Pnp Id of the remote device
     *
     * @return true if the pnp id was read
     */
    private boolean readPnpId() throws DfuException {
        // A missing characteristic or an empty value only returns false; a read failure still
        // throws from readCharac.
        if (mPnpIdCharacteristic == null) {
            ZLogger.w("no DIS_PNP_ID_CHARACTERISTIC found.");
            return false;
        }

        byte[] pnpInfo;
        ZLogger.d(DBG, "start to read pnp_id.");
        pnpInfo = readCharac(mBluetoothGatt, mPnpIdCharacteristic);

        if (pnpInfo == null || pnpInfo.length <= 0) {
            ZLogger.w("get pnp_id failed");
            return false;
        }

        getOtaDeviceInfo().setPnpId(pnpInfo);
        return true;
    }

    /**
     * find the Pnp Id characteristic of the remote device
     *
     * @param gatt
     * @return 0 if found
     */
    private int checkDeviceInformationService(BluetoothGatt gatt) {
        // Stores the PNP id characteristic found during discovery. onServicesDiscovered ignores
        // the return code, and readPnpId skips a null field.
        BluetoothGattService deviceInformationService = gatt.getService(GattProfile.DEVICE_INFORMATION_SERVICE);
        if (deviceInformationService == null) {
            ZLogger.w("DEVICE_INFORMATION_SERVICE not found");
            return 262;
        } else {
            ZLogger.d("find DEVICE_INFORMATION_SERVICE: " + GattProfile.DEVICE_INFORMATION_SERVICE.toString());
        }

        mPnpIdCharacteristic = deviceInformationService.getCharacteristic(GattProfile.DIS_PNP_ID_CHARACTERISTIC);
        if (mPnpIdCharacteristic == null) {
            ZLogger.w("DIS_PNP_ID_CHARACTERISTIC not found");
            return 263;
        } else {
            ZLogger.d("find DIS_PNP_ID_CHARACTERISTIC: " + GattProfile.DIS_PNP_ID_CHARACTERISTIC.toString());
        }
        return 0;
    }

    /**
     * Creates the device info on first use, so callers never see null; prepareOtaEnvironment
     * replaces it with a fresh object each time it runs.
     */
    private OtaDeviceInfo getOtaDeviceInfo() {
        if (mOtaDeviceInfo == null) {
            mOtaDeviceInfo = new OtaDeviceInfo(2);
        }
        return mOtaDeviceInfo;
    }

    private void notifyError(final int error) {
        ZLogger.d(DBG, "error = " + error);
        // Every reported error first tears down the link and closes the image streams. A user
        // abort is always reported as 4128, whatever the original code.
        terminateConnection(mBluetoothGatt, error);

        for (BaseBinInputStream inputStream : pendingImageInputStreams) {
            closeInputStream(inputStream);
        }

        // Error 0 only tears down; the callback is not told.
        if (error != 0 && mThreadCallback != null) {
            int targetError = error;
            if (mAborted) {
                targetError = 4128;
            }
            mThreadCallback.onError(targetError);

        }
    }

    /**
     * Called from the write callback after each counted payload write. lastPacketTransferred,
     * updated here, is what ends the transfer loops.
     */
    private void notifyProcessChanged() {
        lastPacketTransferred = getDfuProgressInfo().isFileSendOver();
        if (mThreadCallback != null) {
            mThreadCallback.onProgressChanged(getDfuProgressInfo());
        }
    }

    /**
     * Null-safe; a close failure is only logged, so a loop over many streams never stops part way.
     */
    private void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                ZLogger.d(DBG, "closeInputStream...");
                inputStream.close();
            } catch (IOException e) {
                ZLogger.e("closeInputStream fail: " + e.toString());
            }
        }
    }

    /**
     * Callback report changes in the state of the connection to the GATT server.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Failures tag the status with 0x800, so 133 becomes 0x885. A successful connect starts
        // discovery and returns without notifying, leaving the wakeup to onServicesDiscovered; if
        // discovery cannot start, 258 is set. A disconnect while the process state is 265, set by
        // startDfuProcess, becomes 0x800 with status 0, that is 2048, which the run loop may
        // retry. Every other path wakes the waiters on mConnectionLock, shared by connect and
        // waitUntilDisconnected.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //This indiactes that an error occurred while connecting.
                    //eg 133 : CONN FAIL
                    setConnectionState(0);
                }
                mErrorState = 0x800 | status;
            } else {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setConnectionState(2);
                    ZLogger.d(DBG, "Attempting to start service discovery...");

                    boolean result = gatt.discoverServices();
                    ZLogger.d(DBG, "discoverServices " + (result ? "succeed" : "failed"));
                    if (!result) {//starting discover fail
                        mErrorState = 258;
                    } else {
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (mProcessState == 265) {//OTA process
                        mErrorState = 0x800 | status;
                        ZLogger.i(DBG, "disconnect in OTA process, mErrorState: " + mErrorState);
                    }
                    setConnectionState(0);
                }
            }

            synchronized (mConnectionLock) {
                isConnectedCallbackCome = true;
                mConnectionLock.notifyAll();
            }
        }

        // Fills the service and characteristic fields, then sets state 3, which connect requires;
        // the return codes of the init helpers are ignored. A failure status is tagged with 0x800.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mOtaGattService = gatt.getService(OtaProfile.OTA_SERVICE);
                mDfuGattService = gatt.getService(DFU_SERVICE_UUID);

                initOtaService(gatt);
                initDfuService(gatt);
                checkDeviceInformationService(gatt);

                setConnectionState(3);
            } else {
                //eg 129 :GATT_INTERNAL_ERROR
                mErrorState = 0x800 | status;
            }

            synchronized (mConnectionLock) {
                isConnectedCallbackCome = true;
                mConnectionLock.notifyAll();
            }
        }

        // Stores the value on success or a 0x400-tagged error on failure, and always wakes
        // readCharac.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mReceivedReadData = characteristic.getValue();
            } else {
                mErrorState = 0x400 | status;
                ZLogger.e("Characteristic read error: " + mErrorState);
            }

            synchronized (mCharacteristicReadLock) {
                mReadRequestCompleted = true;
                mCharacteristicReadLock.notifyAll();
            }
        }


        // Only payload writes (DFU_DATA_UUID) move the progress count, by the written value's
        // length. GATT_FAILURE on a payload write leaves success false so writeCharac resends;
        // congestion counts the packet as sent and clears isNeedResend so writeCharac stops after
        // its pause. Either status on another characteristic also leaves success false. Other
        // statuses set a 0x400-tagged error. The waiter is always woken.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            ZLogger.w(DBG, "onCharacteristicWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteCharacteristicSuccess = true;
                if (DFU_DATA_UUID.equals(characteristic.getUuid())) {//data request
                    getDfuProgressInfo().addBytesSent(characteristic.getValue().length);
                    notifyProcessChanged();
                }
            } else if (status == BluetoothGatt.GATT_FAILURE || status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                //0x0101: GATT_FAILURE  (257)
                //0x008F: connection congested   (143)
                if (DFU_DATA_UUID.equals(characteristic.getUuid())) {//data request
                    mWriteCharacteristicSuccess = false;
                    ZLogger.d(DBG, "write image packet error, status=" + status + ", please retry.");
                    if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                        isNeedResend = false;
                        getDfuProgressInfo().addBytesSent(characteristic.getValue().length);
                        notifyProcessChanged();
                    }
                }
            } else {
                mErrorState = 0x400 | status;//error
                ZLogger.w(DBG, "Characteristic write error: " + mErrorState);
            }

            synchronized (mCharacteristicWriteCalledLock) {
                mOnCharacteristicWriteCalled = true;
                mCharacteristicWriteCalledLock.notifyAll();
            }
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         * param: gatt  GATT client invoked {@link BluetoothGatt#writeDescriptor}
         * param: descriptor  descripter was written
         * param: status : GATT_SUCCESS if the write operation was performed successfully.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Only a successful write to the CCC descriptor sets isNotificationsSet; a failure
            // sets a 0x400-tagged error, which setCharacteristicNotification throws.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (DfuProfile.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    isNotificationsSet = true;
                }
            } else {
                mErrorState = 0x400 | status;
            }
            notifyLock();
        }

        /**
         * Callback indicating the result of a mtu request operation.
         * param: gatt  GATT client invoked {@link BluetoothGatt}
         * param: mtu  mtu was written
         * param: status : GATT_SUCCESS if the write operation was performed successfully.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ZLogger.v("mtu=" + mtu);
            isMtuSizeChangeCallback = true;
            notifyLock();
        }


        /**
         * Callback triggered as a result of a remote characteristic notification.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processNotificationPacket(characteristic.getValue());
        }

        // Synchronized on the callback object, so notifications are handled one at a time. Only
        // packets whose first byte is 16 are used, and the second byte picks the handling;
        // anything other than 7 or 8 becomes the reply readNotificationResponse waits for. Packets
        // under two bytes are dropped.
        private synchronized void processNotificationPacket(byte[] notificationData) {
            if (notificationData == null || notificationData.length < 2) {
                ZLogger.w("notification data invalid");
                return;
            }

            // Byte 0 is the response type and byte 1 the opcode of the request being answered;
            // replies then carry a status at index 2.
            int responseType = notificationData[0] & 0xFF;
            int requestOpCode = notificationData[1] & 0xFF;
            ZLogger.d(DBG, "responseType = " + responseType + ", requestOpCode = " + requestOpCode);
            if (responseType == 16) {
                switch (requestOpCode) {
                    case 7://connection parameter update
                        synchronized (mLock) {
                            ZLogger.i("ignore connection parameters notification");
                            // This marks that a notification arrived without storing any data.
                            // readNotificationResponse() then reports the reply as missing (767).
                            isNotificationCome = true;
                            mLock.notifyAll();
                        }
                        break;
                    case 8://remote state changed
                        byte busyMode = 0;
                        // A packet without a third byte counts as not busy.
                        if (notificationData.length >= 3) {
                            busyMode = notificationData[2];
                        }

                        ZLogger.d("remote state changed, busyMode=" + busyMode);
                        LogUtils.d("remote state changed, busyMode=" + busyMode);
                        synchronized (mRemoteBusyLock) {
                            // Only busyMode 1 means busy; the notifyAll releases checkRemoteState
                            // when the device reports idle.
                            isRemoteInBusy = busyMode == 1;
                            mRemoteBusyLock.notifyAll();
                        }
                        break;
                    default:
                        synchronized (mLock) {
                            // Stored under mLock together with the flag, so the waiter sees both.
                            mReceivedData = notificationData;
                            isNotificationCome = true;
                            mLock.notifyAll();
                        }
                        break;
                }

            }
        }
    };

    /**
     * Called after every payload write. While the device reports busy it waits once, for up to 60
     * seconds, and then goes on whether or not the device became idle.
     */
    private void checkRemoteState() {
        synchronized (mRemoteBusyLock) {
            if (isRemoteInBusy) {
                ZLogger.w("Remote busy now, just wait!");
                try {
                    mRemoteBusyLock.wait(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ZLogger.d(DBG, "Remote idle now, just go!");
            }
        }
    }

    /**
     * Waits once, for up to 30 seconds, on mConnectionLock, which the connection callbacks notify.
     * It returns at once when already disconnected or when mErrorState is nonzero. A timeout is
     * only logged, so callers go on to close the GATT anyway.
     */
    private void waitUntilDisconnected() {
        try {
            synchronized (mConnectionLock) {
                if (mConnectionState != 0 && mErrorState == 0) {
                    ZLogger.d(DBG, "wait for disconnect, wait for " + 30000 + "ms");
                    mConnectionLock.wait(30000);
                } else {
                    ZLogger.d(DBG, "connection already disconnected");
                    return;
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("waitUntilDisconnected interrupted: " + e.toString());
        }

        if (mConnectionState != 0) {
            ZLogger.w(DBG, "waitUntilDisconnected timeout");
        } else {
            ZLogger.d(DBG, "connection disconnected");
        }
    }

    /**
     * Sends opcode 7 with eight parameter bytes; a failed write throws, while the reply is
     * optional as explained below.
     */
    private void updateConnectionParameters() throws DfuException {
        LogUtils.i("updateConnectionParameters");
        ZLogger.d(DBG, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        LogUtils.w("<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        writeCharac(mControlPointCharacteristic, new byte[]{7,
                0x06, 0x00,
                0x11, 0x00,
                0x00, 0x00,
                (byte) 0xF4, 0x01,
        });

        try {
            readNotificationResponse();
        } catch (final DfuException e) {//ignore connection parameters update exception
            ZLogger.w("ignore connection parameters update exception: " + e.getMessage());
            // A missing or failed reply is ignored; the opcode-7 reply itself stores no data, so it
            // reads as missing too. The error is cleared so that the transfer goes on with the
            // current parameters.
            mErrorState = 0;
        }
    }
}
