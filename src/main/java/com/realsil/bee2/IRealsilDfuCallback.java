/*
 * Defines the Binder contract for reporting DFU events back to a listener: an error code, a
 * process state with optional Throughput, progress as DfuProgressInfo and target details as
 * OtaDeviceInfo. The holder of a listener binder wraps it with asInterface and calls a Proxy
 * method, which writes the token and fields into a Parcel and transacts. Stub.onTransact in the
 * listener's process reads them in the same order and calls the listener's implementation.
 * Optional objects are preceded by an int flag, 1 when present and 0 for null, and each call waits
 * for the listener's reply.
 */
package com.realsil.bee2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;

public interface IRealsilDfuCallback extends IInterface {

    /**
     * Listener-side base: a client subclasses it with the four event methods and passes the
     * instance to registerCallback on IRealsilDfu.
     */
    abstract class Stub extends Binder implements IRealsilDfuCallback {
        public static final String DESCRIPTOR = "com.realsil.bee2.IRealsilDfuCallback";

        /**
         * Consecutive from FIRST_CALL_TRANSACTION in steps of 1; these values are the wire
         * protocol shared with every Proxy.
         */
        public static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION;

        public static final int TRANSACTION_onProcessStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0x01;

        public static final int TRANSACTION_onProgressChanged = IBinder.FIRST_CALL_TRANSACTION + 0x02;

        public static final int TRANSACTION_onTargetInfoChanged = IBinder.FIRST_CALL_TRANSACTION + 0x03;

        public Stub() {
            // Lets asInterface return this object directly when the caller is in the same process,
            // so events become plain method calls.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * null stays null, a same-process Stub is returned as is, and anything else gets a new
         * Proxy.
         */
        public static IRealsilDfuCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface binder = obj.queryLocalInterface(DESCRIPTOR);
            if ((binder != null) && (binder instanceof IRealsilDfuCallback)) {
                return ((IRealsilDfuCallback) binder);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The descriptor query sits last in the switch, which changes nothing since case order
         * does not affect dispatch; each event case reads fields in the order its Proxy method
         * wrote them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            switch (code) {
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    // The error code is passed through raw with no range check.
                    int errorCode = data.readInt();
                    this.onError(errorCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProcessStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    Throughput throughput = null;
                    // 0 means no Throughput was sent, and the listener gets null.
                    if (data.readInt() != 0) {
                        throughput = Throughput.CREATOR.createFromParcel(data);
                    }

                    this.onProcessStateChanged(state, throughput);
                    // No result follows the status header; the Proxy only checks it for an
                    // exception.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgressChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    DfuProgressInfo progressInfo = null;
                    if (data.readInt() != 0) {
                        progressInfo = DfuProgressInfo.CREATOR.createFromParcel(data);
                    }

                    this.onProgressChanged(progressInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTargetInfoChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    OtaDeviceInfo deviceInfo = null;
                    if (data.readInt() != 0) {
                        deviceInfo = OtaDeviceInfo.CREATOR.createFromParcel(data);
                    }

                    this.onTargetInfoChanged(deviceInfo);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            // Unknown codes fall to Binder.onTransact, and its checked RemoteException is rethrown
            // unchecked since this override declares none.
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RemoteException e) {
                throw rethrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is unchecked and erased, so the original exception object is thrown with
            // its real type.
            throw (T) thrown;
        }

        /**
         * Used by whoever raises the events; each method blocks until the listener's onTransact
         * returns, so a slow listener delays the caller, and an exception the listener side
         * reports comes back through readException.
         */
        public static class Proxy implements IRealsilDfuCallback {

            /**
             * The listener's binder; every event is sent through it.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onError(int errorCode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProcessStateChanged(int state, Throughput throughput) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // Flag 1 then the Throughput, or 0 alone, matching the check in onTransact.
                    if(throughput != null) {
                        data.writeInt(1);
                        throughput.writeToParcel(data, 0);
                    } else  {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onProcessStateChanged, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when the
                    // transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgressChanged(DfuProgressInfo progressInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(progressInfo != null) {
                        data.writeInt(1);
                        progressInfo.writeToParcel(data, 0);
                    } else  {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onProgressChanged, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTargetInfoChanged(OtaDeviceInfo deviceInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(deviceInfo != null) {
                        data.writeInt(1);
                        deviceInfo.writeToParcel(data, 0);
                    } else  {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onTargetInfoChanged, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    void onError(int errorCode);

    /**
     * throughput may be null; state is a raw int.
     */
    void onProcessStateChanged(int state, Throughput throughput);

    void onProgressChanged(DfuProgressInfo progressInfo);

    void onTargetInfoChanged(OtaDeviceInfo deviceInfo);
}
