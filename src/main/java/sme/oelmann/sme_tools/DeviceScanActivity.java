/*
 * Lists nearby Bluetooth devices found by classic discovery. If the device has a Bluetooth
 * adapter, onCreate registers brBluetooth for the system's ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED broadcasts and starts a scan at once; the Scan button restarts it.
 * Each device found adds one row of name and address, and the state line reads scanning, failed or
 * finished. onDestroy stops discovery and unregisters the receiver only when an adapter exists,
 * which matches when it was registered.
 */
package sme.oelmann.sme_tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth monitor: scans and lists the devices found
 */

public class DeviceScanActivity extends AppCompatActivity {

    private BluetoothAdapter btAdapter;
    private TextView tvScanState;
    private ArrayAdapter<String> aaDevices;
    /**
     * Addresses found in the current scan, used for the duplicate check because the rows hold name
     * and address together. It is cleared together with aaDevices.
     */
    private List<String> addresses = new ArrayList<>();

    // devices found and the end of the scan
    private BroadcastReceiver brBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The device extra can be missing, hence the null check below.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // one row per device
                if (device != null && !addresses.contains(device.getAddress())) {
                    String name = device.getName();

                    // getName returns null when the remote name is not known, so a placeholder
                    // text is shown instead.
                    if (name == null) {
                        name = getString(R.string.bt_unknown_device);
                    }

                    addresses.add(device.getAddress());
                    // A row reads as the name, a line break, then the address.
                    aaDevices.add(name + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // This text stays until the next startScan replaces it.
                tvScanState.setText(getString(R.string.bt_scan_finished));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_scan);

        // custom action bar layout
        View view = View.inflate(this, R.layout.actionbar, null);
        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(getString(R.string.bluetooth_monitor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(view);

            view.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        tvScanState = (TextView) findViewById(R.id.tvScanState);
        ListView lvDevices = (ListView) findViewById(R.id.lvDevices);
        Button bScan = (Button) findViewById(R.id.bScan);

        // The adapter has its own new list, so aaDevices.add and clear change what the list shows.
        aaDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvDevices.setAdapter(aaDevices);

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // no Bluetooth on this device
        if (btAdapter == null) {
            bScan.setEnabled(false);
            tvScanState.setText(getString(R.string.bt_no_adapter));
            Toast.makeText(this, R.string.bt_no_adapter, Toast.LENGTH_SHORT).show();
            // Returning here skips registering the receiver and any scan; onDestroy checks
            // btAdapter, so it never unregisters a receiver that was not registered.
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the context, not locally, because these are system broadcasts.
        registerReceiver(brBluetooth, filter);

        bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // The first scan starts as soon as the screen opens.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
            unregisterReceiver(brBluetooth);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // a new scan starts with an empty list
    private void startScan() {
        // Stops any discovery in progress so the restart begins a fresh one with the cleared list.
        btAdapter.cancelDiscovery();

        addresses.clear();
        aaDevices.clear();

        // startDiscovery returns false on an immediate error; the state line then reports the
        // failure.
        if (btAdapter.startDiscovery()) {
            tvScanState.setText(getString(R.string.bt_scanning));
        } else {
            tvScanState.setText(getString(R.string.bt_scan_failed));
        }
    }
}
