/*
 * Exercises TimeLineActivity under Robolectric through its real views: the drawer menu, the
 * toolbar, the floating button's threshold dialog and the fragments it swaps in. Helpers navigate
 * by menu id and idle the main looper, so posted fragment transactions and dialog work finish
 * before the asserts, and shown() finds the visible fragment. Each test starts from a freshly
 * set-up activity with a sticky battery broadcast at 50 percent, full. Started intents are read
 * back from the shadow activity rather than launched.
 */
package com.bridania.regin.wireless.charger.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.fragment.BuyFragment;
import com.bridania.regin.wireless.charger.fragment.HomeFragment;
import com.bridania.regin.wireless.charger.fragment.MobileInfoFragment;
import com.bridania.regin.wireless.charger.fragment.WebServerFragment;
import com.bridania.regin.wireless.charger.utils.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen as the launcher starts it: thresholds, drawer, share and the screens it hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeLineActivityTest {

    private TimeLineActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        // The system always holds a sticky battery broadcast; Mobile info reads it when it opens.
        activity.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_FULL));
    }

    /**
     * Returns the first visible fragment, or null when none is visible.
     */
    private Fragment shown() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    private void navigate(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Going through the menu, rather than calling the listener, runs the drawer's real item
        // handling.
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHomeWithToolbarAndSeedsLogin() {
        assertTrue(shown() instanceof HomeFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_share));
        // These values are seeded on first start, and AutomationServerTest relies on the same
        // login.
        assertEquals("super@admin.com", SharedPref.read("username", null));
        assertEquals("123", SharedPref.read("password", null));
    }

    @Test
    public void firstStartShowsSeededThresholds() {
        // These are seeded on first start when no thresholds are stored.
        assertEquals("99", text(R.id.max_et));
        assertEquals("93", text(R.id.min_et));
    }

    private Dialog submitThresholds(String max, String min) {
        // The fab opens the threshold dialog. The latest dialog is cast to the support AlertDialog
        // to reach its positive button.
        activity.findViewById(R.id.fab).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.add_max_et)).setText(max);
        ((EditText) prompt.findViewById(R.id.add_min_et)).setText(min);
        ((android.support.v7.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void validThresholdsAreSavedAndShown() {
        Dialog prompt = submitThresholds("80", "20");
        // A valid pair closes the dialog, and both the stored values and the home fields show it.
        assertFalse(prompt.isShowing());
        assertEquals("80", SharedPref.read("max", null));
        assertEquals("20", SharedPref.read("min", null));
        assertEquals("80", text(R.id.max_et));
        assertEquals("20", text(R.id.min_et));
    }

    @Test
    public void emptyFieldGetsErrorAndNothingIsSaved() {
        Dialog prompt = submitThresholds("80", "");
        // With one field empty the dialog stays open, only that field gets an error, and the
        // stored min keeps its seeded 93.
        assertTrue(prompt.isShowing());
        assertNotNull(((EditText) prompt.findViewById(R.id.add_min_et)).getError());
        assertNull(((EditText) prompt.findViewById(R.id.add_max_et)).getError());
        assertEquals("93", SharedPref.read("min", null));
    }

    private static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void ruleBreaksShowTheirDialogAndNothingIsSaved() {
        // 90 and 85 differ by exactly 5, which is not greater than 5.
        submitThresholds("90", "85");
        assertEquals("Difference of Min and Max should be Greater than 5", latestAlertMessage());
        // Zero is refused for min.
        submitThresholds("50", "0");
        assertEquals("Min cannot be zero or 100", latestAlertMessage());
        // 100 is refused for max.
        submitThresholds("100", "50");
        assertEquals("Max cannot be zero or 100", latestAlertMessage());
        submitThresholds("20", "80");
        assertEquals("Max cannot be less than Min", latestAlertMessage());
        // None of the four rejected pairs changed the stored 99 and 93.
        assertEquals("99", SharedPref.read("max", null));
        assertEquals("93", SharedPref.read("min", null));
    }

    @Test
    public void drawerShowsEachScreenAndBackReturnsHomeThenLeaves() {
        navigate(R.id.nav_mobile_info);
        assertTrue(shown() instanceof MobileInfoFragment);
        navigate(R.id.nav_we_server);
        assertTrue(shown() instanceof WebServerFragment);
        navigate(R.id.nav_buy);
        assertTrue(shown() instanceof BuyFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes the drawer, and the shown screen stays.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof BuyFragment);
        drawer.closeDrawer(GravityCompat.START, false);

        // From another screen, back returns home without finishing; only back on home finishes the
        // activity.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationShowsOneHomeScreen() {
        // The activity is built separately here so recreate() can be called on its controller.
        ActivityController<TimeLineActivity> controller = Robolectric.buildActivity(TimeLineActivity.class).setup();
        activity = controller.get();
        navigate(R.id.nav_mobile_info);
        activity = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        // After recreation exactly one fragment exists, and it is home, even though mobile info
        // was showing before.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void drawerStartsDeviceListAndStoreLink() {
        navigate(R.id.nav_add_bt);
        assertEquals(DeviceListAct.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigate(R.id.nav_ad_free);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The next drawer item opens the Play Store details page with a VIEW intent.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void logoutYesGoesBack() {
        navigate(R.id.nav_logiut);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the logout prompt finishes the activity.
        assertEquals("Are you sure want to logout", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersTheStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps a plain-text SEND intent in a chooser, with the app's store link as the
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.bridania.regin.wireless.charger",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buyButtonsOpenTheirProductPages() {
        navigate(R.id.nav_buy);
        activity.findViewById(R.id.button_iphone).performClick();
        Intent iphone = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iphone.getAction());
        // Each buy button opens its own product page with a VIEW intent.
        assertEquals("http://shop.example/product/wireless-charger-for-iphone/", iphone.getDataString());
        activity.findViewById(R.id.button_android).performClick();
        assertEquals("http://shop.example/product/wireless-charger-android-mobile/",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * With a scale of 100, the level equals the percentage shown.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void mobileInfoShowsTheBatteryLive() {
        navigate(R.id.nav_mobile_info);
        // On opening, the screen shows the sticky level alone: 50, with no status word.
        assertEquals("50", text(R.id.textView2));

        // Later broadcasts update the screen live: a charging status gives "60% Charging" and the
        // charging icon.
        activity.sendBroadcast(battery(60, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(getMainLooper()).idle();
        assertEquals("60% Charging", text(R.id.textView2));
        assertEquals(R.mipmap.ic_battery_charging,
                shadowOf(activity.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());

        // A discharging status reads as "Charged", with the charged icon.
        activity.sendBroadcast(battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(getMainLooper()).idle();
        assertEquals("70% Charged", text(R.id.textView2));
        assertEquals(R.mipmap.ic_battery_charged,
                shadowOf(activity.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void webServerScreenShowsTheLinkOnPort8080() {
        navigate(R.id.nav_we_server);
        // The link shown is an http URL ending in port 8080, the port AutomationServerTest
        // connects to.
        assertTrue(text(R.id.ip_tv).startsWith("http://"));
        assertTrue(text(R.id.ip_tv).endsWith(":8080"));
    }
}
