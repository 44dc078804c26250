package com.jalrotor.android.blo.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BLOService extends Service
{
    /**
     * These are the values returned by getState(). STATE_READY is set only after discovery finds
     * the strength service.
     */
    public static final int     STATE_DISCONNECTED = 0;
    public static final int     STATE_CONNECTING   = 1;
    public static final int     STATE_CONNECTED    = 2;
    public static final int     STATE_READY        = 3;

    // BLO SERVICE 9db11488-638d-11e5-9d70-feff819cdc9f  GATT_SERVICE_UUID;
    // BLO STRENGTH 9db1171c-638d-11e5-9d70-feff819cdc9f  GATT_STRENGTH_CHARACTERISTIC_UUID
    public static final ParcelUuid              UUID_BLO_SERVICE       = ParcelUuid.fromString("9DB11488-638D-11E5-9D70-FEFF819CDC9F");
    public static final ParcelUuid              UUID_BLO_STRENGTH      = ParcelUuid.fromString("9DB1171C-638D-11E5-9D70-FEFF819CDC9F");
    public static final ParcelUuid              UUID_BLO_BATTERY_SERVICE = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid              UUID_BLO_BATTERY       = ParcelUuid.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    public static final String                  ACTION_BLO_DISCONNECTED       = "com.jalrotor.android.blo.BLO_DISCONNECTED";
    public static final String                  ACTION_BLO_CONNECTING         = "com.jalrotor.android.blo.BLO_CONNECTING";
    public static final String                  ACTION_BLO_CONNECTED          = "com.jalrotor.android.blo.BLO_CONNECTED";
    public static final String                  ACTION_BLO_DATA_AVAILABLE     = "com.jalrotor.android.blo.BLO_DATA_AVAILABLE";
    public static final String                  ACTION_BLO_BATTERY_DATA_AVAILABLE = "com.jalrotor.android.blo.BLO_BATTERY_DATA_AVAILABLE";
    public static final String                  ACTION_BLO_READY              = "com.jalrotor.android.blo.BLO_READY";

    public static final String                  BLO_STRENGTH                  = "com.jalrotor.android.blo.BLO_STRENGTH";
    public static final String                  BLO_BATTERY                  = "com.jalrotor.android.blo.BLO_BATTERY";

    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes. If no strength read happens for that long,
     * disconnect() runs.
     */
    private static int                          INACTIVITY_DELAY            = 5 * 60 * 1000;

    private BluetoothManager                    mBluetoothManager;
    private BluetoothAdapter                    mBluetoothAdapter;
    private BluetoothDevice                     mBloDevice;
    private BluetoothGatt                       mBluetoothGatt;
    private BluetoothGattCharacteristic         mStrengthCharacteristic;
    private BluetoothGattCharacteristic         mBatteryCharacteristic;

    /**
     * Written by connect(), close() and the GATT callback. Only a disconnect callback or close()
     * moves it back to STATE_DISCONNECTED.
     */
    private int                                 mConnectionState = STATE_DISCONNECTED;
    /**
     * Holds the last battery value received. It stays 0 until the first battery read or
     * notification arrives.
     */
    private int                                 mBatteryState = 0;
    private Handler                             mScanHandler = new Handler();
    private Handler                             mInactivityHandler = new Handler();
    /**
     * Runs disconnect() when the inactivity delay expires. readBloStrength re-posts it, so regular
     * strength reads keep the link open.
     */
    private Runnable                            mInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    // Listens for discovered Bluetooth devices and connects to the first BLO device found.
    private final BroadcastReceiver mReceiver= new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName() can be null for a device whose name is not known, which is why
                // deviceName is null-checked before equals().
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                Timber.d("Found device " + deviceName + " : " + deviceHardwareAddress);

                // Only the first device with one of the two accepted names is taken. Once
                // mBloDevice is set, later found events are ignored.
                if(deviceName != null
                    && (deviceName.equals("BLO") || deviceName.equals("JalroTor"))
                    && mBloDevice == null) {

                    mBloDevice = device;
                    // Discovery is stopped before connecting, since an ongoing scan slows down
                    // connection setup.
                    mBluetoothAdapter.cancelDiscovery();
                    if(connect(mBloDevice.getAddress()))
                    {
                        broadcastUpdate(ACTION_BLO_CONNECTING);
                        Timber.d("connecting to device :" + mBloDevice.getName() + "/" + mBloDevice.getAddress());
                    } else {
                        Timber.d("can't connect to device :" + mBloDevice.getName() + "/" + mBloDevice.getAddress());
                        broadcastUpdate(ACTION_BLO_DISCONNECTED);
                        // Clearing these lets the next found device with a matching name be tried.
                        mBloDevice = null;
                        mStrengthCharacteristic = null;
                        mBatteryCharacteristic = null;
                    }
                }
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is ignored. Only newState decides what happens.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_BLO_CONNECTED);
                Timber.i("Connected to BLO Device.");

                // discoverServices() is called inside this log argument. Removing the log line
                // would also remove the discovery request, and onServicesDiscovered would never
                // run.
                Timber.i("Attempting to start service discovery:" +
                        gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                Timber.i("Disconnected from BLO Device.");
                broadcastUpdate(ACTION_BLO_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService strengthService = getGattService(UUID_BLO_SERVICE.getUuid());
                if(strengthService != null) {
                    mStrengthCharacteristic = strengthService.getCharacteristic(UUID_BLO_STRENGTH.getUuid());
                    if (mStrengthCharacteristic != null) {
                        Timber.d("Blo strength characteristic found " + UUID_BLO_STRENGTH);
                    } else {
                        Timber.d("Blo strength characteristic not found" + UUID_BLO_STRENGTH);
                    }
                }
                BluetoothGattService batteryService = getGattService(UUID_BLO_BATTERY_SERVICE.getUuid());
                if(batteryService != null) {
                    mBatteryCharacteristic = batteryService.getCharacteristic(UUID_BLO_BATTERY.getUuid());
                    if (mBatteryCharacteristic != null) {
                        Timber.d("Blo battery characteristic found " + UUID_BLO_BATTERY);
                    } else {
                        Timber.d("Blo battery characteristic not found" + UUID_BLO_BATTERY);
                    }
                }

                // Missing services are only logged, together with every service the device does
                // offer.
                if (strengthService == null || batteryService == null) {
                    Timber.e("Can't access blo service(s)");
                    for(BluetoothGattService s : getSupportedGattServices()){
                        Timber.e("supported services : " + s.getUuid());
                    }
                }

                // Readiness depends only on the strength service. A missing battery service just
                // leaves battery reads returning false.
                if(strengthService != null) {
                    mConnectionState = STATE_READY;
                    broadcastUpdate(ACTION_BLO_READY);
                    // The inactivity timer starts as soon as the device becomes usable.
                    mInactivityHandler.postDelayed(mInactivityRunnable, INACTIVITY_DELAY);
                }
            } else {
                Timber.w("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads send no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastDataUpdate(characteristic);
            }
        }

        // Notified values take the same broadcast path as read results.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            broadcastDataUpdate(characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Strength and battery values go out under separate actions. Any other characteristic is only
     * logged.
     */
    private void broadcastDataUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent;

        if (UUID_BLO_STRENGTH.getUuid().equals(characteristic.getUuid())) {
            intent = new Intent(ACTION_BLO_DATA_AVAILABLE);
            final byte[] data = characteristic.getValue();
            // An empty or null value still broadcasts ACTION_BLO_DATA_AVAILABLE, but without the
            // BLO_STRENGTH extra, so receivers need a default.
            if (data != null && data.length > 0) {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Reads the first two bytes as a signed little-endian short. For example, bytes
                // 0x34 0x12 give 0x1234 = 4660. Any further bytes are ignored.
                intent.putExtra(BLO_STRENGTH, bb.getShort());
            }
            sendBroadcast(intent);
        }else if (UUID_BLO_BATTERY.getUuid().equals(characteristic.getUuid())) {
            intent = new Intent(ACTION_BLO_BATTERY_DATA_AVAILABLE);
            // Byte 0 is read as unsigned, giving 0 to 255. For example, 0xFF gives 255, not -1.
            final int data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mBatteryState = data;
            intent.putExtra(BLO_BATTERY, data);
            sendBroadcast(intent);
        } else {
            Timber.d("unknown characteric " + characteristic.getUuid() + " -> don't broadcast");
        }
    }

    /**
     * Lets a client bound in the same process call the service methods directly.
     */
    public class LocalBinder extends Binder {
        public BLOService getService() {
            return BLOService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    public void onCreate() {
        super.onCreate();
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
    }

    /**
     * Pairs with the registration in onCreate().
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        boolean ret = true;
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothAdapter == null) {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Timber.e("Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Timber.e("Unable to obtain a BluetoothAdapter.");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String address) {
        // Returns true once an attempt has started. The actual outcome arrives later in
        // onConnectionStateChange.
        boolean ret = true;
        if (mBluetoothAdapter == null || address == null) {
            Timber.w("BluetoothAdapter not initialized or unspecified address.");
            ret = false;
        } else {
            // Previously connected device.  Try to reconnect, otherwise create a new connection.
            if (mBloDevice != null && mBloDevice.getAddress().equals(address)
                    && mBluetoothGatt != null) {
                Timber.d("Trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    mConnectionState = STATE_CONNECTING;
                    return ret;
                }
                // If reconnecting fails, the old GATT is released before a new one is created.
                close();
            }
            mBloDevice = mBluetoothAdapter.getRemoteDevice(address);
            if (mBloDevice == null) {
                Timber.w("Device not found.  Unable to connect.");
                ret = false;
            } else {
                Timber.d("Connecting to device " + mBloDevice.getAddress());
                // autoConnect is false, so this makes one direct attempt rather than waiting for
                // the device to appear.
                mBluetoothGatt = mBloDevice.connectGatt(this, false, mGattCallback);
                Timber.d("Trying to create a new connection.");
                mConnectionState = STATE_CONNECTING;
            }
        }
        return ret;
    }

    /**
     * Disconnects an existing connection or cancels a pending connection and releases
     * the GATT client.
     */
    public void disconnect() {
        // When there is no GATT, only a warning is logged and any pending inactivity timer stays
        // posted.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
        } else {
            // The timer is removed first so it cannot call disconnect() again after close().
            mInactivityHandler.removeCallbacks(mInactivityRunnable);
            close();
        }
    }


    /**
     * Clearing the previous device and characteristics lets the receiver accept a new match. The
     * connection itself starts in mReceiver.
     */
    public void scanAndConnect(){
        if(initialize()) {
            mBloDevice = null;
            mStrengthCharacteristic = null;
            mBatteryCharacteristic = null;
            scanDevice();
        }else {
            Timber.w("Can't initialize bluetooth");
        }
    }

    private void scanDevice(){
        // Results arrive later as ACTION_FOUND broadcasts handled by mReceiver.
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic} for blo strength.
     *
     * @return Return true if the read operation was initiated successfully. The read result
     *         is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     */
    public boolean readBloStrength() {
        boolean ret = false;
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
        } else {
            if (mStrengthCharacteristic == null){
                Timber.w("Blo strength characteristic not found");
            } else {
                Timber.d("Read blo strength characteristic");
                // Each strength read pushes the inactivity deadline back by a full
                // INACTIVITY_DELAY.
                mInactivityHandler.removeCallbacks(mInactivityRunnable);
                mInactivityHandler.postDelayed(mInactivityRunnable, INACTIVITY_DELAY);

                // If the read cannot be started, it is retried up to 5 more times 100 ms apart.
                // This can block the calling thread for about 500 ms.
                int retry = 0;
                ret = mBluetoothGatt.readCharacteristic(mStrengthCharacteristic);
                while(!ret && retry < 5){
                    try {
                        Thread.sleep(100);
                        ret = mBluetoothGatt.readCharacteristic(mStrengthCharacteristic);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // An interrupted sleep still counts as a retry, because the increment is
                        // in finally.
                        retry++;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic} for blo battery.
     *
     * @return Return true if the read operation was initiated successfully. The read result
     *         is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     */
    public boolean readBloBattery() {
        boolean ret = false;
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
        } else {
            if (mBatteryCharacteristic == null){
                Timber.w("Blo battery characteristic not found");
            } else {
                Timber.d("Read blo battery characteristic");
                ret = mBluetoothGatt.readCharacteristic(mBatteryCharacteristic);

                // Battery retries run back to back with no pause. Unlike strength reads, they do
                // not reset the inactivity timer.
                int retry = 0;
                while(!ret && retry < 5){
                   ret = mBluetoothGatt.readCharacteristic(mBatteryCharacteristic);
                   retry++;
                }
            }
        }
        return ret;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // The GATT is disconnected before it is closed. Setting it to null makes connect() open a
        // new GATT and makes the read methods return false.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // A closed GATT reports no disconnection, so the state and its broadcast are set here.
            if (mConnectionState != STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_BLO_DISCONNECTED);
            }
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     * @param descriptor Descriptor to write, if not null.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled, BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        // This only enables local delivery of notifications. The device starts sending them only
        // once the descriptor write reaches it.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if(descriptor != null) {
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no GATT.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    public BluetoothGattService getGattService(UUID serviceUUID){
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getService(serviceUUID);
    }

    public int getState() {
        return mConnectionState;
    }

    public int getBatteryState(){
        return mBatteryState;
    }


    /**
     * Turns the adapter off and then on, calling enable() right after disable() returns true. A
     * true result means both requests were accepted, not that the adapter is on again.
     */
    public boolean restartBluetooth(){
        boolean ret = false;
        Timber.d("Trying to restart bluetooth");

        if(!initialize()) {
            Timber.w("BluetoothAdapter not initialized");
        } else {
            if(mBluetoothAdapter.isEnabled()){
                if(mBluetoothAdapter.disable()){
                    Timber.d("bluetooth disabled");
                    if(mBluetoothAdapter.enable()){
                        Timber.d("bluetooth enabled");
                        ret = true;
                    } else {
                        Timber.d("can't enable bluetooth back");
                    }
                } else {
                    Timber.d("can't disable bluetooth");
                }

            } else {
                Timber.d("bluetooth already disabled");
                if(mBluetoothAdapter.enable()){
                    Timber.d("bluetooth enabled");
                    ret = true;
                } else {
                    Timber.d("can't enable bluetooth");
                }
            }

        }
        return ret;
    }
}
