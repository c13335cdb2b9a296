package com.bridania.regin.wireless.charger.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.bridania.regin.wireless.charger.activity.TimeLineActivity;
import com.bridania.regin.wireless.charger.service.LocalService;
import com.bridania.regin.wireless.charger.utils.SharedPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The web server that LocalService starts, over real HTTP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationServerTest {

    private ServiceController<LocalService> service;
    /**
     * Holds the code of the last response, set by request().
     */
    private int status;

    @Before
    public void startService() {
        // The main screen seeds the login (super@admin.com / 123) and the thresholds (max 99 / min 93).
        TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        service = Robolectric.buildService(LocalService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Sends the request and returns the body; the status code is kept in status.
     */
    private String request(String path, String form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // A form makes the request a POST with a url-encoded body; null sends a GET.
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = http.getResponseCode();
        // HttpURLConnection throws from getInputStream on error codes, so their body comes from
        // the error stream.
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        // The \A delimiter reads the whole body as one token, and an empty body returns "".
        try (Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }

    @Test
    public void servesAssetsInsideTheAssetFolder() throws IOException {
        String page = request("/", null);
        assertEquals(200, status);
        assertTrue(page.contains("loginAction"));
        // A path that climbs above the asset folder with .. answers the same page as the root.
        assertEquals(page, request("/css/../../index.html", null));
        request("/missing.css", null);
        assertEquals(404, status);
    }

    @Test
    public void loginChecksTheStoredCredentials() throws IOException {
        // %40 encodes the @ of the login. A wrong or missing password gives 401, and the right one
        // gives 200.
        request("/loginAction", "username=super%40admin.com&password=wrong");
        assertEquals(401, status);
        request("/loginAction", "username=super%40admin.com");
        assertEquals(401, status);
        request("/loginAction", "username=super%40admin.com&password=123");
        assertEquals(200, status);
    }

    @Test
    public void mobileInfoAnswersBatteryAndThresholds() throws Exception {
        // max is written just before the request to show that it is read at request time; min
        // keeps its seeded 93.
        SharedPref.write("max", "80");
        JSONObject info = new JSONObject(request("/getAllMobileInfo", null));
        assertEquals(200, status);
        assertEquals("40", info.getString("level"));
        assertTrue(info.getBoolean("charging"));
        assertEquals("93", info.getString("min"));
        assertEquals("80", info.getString("max"));
        // No serial link was made, so connected is false.
        assertEquals(false, info.getBoolean("connected"));
    }
}
