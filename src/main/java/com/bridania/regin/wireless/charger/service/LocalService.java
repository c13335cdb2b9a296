/*
 * Runs an Android background service that keeps a Bluetooth serial link to a charger and drives it
 * from the phone's battery level. onCreate creates BtSerialService with mHandlerBT, registers a
 * receiver for the btcharger_my_stat flag, and starts an AutomationServer on port 8080. Each
 * onStartCommand restarts a shared static Timer that runs mainTask every 10 seconds. Each tick
 * reconnects to the saved address, sends an on or off packet based on the saved min and max
 * percentages, sends a charge-status packet and broadcasts the connection state. mHandlerBT turns
 * serial-service events into broadcasts and answers "#" messages.
 */
package com.bridania.regin.wireless.charger.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.bluetooth.BtSerialService;
import com.bridania.regin.wireless.charger.server.AutomationServer;
import com.bridania.regin.wireless.charger.utils.SharedPref;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LocalService extends Service {

    /**
     * Static, so a timer from an earlier start can still be cancelled. startService replaces it
     * each time because a cancelled Timer cannot be scheduled again.
     */
    private static Timer timer = new Timer();
    public final static String LOG_TAG = "Automation";
    public static final boolean DEBUG = true;
    public final static int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public final static int MESSAGE_TOAST = 5;
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";
    public static final int MESSAGE_DEVICE_NAME = 4;
    public final static int MESSAGE_STATE_CHANGE = 1;
    /**
     * Static. Created in onCreate and set to null in onDestroy.
     */
    public static BtSerialService mSerialService = null;
    public TimerTask batteryTask;
    public Timer batteryTimer;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice currentDevice;
    public String mConnectedDeviceName;
    /**
     * Written to the charger by mainTask, which picks one by comparing the battery level with the
     * saved thresholds.
     */
    private static String BATTERY_ON_PACKET = "a1021a#";
    private static String BATTERY_OFF_PACKET = "a1020a#";
    private Context ctx;
    /**
     * Counts ticks while isConnected is true, so the value extra is attached only on every second
     * such tick.
     */
    private int batteryCounter = 0;
    /**
     * Set from the btcharger_my_stat broadcast, and set back to true by mainTask after a tick on
     * which it was false.
     */
    private boolean isConnected;
    private int timeflagDisconnect = 0;
    private int timeflagConnect = 0;
    /**
     * Reads the boolean "battery" extra and keeps the current value when that extra is absent.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase("btcharger_my_stat")) {
                    isConnected = intent.getBooleanExtra("battery", isConnected);
                }
            }

        }
    };
    /**
     * Kept between handler calls. The connected branch, the default branch and the final broadcast
     * resend whatever intent was stored last.
     */
    private Intent intent;
    private AutomationServer server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean showStatusOfSystemConnectedorNotInWebServer() {
        return isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        // SharedPref must be initialised before mainTask reads the saved address and thresholds.
        SharedPref.init(ctx);
        mSerialService = new BtSerialService(ctx, mHandlerBT);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("btcharger_my_stat");
        registerReceiver(receiver, intentFilter);
        // If start fails, the error is only logged and the service keeps running without the web
        // server.
        server = new AutomationServer(8080, this);
        try {
            server.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "web server not started", e);
        }
    }

    private void startService() {
        timer.cancel();
        timer = new Timer();
        // The first run is immediate, then one every 10000 ms at a fixed rate.
        timer.scheduleAtFixedRate(new mainTask(), 0, 10000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService();
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then restarts the timer.
        return START_STICKY;
    }

    /**
     * mainTask calls this every tick. Connecting only in STATE_NONE keeps later ticks from
     * restarting a connection that is in progress or established.
     */
    public void connectBt(String address) {
        if (mSerialService != null) {
            // only connect while the serial service is idle
            if (mSerialService.getState() == BtSerialService.STATE_NONE) {
                if (address != null) {
                    // address must be a valid MAC string, or getRemoteDevice throws
                    // IllegalArgumentException.
                    currentDevice = mBluetoothAdapter.getRemoteDevice(address);
                    mSerialService.stop();
                    mSerialService.connect(currentDevice);
                }
            }
        }
    }

    private String mesg;
    private int level = -1;
    private boolean isChargedActivated;
    /**
     * Builds the charge-status packet: "ar" if the last status seen was charging, otherwise "ax",
     * then the level, then "a#". Example: raw 25 of scale 100 while charging gives level 25 and
     * "ar025a#", and 100 gives "ar100a#".
     */
    public String getLocalBat() {

        int rawlevel = -1;
        double scale = -1;
        double level1 = -1;
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // If level or scale is missing, level1 stays -1, so level becomes -100.
        if (rawlevel >= 0 && scale > 0) {
            level1 = rawlevel / scale;
        }
        int status = 0;
        if (intent != null) {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        // Only charging and not-charging change the flag. Other statuses, such as full or
        // discharging, keep the value from the previous call.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            isChargedActivated = true;
        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            isChargedActivated = false;
        }
        level = (int) (100.0 * level1);
        if (isChargedActivated) {
            // The added "0" makes a two-digit level three characters wide ("057"). A single-digit
            // level gets one zero ("05").
            if (level == 100) {
                mesg = "ar" + level + "a#";
            } else {
                mesg = "ar0" + level + "a#";
            }
        } else {
            if (level == 100) {
                mesg = "ax" + level + "a#";
            } else {
                mesg = "ax0" + level + "a#";
            }
        }
        return mesg;
    }

    /**
     * Bound to the main looper, so broadcasts and the Toast run on the UI thread.
     */
    private final Handler mHandlerBT = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // State-change cases return before the broadcast at the end of the method. The write,
            // read and device-name cases reach that broadcast and send the stored intent again.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (DEBUG)
                        Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    // msg.arg1 is the serial service state
                    switch (msg.arg1) {
                        case BtSerialService.STATE_CONNECTED:
                            if (DEBUG)
                                Log.i(LOG_TAG, "connected");
                            sendBroadcast(intent);
                            return;
                        case BtSerialService.STATE_CONNECTING:
                            intent = new Intent("btcharger_One");
                            intent.putExtra("message1", "Trying to connect");
                            sendBroadcast(intent);
                            return;
                        // A raw state value of 1 is handled like STATE_NONE.
                        case 1:
                        case BtSerialService.STATE_NONE:
                            intent = new Intent("btcharger_Two");
                            intent.putExtra("message2", "Not connected");
                            sendBroadcast(intent);
                            return;
                        default:
                            sendBroadcast(intent);
                            return;
                    }
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes of the buffer hold data. The string is decoded
                    // with the platform default charset.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Answers "#" with "##" and "##" with "###". Other input gets no reply.
                    if (readMessage.equalsIgnoreCase("#")) {
                        mSerialService.write("##".getBytes());
                    } else if (readMessage.equalsIgnoreCase("##")) {
                        mSerialService.write("###".getBytes());
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    intent = new Intent("btcharger_Three");
                    intent.putExtra("message3", mConnectedDeviceName);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_connected_to) + " "
                                    + mConnectedDeviceName + "("
                                    + msg.getData().getString(DEVICE_ADDRESS)
                                    + ")", Toast.LENGTH_SHORT).show();

                    break;
            }
            sendBroadcast(intent);
        }
    };

    /**
     * Same ratio as getLocalBat, but returns only the percentage as a decimal string. Example: raw
     * 3 of scale 4 gives 0.75 and "75".
     */
    public String getBatterLevel(Context ctx) {

        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double level = -1;
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }
        int percentage = (int) (100.0 * level);

        return String.valueOf(percentage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the static timer so mainTask stops after the service is destroyed.
        timer.cancel();
        server.stop();
        if (mSerialService != null) {
            mSerialService = null;
        }
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * Passes the bytes unchanged to the serial service. mainTask uses it for the on and off
     * packets.
     */
    public void sendBattery(byte[] send) {
        mSerialService.write(send);
    }

    /**
     * Also passes bytes straight to the serial service. mainTask uses it for the status packet
     * from getLocalBat.
     */
    public void sendBatteryInMainService(byte[] send) {
        mSerialService.write(send);
    }

    /**
     * Runs on the Timer's own thread, not the main looper, every 10 seconds.
     */
    private class mainTask extends TimerTask {

        Intent intent;

        @Override
        public void run() {

            intent = new Intent("btcharger_val");
            // Reconnects only when an address is saved under "bluetooth" and the adapter is
            // enabled.
            String address = SharedPref.read("bluetooth", null);

            if (address != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    connectBt(address);
                }
            }

            String max = SharedPref.read("max", null);
            String min = SharedPref.read("min", null);

            // Example with min 20 and max 80: level 50 sends the on packet, 85 sends the off
            // packet, and 10 sends neither. A non-numeric saved value throws, the exception is
            // logged, and no packet is sent that tick.
            if (max != null && min != null) {
                String batteryLevel = getBatterLevel(ctx);
                try {
                    if (Integer.parseInt(batteryLevel) >= Integer.parseInt(min) &&
                            Integer.parseInt(batteryLevel) <= Integer.parseInt(max)) {
                        sendBattery(BATTERY_ON_PACKET.getBytes());
                    }
                    if (Integer.parseInt(batteryLevel) > Integer.parseInt(max)) {

                        sendBattery(BATTERY_OFF_PACKET.getBytes());
                    }
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
            // The status packet is sent on every tick, whatever the thresholds decided.
            sendBatteryInMainService(getLocalBat().getBytes());
            // While connected, the value extra is added only when the counter reaches 2. When the
            // flag is false, false is sent at once and the flag is reset to true, so it stays
            // false only if the receiver reports false again.
            if (isConnected) {
                batteryCounter++;
                if (batteryCounter == 2) {
                    intent.putExtra("value", isConnected);
                    batteryCounter = 0;
                }
            } else {
                intent.putExtra("value", isConnected);
                batteryCounter = 0;
                timeflagDisconnect = 0;
                isConnected = true;

            }
            // This broadcast goes out with or without the value extra.
            sendBroadcast(intent);
            // Uses the same state codes and actions as mHandlerBT. Any other state re-broadcasts
            // the "btcharger_val" intent.
            if (mSerialService.getState() == BtSerialService.STATE_NONE) {
                intent = new Intent("btcharger_Two");
                intent.putExtra("message2", "Not connected");
            } else if (mSerialService.getState() == BtSerialService.STATE_CONNECTING) {
                intent = new Intent("btcharger_One");
                intent.putExtra("message1", "Trying to connect");
            } else if (mSerialService.getState() == BtSerialService.STATE_CONNECTED) {
                intent = new Intent("btcharger_Three");
                intent.putExtra("message3", mConnectedDeviceName);
            }
            sendBroadcast(intent);

        }
    }

}
