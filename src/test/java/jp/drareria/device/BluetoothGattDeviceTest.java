/*
 * Walks BluetoothGattDevice through one connection by address on Robolectric's gatt shadow,
 * recording the listener's calls in order. The steps are connecting, discovery, a read, a
 * notification, a characteristic write, a descriptor write and a disconnect. The test then checks
 * how a new connect call reuses or replaces the gatt the object holds, depending on whether that
 * gatt was closed and on the address.
 */
package jp.drareria.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGattDeviceTest {

    private static final String ADDRESS = "00:00:00:00:00:D1";

    @Test
    public void aDeviceIsConnectedByAddressAndExchangesData() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        List<String> events = new ArrayList<>();
        BluetoothGattDevice gattDevice = new BluetoothGattDevice();
        gattDevice.setListener(new BluetoothGattDevice.BluetoothGattDeviceListener() {
            public void onConnected() {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onServiceDiscovered() {
                events.add("discovered");
            }

            public void onReceiveData(BluetoothGattCharacteristic characteristic) {
                events.add("received " + characteristic.getValue()[0]);
            }
        });
        // initialize must succeed before connect, which goes by address and reports CONNECTING
        // until the peer answers.
        assertTrue(gattDevice.initialize(RuntimeEnvironment.getApplication()));
        assertTrue(gattDevice.connect(ADDRESS));
        assertEquals(BluetoothGattDevice.ConnectionStatus.STATE_CONNECTING, gattDevice.getConnectionStatus());
        // The gatt the device opened is taken from the shadow, which keeps every gatt opened for
        // that address.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = BLEConnectorTest.service();
        shadowOf(gatt).addDiscoverableService(service);
        // notifyConnection reports the peer as connected through the gatt callback. The status
        // turns CONNECTED, and the service list shows that discovery followed on its own, before
        // any other call.
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertEquals(BluetoothGattDevice.ConnectionStatus.STATE_CONNECTED, gattDevice.getConnectionStatus());
        assertEquals(List.of(service), gattDevice.getSupportedGattServices());

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BLEConnectorTest.CHARACTERISTIC);
        characteristic.setValue(new byte[]{7});
        // The read is reported to onReceiveData with the value set just before it, 7.
        gattDevice.readCharacteristic(characteristic);
        characteristic.setValue(new byte[]{8});
        // A change delivered through the callback reaches the same listener method, giving
        // received 8.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // The written bytes are the characteristic's current value, 8.
        gattDevice.writeCharacteristic(characteristic);
        assertArrayEquals(new byte[]{8}, shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gattDevice.writeDescriptor(descriptor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        gattDevice.disconnect();
        assertEquals(BluetoothGattDevice.ConnectionStatus.STATE_DISCONNECTED, gattDevice.getConnectionStatus());
        // One event per step, in the order the steps ran.
        assertEquals(List.of("connected", "discovered", "received 7", "received 8", "disconnected"), events);

        // The same address reuses its gatt until it is closed.
        assertTrue(gattDevice.connect(ADDRESS));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        gattDevice.close();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(gattDevice.connect(ADDRESS));
        // After close a new gatt is opened, the second in the shadow's list.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());

        // Another address closes the gatt that is still open.
        assertTrue(gattDevice.connect("00:00:00:00:00:D2"));
        // get(1) is the gatt from the reconnect above, which was still open. The new address opens
        // its gatt on another device, so this list gains nothing.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
    }
}
