/*
 * Builds the chooser the main screen opens to pick the charger. It fills a plain text list from
 * the adapter's bonded devices once in onCreate, and a tap turns the tapped line back into an
 * address for the caller.
 */
package com.bridania.regin.wireless.charger.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridania.regin.wireless.charger.R;

/**
 * Lists the paired Bluetooth devices. A pick finishes with RESULT_OK and the device address under
 * EXTRA_DEVICE_ADDRESS; back leaves with RESULT_CANCELED.
 */
public class DeviceListAct extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Each entry is the device name, a newline and then the address, so even a device with no
        // name still ends in its address.
        ArrayAdapter<String> devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the list stays empty, and the no_devices view shows in its
        // place.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = findViewById(R.id.paired_devices);
        list.setEmptyView(findViewById(R.id.no_devices));
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is the last 17 characters of the line.
                String line = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                // For "Charger\n00:11:22:33:44:55" the length is 25, so substring(8) yields the
                // 17-character address.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, line.substring(line.length() - 17));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
