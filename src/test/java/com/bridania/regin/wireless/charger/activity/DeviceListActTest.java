/*
 * Drives the main screen and DeviceListAct together under Robolectric. A shadow adapter with one
 * bonded, named charger feeds the list, and pickCharger() runs the drawer item all the way through
 * to the returned result. Each test then checks what the main screen does with that result. The
 * Bluetooth-off tests disable the adapter after the pick and cycle pause and resume to bring up
 * the prompt.
 */
package com.bridania.regin.wireless.charger.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.service.LocalService;
import com.bridania.regin.wireless.charger.utils.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/**
 * Picking the charger from the drawer, and the prompts when Bluetooth is off.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private ActivityController<TimeLineActivity> main;
    private BluetoothAdapter adapter;

    @Before
    public void pairCharger() {
        // This is set before the main screen is built, so the activity sees an enabled adapter
        // with the charger bonded.
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice charger = adapter.getRemoteDevice(ADDRESS);
        shadowOf(charger).setName("Charger");
        shadowOf(adapter).setBondedDevices(Collections.singleton(charger));
        shadowOf(adapter).setEnabled(true);
        main = Robolectric.buildActivity(TimeLineActivity.class).setup();
    }

    /**
     * Opens the device list from the drawer, picks the first line and hands the result back.
     */
    private void pickCharger() {
        main.get().onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_add_bt));
        // The started intent is reused both to launch the list and to route its result back as the
        // same request.
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        DeviceListAct list = Robolectric.buildActivity(DeviceListAct.class, request).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals("Charger\n" + ADDRESS, devices.getAdapter().getItem(0));
        // A tap must finish the list with RESULT_OK before its result is handed back.
        shadowOf(devices).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Delivers the list's result to the main screen, as onActivityResult would receive it.
        shadowOf(main.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void pickKeepsTheAddressAndStartsTheService() {
        pickCharger();
        // The pick stores the address under "bluetooth" and starts LocalService.
        assertEquals(ADDRESS, SharedPref.read("bluetooth", null));
        assertEquals(LocalService.class.getName(),
                shadowOf(main.get().getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private void answerLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click posted, such as the next dialog.
        shadowOf(getMainLooper()).idle();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void bluetoothOffPromptEndsInNoBluetoothDialog() {
        pickCharger();
        shadowOf(adapter).setEnabled(false);
        // The prompt is expected once the screen resumes with the adapter off.
        main.pause().resume();
        assertEquals(main.get().getString(R.string.alert_dialog_turn_on_bt), latestMessage());
        // Declining to turn Bluetooth on leads to the no-Bluetooth dialog, and its positive button
        // finishes the main screen.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.get().getString(R.string.alert_dialog_no_bt), latestMessage());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void refusingToEnableBluetoothEndsInNoBluetoothDialog() {
        pickCharger();
        shadowOf(adapter).setEnabled(false);
        main.pause().resume();
        // Accepting asks the system to enable Bluetooth, and a cancelled answer to that request
        // gives the same no-Bluetooth dialog.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent enable = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(main.get()).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(main.get().getString(R.string.alert_dialog_no_bt), latestMessage());
    }
}
