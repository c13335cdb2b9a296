/*
 * Runs LocalService beside the main screen, with a shadow Bluetooth device whose RFCOMM socket
 * acts as the charger. Bytes the service writes are read from the socket's output sink, and bytes
 * fed into its input reach the service's link thread. That thread and the service's timer run off
 * the main looper, so waitUntil() polls while idling the looper until handler messages are
 * delivered. Each tick test stores thresholds of 80 and 20, sets a sticky battery broadcast,
 * connects, runs one start command and compares the packets sent.
 */
package com.bridania.regin.wireless.charger.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.activity.TimeLineActivity;
import com.bridania.regin.wireless.charger.bluetooth.BtSerialService;
import com.bridania.regin.wireless.charger.utils.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The service that drives the charger over its serial link, with Robolectric's Bluetooth socket
 * as the charger, and the main screen that shows what it broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private TimeLineActivity activity;
    private ServiceController<LocalService> service;
    private BluetoothDevice charger;
    private ShadowBluetoothSocket socket;

    @Before
    public void startServiceBesideMainScreen() throws IOException {
        // The main screen comes first so SharedPref is initialised and seeded before the service
        // reads it.
        activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        charger = adapter.getRemoteDevice(ADDRESS);
        shadowOf(charger).setName("Charger");
        // Every RFCOMM socket of the shadow device is this one.
        BluetoothSocket rfcomm = charger.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket = shadowOf(rfcomm);
        // The system always holds a sticky battery broadcast; the tick reads it.
        battery(50, BatteryManager.BATTERY_STATUS_FULL);
        service = Robolectric.buildService(LocalService.class).create();
    }

    private void battery(int level, int status) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Polls for up to 5 seconds, idling the main looper on each round so messages posted from
     * other threads are handled. It idles once more after the condition holds.
     */
    private static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private void connect() {
        // mSerialService is LocalService's static link, so the test drives the same object the
        // service ticks with.
        LocalService.mSerialService.connect(charger);
        waitUntil(() -> LocalService.mSerialService.getState() == BtSerialService.STATE_CONNECTED);
    }

    /**
     * What the charger receives: waits for the given text to end what was sent.
     */
    private String received(String last) throws IOException {
        // Only bytes that arrived since the last call are read, so each call starts from empty
        // text.
        PipedInputStream sink = socket.getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        waitUntil(() -> {
            try {
                while (sink.available() > 0) {
                    text.append((char) sink.read());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return text.toString().endsWith(last);
        });
        return text.toString();
    }

    /**
     * Runs one tick and returns what it sent, up to the level packet that ends it.
     */
    private String tick(int level, int status, String levelPacket) throws IOException {
        // The thresholds are stored before the battery and the tick, so the tick compares against
        // 80 and 20.
        SharedPref.write("max", "80");
        SharedPref.write("min", "20");
        battery(level, status);
        connect();
        // One start command runs one tick.
        service.startCommand(0, 1);
        return received(levelPacket);
    }

    @Test
    public void levelWithinThresholdsTurnsChargerOn() throws IOException {
        // 50 lies between 20 and 80, so a1021a# goes out before the level packet. The level is
        // zero-padded to three digits.
        assertEquals("a1021a#ar050a#", tick(50, BatteryManager.BATTERY_STATUS_CHARGING, "ar050a#"));
    }

    @Test
    public void levelAboveMaxTurnsChargerOff() throws IOException {
        // 90 is above the max of 80, so a1020a# comes before ax090a#.
        assertEquals("a1020a#ax090a#", tick(90, BatteryManager.BATTERY_STATUS_NOT_CHARGING, "ax090a#"));
    }

    @Test
    public void levelBelowMinSendsOnlyTheLevel() throws IOException {
        // 10 is below the min of 20, and only the level packet is sent.
        assertEquals("ax010a#", tick(10, BatteryManager.BATTERY_STATUS_DISCHARGING, "ax010a#"));
    }

    @Test
    public void chargerHandshakeIsAnswered() throws IOException {
        connect();
        // The service replies to "#" with "##" and to "##" with "###", each reply read fresh from
        // the sink.
        socket.getInputStreamFeeder().write("#".getBytes());
        assertEquals("##", received("##"));
        socket.getInputStreamFeeder().write("##".getBytes());
        assertEquals("###", received("###"));
    }

    @Test
    public void lostOrFailedLinkReturnsToIdle() throws IOException {
        connect();
        // Closing the feeder ends the input stream, so read() returns -1, the link thread ends and
        // the state falls back to none.
        socket.getInputStreamFeeder().close();
        waitUntil(() -> LocalService.mSerialService.getState() == BtSerialService.STATE_NONE);

        // A connect that throws takes the same path back to none.
        socket.setConnectException(new IOException("refused"));
        LocalService.mSerialService.connect(charger);
        waitUntil(() -> LocalService.mSerialService.getState() == BtSerialService.STATE_NONE);
    }

    private static Timer timer() throws ReflectiveOperationException {
        // timer is a private static field, so it is reached by reflection.
        Field field = LocalService.class.getDeclaredField("timer");
        field.setAccessible(true);
        return (Timer) field.get(null);
    }

    private static void assertCancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so a
            // successful schedule means the timer still runs.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void restartAndDestroyCancelTheEarlierTimer() throws ReflectiveOperationException {
        service.startCommand(0, 1);
        Timer first = timer();
        // A second start command cancels the first timer, and destroy cancels the second.
        service.startCommand(0, 2);
        assertCancelled(first);
        Timer second = timer();
        service.destroy();
        assertCancelled(second);
        // A fresh service is built so the @After destroy has one to tear down.
        service = Robolectric.buildService(LocalService.class).create();
    }

    private void assertStatus(int viewId, String text, int color) {
        TextView view = activity.findViewById(viewId);
        assertEquals(text, view.getText().toString());
        // The status views are coloured through a ColorDrawable background.
        assertEquals(activity.getResources().getColor(color), ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void tickStatusShowsOnMainScreen() {
        TextView link = activity.findViewById(R.id.bluetoothConnectedTv);
        // The text is cleared so the wait below can see the tick write its status.
        link.setText("");
        service.startCommand(0, 1);
        waitUntil(() -> link.getText().length() > 0);
        // With no link, the tick shows "Not connected" in red while the system status stays green.
        assertStatus(R.id.bluetoothConnectedTv, "Not connected", R.color.Red);
        assertStatus(R.id.system_status, "System Healthy", R.color.Green);

        LocalService.mSerialService.connect(charger);
        waitUntil(() -> link.getText().toString().startsWith("Connected"));
        // The connected text uses the device name the link reported.
        assertStatus(R.id.bluetoothConnectedTv, "Connected to Charger", R.color.Green);
    }
}
