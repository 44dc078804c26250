/*
 * Drives the Bluetooth panel on MainActivity through Robolectric's Bluetooth shadows: a scan, a
 * found device, a GATT connection with chosen services, and battery reads from one shared
 * characteristic. setUp keeps the BLOService instance Host.provide returns, signs in with a
 * profile, turns debug mode on and first launch off, enables the adapter and grants coarse
 * location. A scan therefore starts without prompts unless a test changes that setup. Helpers
 * click, find devices and connect, each ending with Host.idle, and the tests compare the panel's
 * state text, view visibility and the service state.
 */
package com.jalrotor.android.blo.screens.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class BluetoothFragmentTest {

    /**
     * Service instance returned by Host.provide, queried for its state and used to trigger reads.
     */
    private BLOService mService;
    private BluetoothAdapter mAdapter;
    /**
     * Battery characteristic shared by every connection; the value set on it is what the next
     * battery read returns.
     */
    private BluetoothGattCharacteristic mBattery;
    /**
     * Kept so a test can pause and resume the activity after setup.
     */
    private ActivityController<MainActivity> mScreen;
    private MainActivity mActivity;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        mService = Host.provide();
        Host.signIn();
        Profile profile = new Profile();
        profile.setNickname("Julie");
        FirebaseUtils.getUserProfileReference().setValue(profile);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_LAUNCH, false).putBoolean(MainActivity.DEBUG_MODE, true).commit();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        // With the adapter on and coarse location granted, a scan click starts discovery directly;
        // the permissions test undoes both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mBattery = new BluetoothGattCharacteristic(BLOService.UUID_BLO_BATTERY.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        mScreen = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mScreen.get();
        Host.idle();
        // The panel is the fragment in the bluetooth_fragment container, and every view lookup
        // goes through its root view.
        mRoot = mActivity.getSupportFragmentManager().findFragmentById(R.id.bluetooth_fragment).getView();
    }

    private String state() {
        return ((TextView) mRoot.findViewById(R.id.bluetooth_connection_state)).getText().toString();
    }

    private boolean visible(int id) {
        return mRoot.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        mRoot.findViewById(id).performClick();
        Host.idle();
    }

    private BluetoothDevice found(String name) {
        // The name BLO maps to one address and any other name to a second, so each name gives the
        // shadow adapter a distinct device.
        BluetoothDevice device = mAdapter.getRemoteDevice(name.equals("BLO") ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
        shadowOf(device).setName(name);
        // Broadcasting ACTION_FOUND imitates a discovery result; the panel reacts to the device's
        // name.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        return device;
    }

    private BluetoothGatt connects(BluetoothDevice device, boolean withBloService) {
        // Takes the first GATT opened on the device, which the app must have opened when it
        // accepted the device; get(0) fails if none was opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // withBloService adds the strength service. Without it only the battery service is
        // discoverable, and the service stops at STATE_CONNECTED instead of STATE_READY.
        if (withBloService) {
            BluetoothGattService strength = new BluetoothGattService(BLOService.UUID_BLO_SERVICE.getUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            strength.addCharacteristic(new BluetoothGattCharacteristic(BLOService.UUID_BLO_STRENGTH.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
            shadowOf(gatt).addDiscoverableService(strength);
        }
        BluetoothGattService battery = new BluetoothGattService(BLOService.UUID_BLO_BATTERY_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(mBattery);
        shadowOf(gatt).addDiscoverableService(battery);
        // notifyConnection reports the link as connected to the app's GATT callback.
        shadowOf(gatt).notifyConnection(device.getAddress());
        Host.idle();
        return gatt;
    }

    private int batteryIcon() {
        // Identifies the battery view's background by the resource id it was created from.
        return shadowOf(mRoot.findViewById(R.id.bluetooth_battery).getBackground()).getCreatedFromResId();
    }

    // Scan finds the BLO, connects, shows it ready with its battery, disconnects; send log reports to Firebase Crash.
    @Test
    public void scanConnectsToBloShowsBatteryAndDisconnects() {
        assertEquals("BLO non connecté", state());
        assertTrue(visible(R.id.bluetooth_scan));

        click(R.id.bluetooth_scan);
        assertTrue(mAdapter.isDiscovering());
        assertEquals("Recherche du BLO…", state());

        // The value is set before the device is found, so the first battery read after connecting
        // returns 75, which falls in 70-89 and shows ic_battery_80.
        mBattery.setValue(new byte[] {75});
        BluetoothDevice device = found("BLO");
        assertFalse(mAdapter.isDiscovering());
        assertEquals("Connexion au BLO…", state());

        BluetoothGatt gatt = connects(device, true);
        assertEquals(BLOService.STATE_READY, mService.getState());
        assertEquals("BLO connecté", state());
        assertTrue(visible(R.id.bluetooth_battery));
        assertEquals("75%", ((TextView) mRoot.findViewById(R.id.bluetooth_battery_percent)).getText().toString());
        assertEquals(R.drawable.ic_battery_80, batteryIcon());

        click(R.id.bluetooth_disconnect);
        // Disconnect must close the GATT, not only drop the connection.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BLOService.STATE_DISCONNECTED, mService.getState());
        assertEquals("BLO non connecté", state());
        assertTrue(visible(R.id.bluetooth_scan));
        assertFalse(visible(R.id.bluetooth_battery));

        assertTrue(visible(R.id.send_log));
        click(R.id.send_log);
        // Send log reports a throwable with the message "send log", seen here in Robolectric's log
        // under the FirebaseCrash tag; the last entry is checked.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("FirebaseCrash");
        assertEquals("send log", reports.get(reports.size() - 1).throwable.getMessage());
        assertEquals("Log envoyé", ShadowToast.getTextOfLatestToast());
    }

    // Rule: the battery icon by level, lower bounds inclusive: <20 alert, 20, 30, 40-59 -> 50, 60, 70-89 -> 80, 90+.
    @Test
    public void batteryIconFollowsLevel() {
        click(R.id.bluetooth_scan);
        connects(found("BLO"), true);
        // No value was set on the battery characteristic in this test, so the first read after
        // connecting shows the alert icon.
        assertEquals(R.drawable.ic_battery_alert, batteryIcon());

        // Each boundary is tested from both sides: 19 and 20, 29 and 30, and so on. 255 is stored
        // as the byte -1, and the expected text 255% requires the level to be read as unsigned.
        int[] levels = {19, 20, 29, 30, 39, 40, 59, 60, 69, 70, 89, 90, 255};
        int[] icons = {R.drawable.ic_battery_alert, R.drawable.ic_battery_20, R.drawable.ic_battery_20,
                R.drawable.ic_battery_30, R.drawable.ic_battery_30, R.drawable.ic_battery_50, R.drawable.ic_battery_50,
                R.drawable.ic_battery_60, R.drawable.ic_battery_60, R.drawable.ic_battery_80, R.drawable.ic_battery_80,
                R.drawable.ic_battery_90, R.drawable.ic_battery_90};
        for (int i = 0; i < levels.length; i++) {
            mBattery.setValue(new byte[] {(byte) levels[i]});
            // readBloBattery returns true when it issues a read; the new value shows only after
            // idle.
            assertTrue(mService.readBloBattery());
            Host.idle();
            assertEquals(levels[i] + "%", ((TextView) mRoot.findViewById(R.id.bluetooth_battery_percent)).getText().toString());
            assertEquals("level " + levels[i], icons[i], batteryIcon());
        }
    }

    // Rule: the connection texts: other names ignored, cancel while scanning, "JalroTor" accepted, connected without BLO service, device lost, service lost.
    @Test
    public void connectionStatesText() {
        click(R.id.bluetooth_scan);
        // A device named neither BLO nor JalroTor is ignored, and the scan keeps running.
        found("Casque");
        assertEquals("Recherche du BLO…", state());
        assertTrue(mAdapter.isDiscovering());
        // While scanning, the disconnect button cancels discovery.
        click(R.id.bluetooth_disconnect);
        assertFalse(mAdapter.isDiscovering());
        assertEquals("BLO non connecté", state());

        click(R.id.bluetooth_scan);
        BluetoothDevice device = found("JalroTor");
        assertEquals("Connexion au BLO…", state());
        assertTrue(visible(R.id.bluetooth_disconnect));
        assertFalse(visible(R.id.bluetooth_scan));
        // Connecting without the strength service leaves the service at STATE_CONNECTED. The panel
        // still says connected but hides the battery.
        BluetoothGatt gatt = connects(device, false);
        assertEquals(BLOService.STATE_CONNECTED, mService.getState());
        assertEquals("BLO connecté", state());
        assertFalse(visible(R.id.bluetooth_battery));

        shadowOf(gatt).notifyDisconnection(device.getAddress());
        Host.idle();
        assertEquals("BLO non connecté", state());
        assertTrue(visible(R.id.bluetooth_scan));

        // The first bound connection is taken as the panel's link to BLOService. Calling
        // onServiceDisconnected directly imitates the service going away, after which scanning is
        // no longer offered.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(mActivity, BLOService.class));
        assertEquals("Service Bluetooth déconnecté", state());
        assertFalse(visible(R.id.bluetooth_scan));
    }

    // Rule: disconnecting before the device answers leaves the service disconnected; a resume does not add a second battery refresh
    @Test
    public void disconnectWhileConnectingAndResumeKeepOneState() {
        click(R.id.bluetooth_scan);
        // Disconnect is pressed after the device is found but before any connection is reported.
        found("BLO");
        click(R.id.bluetooth_disconnect);
        assertEquals(BLOService.STATE_DISCONNECTED, mService.getState());

        mBattery.setValue(new byte[] {75});
        click(R.id.bluetooth_scan);
        connects(found("JalroTor"), true);
        // Timeline from the connection at time zero: 60 s pass, the activity pauses and resumes, 1
        // s more passes, then the battery value changes to 40.
        idleFor(60 * 1000);
        mScreen.pause().resume();
        Host.idle();
        idleFor(1000);
        assertTrue(mService.readBloStrength());
        mBattery.setValue(new byte[] {40});
        // At about 301 s the text must still read 75%, and by 361 s it must read 40%. The next
        // battery refresh must fall between those two checks, with no earlier refresh added by the
        // resume.
        idleFor(4 * 60 * 1000);
        assertEquals("75%", ((TextView) mRoot.findViewById(R.id.bluetooth_battery_percent)).getText().toString());
        idleFor(60 * 1000);
        assertEquals("40%", ((TextView) mRoot.findViewById(R.id.bluetooth_battery_percent)).getText().toString());
    }

    /**
     * Advances the main looper's clock by the given time, running whatever falls due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Branches of scan: Bluetooth off asks to enable it; then missing permissions are requested and the grant starts the scan.
    @Test
    public void scanAsksToEnableBluetoothThenForPermissions() {
        // With Bluetooth off and location denied, the first click only asks to enable Bluetooth.
        shadowOf(mAdapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.bluetooth_scan);
        ShadowActivity activity = shadowOf(mActivity);
        Intent enable = activity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertFalse(mAdapter.isDiscovering());

        shadowOf(mAdapter).setEnabled(true);
        // Returning RESULT_OK for the enable request leads to a request for three permissions.
        activity.receiveResult(enable, Activity.RESULT_OK, null);
        Host.idle();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN}, request.requestedPermissions);
        assertFalse(mAdapter.isDiscovering());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED for each of the three permissions, and this grant
        // result starts the scan.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0, 0});
        Host.idle();
        assertTrue(mAdapter.isDiscovering());
        assertEquals("Recherche du BLO…", state());
    }
}
