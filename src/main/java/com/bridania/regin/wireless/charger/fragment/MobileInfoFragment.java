/*
 * Shows the battery charge as a whole percentage, with a charging or charged icon. onAttach
 * registers an inner receiver for battery-changed broadcasts on the attaching context, and
 * onDestroy unregisters it from that same context. onCreateView reads the sticky battery broadcast
 * once to fill the text before any broadcast arrives. Later broadcasts rewrite the text and icon,
 * but only for the charging and discharging statuses.
 */
package com.bridania.regin.wireless.charger.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;

public class MobileInfoFragment extends Fragment {

    /**
     * Holds the context from onAttach, so registration and unregistration go through the same
     * object.
     */
    private Context _context;
    private TextView batteryLevelTv;
    private ImageView batteryChargingIv;

    private MyBatteryBroadCastReciever myBatteryBroadCastReciever;

    /**
     * getLocalBat sets this to true for a charging status and false for not-charging. Any other
     * status leaves it unchanged.
     */
    private boolean isChargedActivated;

    private void showAds() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
        myBatteryBroadCastReciever = new MyBatteryBroadCastReciever();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        _context.registerReceiver(myBatteryBroadCastReciever, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mobile_info, container, false);

        findViews(view);

        getLocalBat();
        // The first text shown is the bare percentage, such as "76", without the "Charging" or
        // "Charged" suffix that onReceive adds.
        if (getBatterLevel() != null){
            batteryLevelTv.setText(getBatterLevel());
        }

        return view;
    }

    private void findViews(View view){
        batteryLevelTv = view.findViewById(R.id.textView2);
        batteryChargingIv = view.findViewById(R.id.imageView2);
    }

    public void getLocalBat() {
        // Passing a null receiver registers nothing. The call just returns the last sticky battery
        // broadcast, or null if there is none.
        Intent batteryIntent = _context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The value stays 0 when no sticky intent exists, which fails the scale > 0 check below.
        int level = 0;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        int scale = 0;
        if (batteryIntent != null) {
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // Guard against missing or invalid extras.
        if (level >= 0 && scale > 0) {
            double batteryLevel = ((double) level / scale);
        }

        int status = 0;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            isChargedActivated = true;
        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            isChargedActivated = false;
        }
    }

    public String getBatterLevel() {
        Intent batteryIntent = _context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // -1 marks an unusable reading, which makes the method return "-100". With level 76 and
        // scale 100 the ratio is 0.76, returned as "76".
        double batteryLevel = -1;
        if (level >= 0 && scale > 0) {
            batteryLevel = ((double) level / scale);
        }
        // The int cast truncates. Level 2 of scale 3 gives 0.666…, returned as "66".
        return String.valueOf((int) (batteryLevel * 100));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver through the same context it was registered on in onAttach.
        _context.unregisterReceiver(myBatteryBroadCastReciever);

    }

    private class MyBatteryBroadCastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null action would make equalsIgnoreCase throw, so such intents are ignored.
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                int status = 0;
                if (intent != null) {
                    status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                }

                // Full, not-charging and unknown statuses match neither branch, so the text and
                // icon keep their previous state.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    double batteryLevel = -1;
                    if (level >= 0 && scale > 0) {
                        batteryLevel = ((double) level / scale);
                    }
                    // Uses the same truncating percentage as getBatterLevel. For example, 76 of
                    // 100 shows "76% Charging".
                    batteryLevelTv.setText(String.valueOf((int) (batteryLevel * 100)) + "% Charging");
                    batteryChargingIv.setBackgroundResource(R.mipmap.ic_battery_charging);
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    double batteryLevel = -1;
                    if (level >= 0 && scale > 0) {
                        batteryLevel = ((double) level / scale);
                    }
                    batteryLevelTv.setText(String.valueOf((int) (batteryLevel * 100)) + "% Charged");
                    batteryChargingIv.setBackgroundResource(R.mipmap.ic_battery_charged);
                }
            }
        }
    }
}
