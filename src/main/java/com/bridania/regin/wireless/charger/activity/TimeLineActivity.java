/*
 * Hosts four screens (home, mobile info, web server, buy) in one container and switches between
 * them from a navigation drawer. It also shows Bluetooth and system-health status from broadcasts,
 * and starts LocalService once a Bluetooth device is chosen. The drawer handler calls one loader
 * per screen: the first visit adds the fragment, later visits show it and hide the rest. Back
 * press returns to home and throws away the screen that was showing. A device picked in
 * DeviceListAct comes back through onActivityResult, which stores its address in SharedPref,
 * reconnects the serial service and starts the service. The broadcast receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.bridania.regin.wireless.charger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.fragment.BuyFragment;
import com.bridania.regin.wireless.charger.fragment.HomeFragment;
import com.bridania.regin.wireless.charger.fragment.MobileInfoFragment;
import com.bridania.regin.wireless.charger.fragment.WebServerFragment;
import com.bridania.regin.wireless.charger.service.LocalService;
import com.bridania.regin.wireless.charger.utils.ServiceTools;
import com.bridania.regin.wireless.charger.utils.SharedPref;

public class TimeLineActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that onActivityResult uses to tell the device picker's result apart from the
     * enable-Bluetooth request.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Set true when the user agrees to turn Bluetooth on, and cleared again in onStart. While it
     * is true, onResume does not show the enable prompt.
     */
    private boolean mEnablingBT;
    private FloatingActionButton fab;
    private TextView max_tv, min_tv, bluetoothConnectedTv, system_status;
    private Button addblt_bt;
    private Intent intent;
    private Button use_btn;
    private EditText addMaxEt;
    private EditText addMinEt;
    private String addmax;
    private String addMin;
    /**
     * isServiceRunning is written by loadService. isBatteryStat is updated by the
     * "btcharger_my_stat" broadcast.
     */
    private boolean isServiceRunning, isBatteryStat;
    /**
     * The mobile, web server and buy fragments are created up front, but the home fragment is
     * created lazily in loadHomeFragmnet. onBackPressed replaces each one with a fresh instance
     * after removing it.
     */
    private MobileInfoFragment mobileInfoFragment = new MobileInfoFragment();
    private FragmentManager manager;
    private HomeFragment mHomeFragment;
    private WebServerFragment webServerFragment = new WebServerFragment();
    private BuyFragment mBuyFragment = new BuyFragment();
    /**
     * Stays null until a device is picked in onActivityResult, so onResume's enable prompt only
     * appears after that.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private String connectedBt;
    private BluetoothReciever bluetoothReciever;
    /**
     * Starts true. In the receiver, true means the status label reads unhealthy.
     */
    private boolean isBatteryStatus = true;
    /**
     * Set to this activity in onCreate. onCreate passes it to SharedPref.init and loadService uses
     * it for the service intent.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. Views and the fragment manager are set before the receiver and the home
        // fragment use them. SharedPref is initialised before addServerCredentials reads it. The
        // toolbar is the action bar before the drawer toggle is attached. Fragments are not restored
        // on recreation: the fields below hold new ones and loadHomeFragmnet adds home.
        super.onCreate(null);
        setContentView(R.layout.activity_time_line);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViews();
        InitiliazeObjs();
        SharedPref.init(context);
        initiliazeReciever();
        addServerCredentials();
        /*fragment laading*/
        loadHomeFragmnet();
        setNavigationDrawer(toolbar);

    }

    /**
     * Writes a default login only when neither key is stored. If only one of the two is present,
     * for example a stored username with no password, the condition is false and nothing is
     * written.
     */
    private void addServerCredentials() {
        String username = SharedPref.read("username", null);
        String passsword = SharedPref.read("password", null);
        if (username == null && passsword == null) {
            SharedPref.write("username", "super@admin.com");
            SharedPref.write("password", "123");
        }
    }

    /**
     * The toggle links the toolbar's drawer icon to the drawer. syncState makes the icon match the
     * drawer's current open or closed state. This activity is registered as the menu listener, so
     * drawer taps reach onNavigationItemSelected.
     */
    private void setNavigationDrawer(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    /**
     * Must run before loadHomeFragmnet and the other loaders, which all begin transactions on this
     * manager.
     */
    private void InitiliazeObjs() {
        manager = getSupportFragmentManager();
    }

    /**
     * The "yes" button calls onBackPressed, so confirming logout does whatever back does at that
     * moment. From the home screen that falls through to the default back behaviour; from another
     * screen it returns to home.
     */
    public void showLogoutDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Checks run in this order: first an open drawer is closed, then whichever of the three
        // secondary fragments is visible is replaced by home, and only when none of these apply
        // does the default back handling run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (mobileInfoFragment.isVisible()) {
                loadHomeFragmnet();
                // The old one is removed and the field is given a new, not-yet-added instance, so
                // the next visit goes through the add branch of its loader.
                manager.beginTransaction().remove(mobileInfoFragment).commit();
                mobileInfoFragment = new MobileInfoFragment();
            } else if (webServerFragment.isVisible()){
                loadHomeFragmnet();
                manager.beginTransaction().remove(webServerFragment).commit();
                webServerFragment = new WebServerFragment();
            } else if (mBuyFragment.isVisible()){
                loadHomeFragmnet();
                manager.beginTransaction().remove(mBuyFragment).commit();
                mBuyFragment = new BuyFragment();
            } else {
                // Reached when home is the visible screen, or when no drawer layout is found, in
                // which case nothing happens.
                super.onBackPressed();
            }
        }
    }

    /**
     * Each drawer id maps to one action. The drawer is then closed whatever was chosen, and
     * returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            loadHomeFragmnet();
        } else if (id == R.id.nav_add_bt) {
            // The chosen device comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
            Intent serverIntent = new Intent(TimeLineActivity.this, DeviceListAct.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        } else if (id == R.id.nav_mobile_info) {
            loadMobileFragment();
        } else if (id == R.id.nav_we_server) {
            loadWebServerIp();
        } else if (id == R.id.nav_buy) {
            loadBuyFragment();
        } else if (id == R.id.nav_logiut) {
            showLogoutDialog(this, "Are you sure want to logout");

        } else if (id == R.id.nav_ad_free) {
            // Opens a store listing with ACTION_VIEW; whichever app handles the link receives it.
            final String url = "https://play.google.com/store/apps/details?id=com.bridania.barcode.scanner";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_one, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the share item is handled here. Every item, that one included, still goes to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.action_share:
                // Starts the icon's animation when the drawable supports it, then sends the app's
                // store link to the share chooser.
                Drawable drawable = item.getIcon();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                final String url = "https://play.google.com/store/apps/details?id=com.bridania.regin.wireless.charger";
                shareText(url);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wrapping the send intent in a chooser asks the user to pick a target app every time instead
     * of using a saved default.
     */
    private void shareText(String message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(share, "Choose an action... "));
    }

    /**
     * Same pattern as the other three loaders. A fragment that is neither added nor visible is
     * added to the container under tag "0", while one already added is shown, and in both branches
     * the other added fragments are hidden. The add branch commits with commitAllowingStateLoss
     * and the show branch with commit.
     */
    private void loadMobileFragment() {
        FragmentTransaction fTransac = manager.beginTransaction();
        if (!mobileInfoFragment.isAdded() && !mobileInfoFragment.isVisible()) {
            fTransac.add(R.id.contentContainer, mobileInfoFragment, "0");
            fTransac.commitAllowingStateLoss();
            // mHomeFragment is never null here, because onCreate calls loadHomeFragmnet, which
            // creates it, before the drawer can trigger this method.
            if (mHomeFragment.isAdded()) {
                fTransac.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fTransac.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fTransac.hide(mBuyFragment);
            }
        } else {
            fTransac.show(mobileInfoFragment);
            if (webServerFragment.isAdded()) {
                fTransac.hide(webServerFragment);
            }
            if (mHomeFragment.isAdded()) {
                fTransac.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fTransac.hide(mBuyFragment);
            }
            fTransac.commit();
        }
    }

    /**
     * Creates the home fragment on first use. After that the same instance is kept, because
     * onBackPressed never removes home.
     */
    private void loadHomeFragmnet() {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }
        // On the first call from onCreate, nothing else is added yet, so only the add runs; on
        // later calls home is already added and the show branch hides whichever other fragments
        // are in the container.
        if (!mHomeFragment.isAdded() && !mHomeFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mHomeFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
        } else {
            fragmentTransaction.show(mHomeFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Loads the web server screen, following the same add-or-show pattern as loadMobileFragment.
     */
    private void loadWebServerIp() {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (!webServerFragment.isAdded() && !webServerFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, webServerFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
        } else {
            fragmentTransaction.show(webServerFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Loads the buy screen, following the same add-or-show pattern, with home, mobile and web
     * server as the fragments to hide.
     */
    private void loadBuyFragment() {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (!mBuyFragment.isAdded() && !mBuyFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mBuyFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
        } else {
            fragmentTransaction.show(mBuyFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on each start, so a later onResume can prompt again if Bluetooth is off.
        mEnablingBT = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mEnablingBT) { // If we are turning on the BT we cannot check if it's enable
            // Skipped while no adapter has been fetched, which is the case until a device is
            // chosen.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user must answer yes or no; there is no way to dismiss it
                // and carry on.
                builder.setMessage(R.string.alert_dialog_turn_on_bt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Set before the system request starts, so the onResume
                                        // that follows its return does not show this prompt again.
                                        mEnablingBT = true;
                                        Intent enableIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining leads to a dialog whose only button finishes
                                        // the activity.
                                        finishDialogNoBluetooth();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListAct returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListAct.EXTRA_DEVICE_ADDRESS);
                    // LocalService's tick reconnects to the address kept here.
                    SharedPref.write("bluetooth", address);
                    // Get the BLuetoothDevice object
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Turns the stored address into a device object for the serial connect call
                    // below.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    if (LocalService.mSerialService != null) {
                        LocalService.mSerialService.stop();
                        LocalService.mSerialService.connect(device);
                    }
                    loadService();
                }
                break;
            // Only a refusal is handled; when Bluetooth is turned on, nothing more happens here.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) { // User did not enable Bluetooth
                    finishDialogNoBluetooth();
                }
                break;
        }
    }

    /**
     * Starts LocalService only when ServiceTools reports it is not running, so repeated device
     * choices do not start it twice. A running service is left as is and relies on the stored
     * address.
     */
    private void loadService() {
        intent = new Intent(context, LocalService.class);
        isServiceRunning = ServiceTools.isServiceRunning(context, LocalService.class);
        if (!isServiceRunning) {
            startService(intent);
        }
    }

    /**
     * These views are updated by the receiver, so they must be found before initiliazeReciever
     * registers it.
     */
    private void findViews() {
        fab = findViewById(R.id.fab);
        max_tv = findViewById(R.id.max_et);
        min_tv = findViewById(R.id.min_et);
        bluetoothConnectedTv = findViewById(R.id.bluetoothConnectedTv);
        system_status = findViewById(R.id.system_status);
    }

    /**
     * The dialog cannot be cancelled and its only button finishes the activity, so the user is
     * always taken out of this screen.
     */
    public void finishDialogNoBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_no_bt)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, done through initiliazeReciever. Each onCreate
        // registers one receiver and this removes it.
        unregisterReceiver(bluetoothReciever);
        // Only asks the runtime to collect garbage; it does not guarantee a collection.
        System.gc();
    }

    /**
     * Matches the intent action case-insensitively against the five action strings in
     * initiliazeReciever. The first two show the sender's message on a red background, the third
     * shows "Connected to" plus the sent name on green, and the last two update flags, with the
     * health flag driving system_status.
     */
    private class BluetoothReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("btcharger_One")) {
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message1"));
            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("btcharger_Two")) {
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message2"));
            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("btcharger_Three")) {
                // Kept in connectedBt as well as shown, so the last reported device name remains
                // in the field.
                connectedBt = intent.getStringExtra("message3");
                bluetoothConnectedTv.setBackgroundResource(R.color.Green);
                bluetoothConnectedTv.setText("Connected to " + connectedBt);
            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("btcharger_my_stat")) {
                // The current value is the default, so an intent without the "battery" extra
                // leaves the flag unchanged.
                isBatteryStat = intent.getBooleanExtra("battery", isBatteryStat);
            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("btcharger_val")) {
                // Also defaults to the current value. Example: an intent with value=false turns
                // the label green with "System Healthy", and a later intent without the extra
                // keeps it that way.
                isBatteryStatus = intent.getBooleanExtra("value", isBatteryStatus);
                if (isBatteryStatus) {
                    // A receiver registered without a handler runs on the main thread, so
                    // runOnUiThread runs this at once rather than posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            system_status.setBackgroundResource(R.color.Red);
                            system_status.setText("System Unhealthy");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            system_status.setBackgroundResource(R.color.Green);
                            system_status.setText("System Healthy");
                        }
                    });
                }
            }
        }
    }

    /**
     * Only intents whose action is one of these five strings reach the receiver, so its else-if
     * chain sees no other actions. Registration happens in onCreate, after findViews, because the
     * receiver writes to those views.
     */
    private void initiliazeReciever() {
        bluetoothReciever = new BluetoothReciever();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("btcharger_One");
        intentFilter.addAction("btcharger_Two");
        intentFilter.addAction("btcharger_Three");
        intentFilter.addAction("btcharger_my_stat");
        intentFilter.addAction("btcharger_val");
        registerReceiver(bluetoothReciever, intentFilter);
    }
}
