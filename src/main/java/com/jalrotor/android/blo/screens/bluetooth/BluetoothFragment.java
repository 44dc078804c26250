/*
 * Shows the connection state of a Blo Bluetooth device, lets the user scan for it or disconnect
 * from it, and shows its battery level. onCreate binds to BLOService through the application
 * context, and the ServiceConnection stores the service and refreshes the display. While the
 * fragment is resumed, a broadcast receiver turns the service's actions into display changes.
 * Battery polling runs as a loop: each battery broadcast updates the icon and posts a read five
 * minutes later. Disconnection, loss of the service and onDestroy cancel that pending read. The
 * scan button first makes sure Bluetooth is enabled, then that location permission is granted, and
 * only then starts scanning.
 */
package com.jalrotor.android.blo.screens.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.jalrotor.android.blo.screens.MainActivity;

import timber.log.Timber;

public class BluetoothFragment extends Fragment {

    public interface Callback {
    }

    private ImageButton mScanButton;

    private ImageButton mSendLogButton;

    private ImageButton mDisconnectButton;

    private TextView mConnectionState;

    private ImageButton mBatteryButton;

    private TextView mBatteryState;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; updateState,
     * scanForBlo and the disconnect button check it for null before use.
     */
    private BLOService mBloService;

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, so the battery runnable runs on that thread.
     */
    private Handler mBatteryHandler = new Handler();
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes between battery reads.
     */
    private static int BATTERY_REFRESH_DELAY = 5 * 60 * 1000;
    /**
     * The receiver reposts this runnable on every battery broadcast, so reads repeat every five
     * minutes while those broadcasts keep arriving.
     */
    private Runnable mBatteryRunnable = new Runnable() {
        @Override
        public void run() {
            mBloService.readBloBattery();
        }
    };


    /**
     * The two request codes tell onActivityResult and onRequestPermissionsResult which request
     * produced the result.
     */
    private static final int REQUEST_ENABLE_BT = 10;
    private static final int REQUEST_LOCATION = 100;


    public BluetoothFragment() {
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Timber.d("onServiceConnected");
            // The cast works only for the LocalBinder that BLOService returns for an in-process
            // binding.
            mBloService = ((BLOService.LocalBinder) service).getService();
            // An initialization failure is only logged; the display is still refreshed from
            // whatever state the service reports.
            if (!mBloService.initialize()) {
                Timber.e("Unable to initialize BLE Service");
            }
            // Broadcasts sent before the binding completed were not seen, so the display is
            // rebuilt from the service's current state.
            updateState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.d("onServiceDisconnected");
            // The pending battery read is cancelled before the field is cleared, because the
            // runnable calls the service through it.
            mBatteryHandler.removeCallbacks(mBatteryRunnable);
            mBloService = null;
            updateState();
        }
    };

    /**
     * Maps the service state to one display; any state other than connecting, connected or ready
     * shows disconnected.
     */
    private void updateState() {
        if (mBloService == null) {
            displayServiceDisconnected();
        } else {
            int state = mBloService.getState();
            if (state == BLOService.STATE_CONNECTED) {
                displayConnected();
            } else if (state == BLOService.STATE_READY) {
                displayReady();
                // Reaching READY also asks for a fresh battery level; the broadcast that answers
                // it starts the five-minute polling loop.
                mBloService.readBloBattery();
            } else if (state == BLOService.STATE_CONNECTING) {
                displayConnecting();
            } else {
                displayDisconnected();
            }
        }
    }

    /**
     * Every control is hidden here, the scan button included, because scanning needs a bound
     * service.
     */
    private void displayServiceDisconnected() {
        updateConnectionState(R.string.bluetooth_service_disconnected);
        mScanButton.setVisibility(View.GONE);

        mDisconnectButton.setVisibility(View.GONE);
        mBatteryButton.setVisibility(View.GONE);
        mBatteryState.setVisibility(View.GONE);
    }

    /**
     * Connecting, scanning and connected differ only in their text; each keeps the disconnect
     * button visible so the user can abort.
     */
    private void displayConnecting() {
        updateConnectionState(R.string.bluetooth_device_connecting);

        mScanButton.setVisibility(View.GONE);
        mDisconnectButton.setVisibility(View.VISIBLE);
        mBatteryButton.setVisibility(View.GONE);
        mBatteryState.setVisibility(View.GONE);
    }

    private void displayScanning() {
        updateConnectionState(R.string.bluetooth_device_scan);

        mScanButton.setVisibility(View.GONE);

        mDisconnectButton.setVisibility(View.VISIBLE);
        mBatteryButton.setVisibility(View.GONE);
        mBatteryState.setVisibility(View.GONE);
    }

    private void displayConnected() {
        updateConnectionState(R.string.bluetooth_device_connected);

        mScanButton.setVisibility(View.GONE);

        mDisconnectButton.setVisibility(View.VISIBLE);
        mBatteryButton.setVisibility(View.GONE);
        mBatteryState.setVisibility(View.GONE);
    }

    /**
     * Shows the battery level the service already holds until the fresh read arrives; mBloService
     * must be non-null here.
     */
    private void displayReady() {
        updateConnectionState(R.string.bluetooth_device_connected);
        int batteryState = mBloService.getBatteryState();
        updateBatteryState(batteryState);

        mScanButton.setVisibility(View.GONE);

        mDisconnectButton.setVisibility(View.VISIBLE);
        mBatteryButton.setVisibility(View.VISIBLE);
        mBatteryState.setVisibility(View.VISIBLE);
    }

    private void displayDisconnected() {
        updateConnectionState(R.string.bluetooth_device_not_connected);
        mScanButton.setVisibility(View.VISIBLE);
        mDisconnectButton.setVisibility(View.GONE);
        mBatteryButton.setVisibility(View.GONE);
        mBatteryState.setVisibility(View.GONE);
    }

    /**
     * The text change is sent to the UI thread, because broadcasts and service callbacks may
     * arrive off it; this needs an attached activity.
     */
    private void updateConnectionState(@StringRes final int resourceId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText(resourceId);
            }
        });
    }

    /**
     * Picks the first threshold that is above the level. For example, 25 fails < 20 but passes <
     * 30, so it gets ic_battery_20 and the text "25%". A level of 95 falls through to
     * ic_battery_90, and a negative level gets the alert icon.
     */
    private void updateBatteryState(final int level) {

        // The variable is assigned once on each branch, so it is effectively final and the
        // Runnable below can capture it.
        @DrawableRes int id;
        if(level < 20) {
            id = R.drawable.ic_battery_alert;
        } else if(level < 30) {
            id = R.drawable.ic_battery_20;
        } else if(level < 40) {
            id = R.drawable.ic_battery_30;
        } else if(level < 60) {
            id = R.drawable.ic_battery_50;
        } else if(level < 70) {
            id = R.drawable.ic_battery_60;
        } else if(level < 90) {
            id = R.drawable.ic_battery_80;
        } else {
            id = R.drawable.ic_battery_90;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBatteryState.setText(level + "%");
                mBatteryButton.setBackgroundResource(id);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment across configuration changes, so the bind in onCreate and the unbind
        // in onDestroy run once per retained lifetime and not once per activity instance.
        setRetainInstance(true);

        Intent gattServiceIntent = new Intent(getActivity(), BLOService.class);
        Timber.d("bind BloService");
        // BIND_AUTO_CREATE starts the service if it is not running. Binding on the application
        // context ties the binding to the process rather than the activity, and onDestroy unbinds
        // through the same context.
        getActivity().getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        mScanButton = (ImageButton) rootView.findViewById(R.id.bluetooth_scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("scan button clicked");

                // If the adapter is missing or off, the user is asked to enable it, and
                // onActivityResult continues the flow from there. Otherwise, coarse location must
                // be granted before a scan, because Android requires it for BLE scan results from
                // version 6 on.
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Timber.d("Location permissions non available, requesting permission");
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION);
                    } else {
                        Timber.d( "Location permissions available, starting scanning for blo");
                        scanForBlo();
                    }
                }
            }
        });

        mSendLogButton = (ImageButton) rootView.findViewById(R.id.send_log);
        mSendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("send log button clicked");
                // Sends a non-fatal report through Firebase Crash Reporting and confirms it with a
                // long toast.
                FirebaseCrash.report(new Exception("send log"));
                Toast.makeText(getContext(), "Log envoyé", Toast.LENGTH_LONG).show();
            }
        });

        // The debug flag comes from the app's private preferences, defaults to false and is read
        // only when the view is created.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE);
        boolean debugMode = preferences.getBoolean(MainActivity.DEBUG_MODE, false);
        mSendLogButton.setVisibility(debugMode ? View.VISIBLE : View.GONE);

        mDisconnectButton = (ImageButton) rootView.findViewById(R.id.bluetooth_disconnect);

        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d( "disconnect button clicked");
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                // A running classic discovery is cancelled instead of disconnecting the service.
                // Either way, the display switches to disconnected at once, without waiting for a
                // broadcast.
                if(bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isDiscovering()) {
                    bluetoothManager.getAdapter().cancelDiscovery();
                } else if(mBloService != null) {
                    mBloService.disconnect();
                }
                displayDisconnected();
            }
        });

        mConnectionState = (TextView) rootView.findViewById(R.id.bluetooth_connection_state);
        mBatteryButton = (ImageButton) rootView.findViewById(R.id.bluetooth_battery);
        mBatteryState = (TextView) rootView.findViewById(R.id.bluetooth_battery_percent);

        return rootView;
    }

    /**
     * Only REQUEST_LOCATION is handled, and only the first permission and result are checked. The
     * request from onActivityResult asks for three permissions, yet scanning starts as soon as the
     * first one, coarse location, is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanForBlo();
                }
            }
        }
    }

    /**
     * Does nothing while the service is unbound, so a tap before the binding completes has no
     * effect. If the service is bound, the display switches to scanning right after the scan
     * request.
     */
    private void scanForBlo() {
        if(mBloService != null) {
            Timber.d( "Scanning for Blo devices");
            mBloService.scanAndConnect();
            displayScanning();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only between onResume and onPause. updateState catches up on any
        // changes that occurred while the fragment was paused.
        getActivity().registerReceiver(mBloUpdateReceiver, makeGattUpdateIntentFilter());
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the register call in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mBloUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
        if(mBatteryHandler != null) {
            // The pending battery read is removed before unbinding, because it would call into the
            // service.
            mBatteryHandler.removeCallbacks(mBatteryRunnable);
        }
        Timber.d("unbind BloService");
        getActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the user enables Bluetooth, the scan starts if all three permissions are held.
        // Otherwise all three are requested under REQUEST_LOCATION, so onRequestPermissionsResult
        // can start the scan. If the user declines the enable request, nothing further happens.
        if (requestCode == REQUEST_ENABLE_BT) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                if (ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Location permissions available, starting scanning for blo");
                    scanForBlo();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN},
                            REQUEST_LOCATION);
                }
            }
        }
    }




    /**
     * These are the five actions that onReceive handles; an action left out of this filter would
     * never reach the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLOService.ACTION_BLO_CONNECTED);
        intentFilter.addAction(BLOService.ACTION_BLO_CONNECTING);
        intentFilter.addAction(BLOService.ACTION_BLO_READY);
        intentFilter.addAction(BLOService.ACTION_BLO_DISCONNECTED);
        intentFilter.addAction(BLOService.ACTION_BLO_BATTERY_DATA_AVAILABLE);
        return intentFilter;
    }


    private final BroadcastReceiver mBloUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLOService.ACTION_BLO_CONNECTING.equals(action)) {
                Timber.d( "blo device connecting");
                displayConnecting();
            } else if (BLOService.ACTION_BLO_CONNECTED.equals(action)) {
                Timber.d( "blo device connected");
                displayConnected();
            } else if (BLOService.ACTION_BLO_READY.equals(action)) {
                Timber.d( "blo device ready");
                displayReady();
                // This read answers with a battery broadcast, and handling that broadcast starts
                // the polling loop.
                mBloService.readBloBattery();
            } else if (BLOService.ACTION_BLO_DISCONNECTED.equals(action)) {
                Timber.d("blo device disconnected");
                // The next battery read is cancelled so polling stops while no device is
                // connected.
                mBatteryHandler.removeCallbacks(mBatteryRunnable);
                displayDisconnected();
            } else if (BLOService.ACTION_BLO_BATTERY_DATA_AVAILABLE.equals(action)) {
                // A missing extra defaults to 0, which shows the alert icon and "0%".
                int battery = intent.getIntExtra(BLOService.BLO_BATTERY, 0);
                Timber.d( "Battery level " + battery + "%");
                updateBatteryState(battery);
                // reschedule battery request, in place of any still pending
                mBatteryHandler.removeCallbacks(mBatteryRunnable);
                mBatteryHandler.postDelayed(mBatteryRunnable, BATTERY_REFRESH_DELAY);
            }
        }
    };


}
