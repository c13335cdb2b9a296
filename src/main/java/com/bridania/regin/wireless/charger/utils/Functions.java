/*
 * Builds NanoHTTPD responses for the web server: assets read from the APK, a login that records a
 * Session per client ip, and a JSON snapshot of the battery, thresholds and link status.
 * Credentials and thresholds come from SharedPref, which must be initialised first.
 */
package com.bridania.regin.wireless.charger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridania.regin.wireless.charger.server.Session;
import com.bridania.regin.wireless.charger.service.LocalService;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * The web server's answers: asset files, the login and the phone's state as JSON.
 */
public class Functions {

    /**
     * Serves an asset with the given MIME type and sizes the response by available() on the
     * freshly opened stream. Any IOException, including a missing asset, gives 404.
     */
    public static Response readFile(Context context, String fileName, String mimeType) {
        try {
            InputStream in = context.getAssets().open(fileName);
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mimeType, in, in.available());
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
    }

    /**
     * Checks the posted username and password against the stored login and keeps one Session for
     * the client's ip on a match.
     */
    public static Response logIn(Context context, ArrayList<Session> sessions, IHTTPSession session, String ip) {
        Map<String, String> params;
        try {
            // parseBody has to run before getParms for POSTed form fields to appear. A parse
            // failure answers 400 with the exception text.
            session.parseBody(new HashMap<String, String>());
            params = session.getParms();
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
        String username = params.get("username");
        String password = params.get("password");
        // A missing field, a mismatch or no stored login all give 401.
        if (username == null || password == null || !username.equals(SharedPref.read("username", null))
                || !password.equals(SharedPref.read("password", null))) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT,
                    "Wrong username or password");
        }
        // A repeat login from a known ip answers OK without adding a second Session.
        for (Session s : sessions) {
            if (s.getIp().equals(ip)) {
                return NanoHTTPD.newFixedLengthResponse("OK");
            }
        }
        sessions.add(new Session(ip));
        return NanoHTTPD.newFixedLengthResponse("OK");
    }

    public static Response getAllMobileInfo(Context context, IHTTPSession session, String ip) {
        // The context must be the LocalService itself, whose battery level and link status fill
        // the reply.
        LocalService service = (LocalService) context;
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            JSONObject json = new JSONObject();
            json.put("level", service.getBatterLevel(context));
            // Only an exact CHARGING status counts, so a full battery reports false.
            json.put("charging", battery != null && battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    == BatteryManager.BATTERY_STATUS_CHARGING);
            // The thresholds go out as stored strings; with org.json a null value leaves the key
            // out.
            json.put("min", SharedPref.read("min", null));
            json.put("max", SharedPref.read("max", null));
            json.put("connected", service.showStatusOfSystemConnectedorNotInWebServer());
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
    }
}
