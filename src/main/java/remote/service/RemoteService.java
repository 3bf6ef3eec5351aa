/*
 * Defines a Binder interface with one call, checkDevice, which sends a BluetoothDevice to a
 * service and gets an int back. Stub.asInterface returns the object itself when the binder lives
 * in the caller's process, and otherwise wraps the binder in a Proxy. The Proxy writes the call
 * into a Parcel, and Stub.onTransact reads it on the service side. Both sides must agree on three
 * things: the descriptor token, the transaction code, and the layout. The layout is a presence
 * int, then the device only when that int is nonzero; the reply holds an exception header, then
 * the int result.
 */
package remote.service;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the system's HID remote service, which KwGattManager binds below SDK 28 to
 * ask whether a bonded device may be connected (checkDevice gives 2 for an allowed device).
 */
public interface RemoteService extends IInterface {

    int checkDevice(BluetoothDevice device) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        /**
         * Proxy writes this as the interface token and onTransact checks it through
         * enforceInterface, so the two sides must use the same string or the transaction fails.
         */
        public static final String DESCRIPTOR = "remote.service.RemoteService";
        public static final int TRANSACTION_checkDevice = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller shares the process.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_checkDevice: {
                    // Rejects a parcel with a different token before anything is read from it.
                    data.enforceInterface(DESCRIPTOR);
                    BluetoothDevice device = null;
                    // This is the flag Proxy writes: nonzero means a device follows, and zero
                    // means the call carries null, so checkDevice may receive null.
                    if (data.readInt() != 0) {
                        device = BluetoothDevice.CREATOR.createFromParcel(data);
                    }
                    int result = checkDevice(device);
                    // The reply must start with the no-exception header, because Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Answers the framework's query for this binder's descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements RemoteService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int checkDevice(BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, which waits for the service's reply.
                    mRemote.transact(TRANSACTION_checkDevice, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply, so a failure is
                    // never read as a result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
