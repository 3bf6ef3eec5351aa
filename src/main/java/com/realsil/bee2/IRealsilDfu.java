/*
 * Defines the Binder contract for driving a DFU service from another process: starting and
 * aborting, querying work and OTA state, reading and writing a DfuConfig, setting two boolean
 * flags and registering IRealsilDfuCallback listeners. A client calls asInterface on a service
 * binder and gets either the local Stub itself or a Proxy. Each Proxy method writes the interface
 * token and its arguments into a Parcel, transacts with a fixed code and reads the reply.
 * Stub.onTransact reads the same fields in the same order, calls the abstract method a service
 * implements, and writes a status header and result, so both sides must agree on codes and field
 * order.
 */
package com.realsil.bee2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.realsil.bee2.model.DfuConfig;

/**
 * Methods declare no RemoteException, so binder failures in a Proxy call reach callers unchecked
 * through rethrow, and nothing prompts callers to handle them.
 */
public interface IRealsilDfu extends IInterface {

    /**
     * Server-side base: a service subclasses it, implements the ten methods and hands out this
     * binder; in-process callers reach those methods directly, remote ones through onTransact.
     */
    abstract class Stub extends Binder implements IRealsilDfu {
        /**
         * Written by every Proxy call as the interface token and checked by enforceInterface; it
         * is also the key for attachInterface and queryLocalInterface, so it must match on both
         * sides.
         */
        public static final String DESCRIPTOR = "com.realsil.bee2.IRealsilDfu";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, so abort is FIRST_CALL_TRANSACTION
         * + 1 and unregisterCallback is + 9; these numbers are the wire protocol, and renumbering
         * breaks any peer built with the old values.
         */
        public static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION;

        public static final int TRANSACTION_abort = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static final int TRANSACTION_isWorking = IBinder.FIRST_CALL_TRANSACTION + 2;

        public static final int TRANSACTION_setDfuConfig = IBinder.FIRST_CALL_TRANSACTION + 3;

        public static final int TRANSACTION_getDfuConfig = IBinder.FIRST_CALL_TRANSACTION + 4;

        public static final int TRANSACTION_getCurrentOtaState = IBinder.FIRST_CALL_TRANSACTION + 5;

        public static final int TRANSACTION_setNeedWaitUserCheckFlag = IBinder.FIRST_CALL_TRANSACTION + 6;

        public static final int TRANSACTION_activeImage = IBinder.FIRST_CALL_TRANSACTION + 7;

        public static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 8;

        public static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // finds it and asInterface hands back the object itself, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers a descriptor query with DESCRIPTOR alone, skipping enforceInterface and
                // the status header that the other cases write.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_start: {
                    // enforceInterface compares the token written by writeInterfaceToken and
                    // throws if it differs, so a parcel meant for another interface is rejected
                    // before any field is read.
                    data.enforceInterface(descriptor);
                    String id = data.readString();
                    DfuConfig dfuConfig = null;
                    // A leading int marks presence: 0 leaves dfuConfig null, and any other value
                    // means a DfuConfig follows and is read through its CREATOR.
                    if (data.readInt() != 0) {
                        dfuConfig = DfuConfig.CREATOR.createFromParcel(data);
                    }
                    boolean result = this.start(id, dfuConfig);
                    // The status header must precede the result because the Proxy calls
                    // readException before readInt; swapping them makes the Proxy misread the
                    // reply.
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_abort: {
                    data.enforceInterface(descriptor);
                    boolean result = this.abort();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isWorking: {
                    data.enforceInterface(descriptor);
                    boolean result = this.isWorking();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setDfuConfig: {
                    data.enforceInterface(descriptor);
                    DfuConfig config = null;
                    if (data.readInt() != 0) {
                        config = DfuConfig.CREATOR.createFromParcel(data);
                    }

                    boolean result = this.setDfuConfig(config);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDfuConfig: {
                    data.enforceInterface(descriptor);
                    DfuConfig result = this.getDfuConfig();
                    reply.writeNoException();
                    // Mirrors the presence flag used for arguments: 1 followed by the config, or 0
                    // alone when the service returns null, which the Proxy turns back into null.
                    if (result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a
                        // return value rather than an argument.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_getCurrentOtaState: {
                    data.enforceInterface(descriptor);
                    int result = this.getCurrentOtaState();
                    reply.writeNoException();
                    // The state is passed through as a raw int with no mapping on either side.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setNeedWaitUserCheckFlag: {
                    data.enforceInterface(descriptor);
                    // Any non-zero int counts as true, matching the 1 or 0 the Proxy writes.
                    boolean flag = data.readInt() != 0;
                    boolean result = this.setNeedWaitUserCheckFlag(flag);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_activeImage: {
                    data.enforceInterface(descriptor);
                    boolean flag = data.readInt() != 0;
                    boolean result = this.activeImage(flag);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    String id = data.readString();
                    // asInterface turns the received binder back into a callback: the object
                    // itself if it lives in this process, a Proxy otherwise, and null if the
                    // caller sent no binder.
                    IRealsilDfuCallback callback = IRealsilDfuCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(id, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(descriptor);
                    String id = data.readString();
                    IRealsilDfuCallback callback = IRealsilDfuCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(id, callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder.onTransact; this override declares no checked
            // exceptions, so a RemoteException from there is rethrown unchecked.
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RemoteException e) {
                throw rethrow(e);
            }
        }

        /**
         * Client entry point: a null binder gives null, an in-process Stub is returned as is, and
         * any other binder is wrapped in a new Proxy on every call.
         */
        public static IRealsilDfu asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface binder = obj.queryLocalInterface(DESCRIPTOR);
            if ((binder != null) && (binder instanceof IRealsilDfu)) {
                return ((IRealsilDfu) binder);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // Java infers T as RuntimeException at each call site, so no throws clause is needed
            // while the original checked exception object is what propagates; the RuntimeException
            // return type only lets callers write throw rethrow(e) to end the branch.
            throw (T) thrown;
        }

        /**
         * Client side of the contract: every method obtains a data and a reply Parcel, writes the
         * token and arguments, transacts, checks the status header, reads any result and recycles
         * both parcels in finally.
         */
        public static class Proxy implements IRealsilDfu {

            /**
             * The service binder, public and reassignable; every method sends through it.
             */
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the local constant without contacting the remote side.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean start(String id, DfuConfig dfuConfig) {

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // Writes 1 and the config, or 0 for null, to match the presence check in the
                    // start case of onTransact.
                    if(dfuConfig != null) {
                        _data.writeInt(1);
                        dfuConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 makes this a blocking two-way call that waits for the service to
                    // reply, unlike a one-way transaction.
                    mRemote.transact(TRANSACTION_start, _data, _reply, 0);
                    // Rethrows an exception the service side wrote in place of writeNoException;
                    // otherwise steps past the header to the result.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    // Recycling in finally returns both parcels to the pool on every path,
                    // including a rethrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean abort() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_abort, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean isWorking() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isWorking, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean setDfuConfig(DfuConfig config) {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if(config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_setDfuConfig, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public DfuConfig getDfuConfig() {
                Parcel _data = android.os.Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                DfuConfig _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getDfuConfig, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the presence flag written by the getDfuConfig case, so 0 yields
                    // null.
                    if (_reply.readInt() != 0) {
                        _result = DfuConfig.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int getCurrentOtaState() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                // The -1 start value is never returned: any failure before readInt throws, and
                // normal completion overwrites it.
                int _result = -1;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentOtaState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean setNeedWaitUserCheckFlag(boolean flag) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0; the Stub treats any non-zero value as true.
                    _data.writeInt(flag ? 1 : 0);
                    mRemote.transact(TRANSACTION_setNeedWaitUserCheckFlag, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean activeImage(boolean flag) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flag ? 1 : 0);
                    mRemote.transact(TRANSACTION_activeImage, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void registerCallback(String id, IRealsilDfuCallback callback) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null through asInterface.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(String id, IRealsilDfuCallback callback) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // Same encoding as registerCallback: the id string, then the callback's binder
                    // or null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    throw rethrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    /**
     * Both arguments are sent as given; a null dfuConfig goes out as flag 0 and arrives at the
     * service as null.
     */
    boolean start(String id, DfuConfig dfuConfig);

    boolean abort();

    boolean isWorking();

    boolean setDfuConfig(DfuConfig config);

    DfuConfig getDfuConfig();

    int getCurrentOtaState();

    boolean setNeedWaitUserCheckFlag(boolean flag);

    boolean activeImage(boolean flag);

    /**
     * The callback crosses as a binder, so a service in another process receives a Proxy whose
     * calls run back in this process.
     */
    void registerCallback(String id, IRealsilDfuCallback callback);

    void unregisterCallback(String id, IRealsilDfuCallback callback);


}
