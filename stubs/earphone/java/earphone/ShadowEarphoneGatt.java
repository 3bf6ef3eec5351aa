/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the shadow of BluetoothGatt that routes a GATT client's calls to the
 * SimulatedEarphone at the device's address. Registered once in robolectric.properties.
 */
package earphone;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Routes each call to the earphone's Link when setGattCallback found an earphone at the device's
 * address, and to Robolectric's shadow otherwise.
 */
@Implements(BluetoothGatt.class)
public class ShadowEarphoneGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt realGatt;
    SimulatedEarphone.Link link;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        SimulatedEarphone earphone = SimulatedEarphone.find(realGatt.getDevice().getAddress());
        if (earphone != null && link == null) {
            link = earphone.attach(realGatt, this, callback);
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        return link != null ? link.connect() : super.connect();
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (link != null) {
            link.disconnect();
        } else {
            super.disconnect();
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (link != null) {
            link.close();
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return link != null ? link.discoverServices() : super.discoverServices();
    }

    /** The framework's discovery, run on the earphone's radio thread. */
    void discoverOnRadio() {
        super.discoverServices();
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return link != null ? link.requestMtu(mtu) : super.requestMtu(mtu);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Ignores enable and checks only the properties, so delivery here hangs on the CCCD write
        // alone, while Android also needs this registration to pass notifications on.
        return link != null ? link.canNotify(c) : super.setCharacteristicNotification(c, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return link != null ? link.writeDescriptor(descriptor, descriptor.getValue())
                : super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (link == null) {
            return super.writeDescriptor(descriptor, value);
        }
        descriptor.setValue(value);
        return link.writeDescriptor(descriptor, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return link != null ? link.write(c, c.getValue()) : super.writeCharacteristic(c);
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
        // A refusal gives GATT_FAILURE, not the BluetoothStatusCodes error that Android's
        // int-returning write gives.
        if (link == null) {
            return super.writeCharacteristic(c, value, writeType);
        }
        c.setValue(value);
        return link.write(c, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        return link != null ? link.read(c) : super.readCharacteristic(c);
    }
}
