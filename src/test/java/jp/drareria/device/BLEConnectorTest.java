/*
 * Exercises BLEConnector against Robolectric's GATT shadows, with PeerGatt playing the remote side
 * and a connection interceptor deciding whether the peer answers. setUp builds a fresh connector
 * whose event and notification listeners append to one list. Each test can then assert the exact
 * order of connect, notification, error and disconnect reports. The tests cover a full exchange,
 * calls that open and close their own connection, a peer that never answers, refused notification
 * setups and a disconnect during discovery.
 */
package jp.drareria.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config line puts PeerGatt in place of the stock gatt shadow, so every BluetoothGatt in these
 * tests goes through its overrides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLEConnectorTest.PeerGatt.class)
public class BLEConnectorTest {

    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /** The GATT peer: a read is answered with the peer's value. */
    @Implements(BluetoothGatt.class)
    public static class PeerGatt extends ShadowBluetoothGatt {
        /**
         * Static, so a test can set the peer's answer without reaching the shadow instance.
         * readCharacteristic copies it into the characteristic before the stock shadow handles the
         * read.
         */
        static byte[] value = {};
        /**
         * When true, every descriptor write fails at the peer. Tests must set it back to false
         * after use, since static state outlives the call.
         */
        static boolean refuseDescriptors;

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            characteristic.setValue(value);
            return super.readCharacteristic(characteristic);
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // A refusal short-circuits, so the stock shadow never records the write.
            return !refuseDescriptors && super.writeDescriptor(descriptor);
        }
    }

    /** One service with a characteristic that can be read, written, notified and indicated. */
    static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The standard Client Characteristic Configuration descriptor, 0x2902, which enabling
        // notification or indication writes to.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * Listener calls in arrival order; errors go in as their message text.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothDevice device;
    private BLEConnector connector;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:C1");
        connector = new BLEConnector(RuntimeEnvironment.getApplication());
        connector.setEventListener(new BLEConnector.EventListener() {
            public void onConnect() {
                events.add("connect");
            }

            public void onDisconnect() {
                events.add("disconnect");
            }

            public void onError(String errorMessage) {
                events.add(errorMessage);
            }
        });
        // Records the characteristic UUID and the first byte of the data, so a notified payload
        // must hold at least one byte.
        connector.setNotificationListener((uuid, data) -> events.add("notified " + uuid + " " + data[0]));
    }

    /** The peer accepts every connection at once, offering its service. */
    private void peerAccepts() {
        // The interceptor runs for each gatt the device opens and adds the service before the
        // connector can discover it. Calling connect() inside it brings the peer up at once; the
        // silent-peer test leaves this out.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = service();
            shadowOf(gatt).addDiscoverableService(service);
            // Lets notification be set up for this characteristic; the refusal test leaves this
            // out so that the notification setup fails.
            shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(CHARACTERISTIC));
            gatt.connect();
        });
    }

    @Test
    public void aConnectionReadsWritesAndNotifies() {
        peerAccepts();
        BLEDevice bleDevice = new BLEDevice(device, -60, null);
        // A true result means the connection came up, after which the device holds the gatt that
        // the later checks read from.
        assertTrue(connector.connectDevice(bleDevice));
        BluetoothGatt gatt = bleDevice.getBTGatt();
        // Discovery runs before any read or write so that the connector can find SERVICE on the
        // gatt.
        assertTrue(connector.discoverServices(bleDevice));

        // Set before the read, since PeerGatt copies this value into the characteristic when the
        // connector reads it.
        PeerGatt.value = new byte[]{1, 2, 3};
        assertArrayEquals(new byte[]{1, 2, 3}, connector.readData(bleDevice, SERVICE, CHARACTERISTIC));
        connector.writeData(bleDevice, SERVICE, CHARACTERISTIC, new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, shadowOf(gatt).getLatestWrittenBytes());
        connector.enableNotification(bleDevice, SERVICE, CHARACTERISTIC);
        // The descriptor write for notifications is now the latest write, after the two data
        // bytes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        characteristic.setValue(new byte[]{9});
        // The change goes straight to the connector's gatt callback, as a notification would
        // arrive, and the listener records byte 9.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        connector.disconnectDevice(bleDevice);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, bleDevice.getBTConnectionState());
        assertTrue(shadowOf(gatt).isClosed());
        // No error reports appear: the whole exchange produces only the connection, the one
        // notification and the disconnect.
        assertEquals(List.of("connect", "notified " + CHARACTERISTIC + " 9", "disconnect"), events);
    }

    @Test
    public void aConnectionThatACallOpenedIsClosedAfterIt() {
        peerAccepts();
        BLEDevice bleDevice = new BLEDevice(device, -60, null);
        // No connectDevice call comes first, so the connector is expected to open a connection
        // itself, write the indication value and close it again.
        connector.enableIndication(bleDevice, SERVICE, CHARACTERISTIC);
        // The gatt is taken from the shadow device's list of opened gatts, where it is the first
        // and only one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, bleDevice.getBTConnectionState());
        assertEquals(List.of("connect", "disconnect"), events);
    }

    @Test
    public void aSilentPeerTimesOutAndPeerErrorsAreReported() {
        BLEDevice bleDevice = new BLEDevice(device, -60, null);
        long start = System.currentTimeMillis();
        // With no interceptor the peer never answers, and connectDevice is expected to give up
        // after at least 3000 ms and return false.
        assertFalse(connector.connectDevice(bleDevice));
        assertTrue(System.currentTimeMillis() - start >= 3000);

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The timed-out gatt is expected to be closed.
        assertTrue(shadowOf(gatt).isClosed());
        // A failure status fed to the closed gatt's callback still reaches onError with the status
        // appended. It is the only event, so the timeout itself reports neither a connect, a
        // disconnect nor an error.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(List.of("onServicesDiscovered error: " + BluetoothGatt.GATT_FAILURE), events);
    }

    @Test
    public void aRefusedNotificationOrIndicationClosesTheConnectionItOpened() {
        // This peer offers the service but never allows notification for the characteristic, so
        // enabling notification is expected to fail after connecting.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service());
            gatt.connect();
        });
        BLEDevice bleDevice = new BLEDevice(device, -60, null);
        connector.enableNotification(bleDevice, SERVICE, CHARACTERISTIC);
        // That gatt is closed all the same, and the events show a connect and a disconnect with no
        // error.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        // The second round allows notification, but refuseDescriptors makes the descriptor write
        // fail instead. The flag is cleared right after the call.
        peerAccepts();
        PeerGatt.refuseDescriptors = true;
        connector.enableIndication(bleDevice, SERVICE, CHARACTERISTIC);
        PeerGatt.refuseDescriptors = false;
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
        assertEquals(List.of("connect", "disconnect", "connect", "disconnect"), events);
    }

    @Test
    public void aDisconnectDuringDiscoveryEndsItWithoutServices() {
        // The peer connects but offers no services.
        shadowOf(device).setGattConnectionInterceptor(BluetoothGatt::connect);
        BLEDevice bleDevice = new BLEDevice(device, -60, null);
        assertTrue(connector.connectDevice(bleDevice));
        BluetoothGatt gatt = bleDevice.getBTGatt();
        // discoverServices blocks the test thread, so another thread reports the disconnect. The
        // 300 ms wait lets discovery start before the disconnect arrives.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED);
        }).start();
        // Expected false: the disconnect ends the wait without services.
        assertFalse(connector.discoverServices(bleDevice));
    }
}
