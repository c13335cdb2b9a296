/*
 * Stores an Activity and a target activity class from the constructor. The only method with a body
 * is beginSecondActivity, which launches the class it is given, through an explicit Intent, from
 * the activity it is given.
 */
package com.bridania.regin.wireless.charger.phonemanager.utils;

import android.app.Activity;
import android.content.Intent;

public class AdsUtilsOne {

    private Class activityClass;
    private Activity activity;

    public AdsUtilsOne(Activity activity, Class activityclass) {
        this.activity = activity;
        this.activityClass = activityclass;
    }

    public void getmInterstitialAd(String adsIds) {

    }

    private void requestNewInterstitial() {



    }

    private void showAds() {

    }

    /**
     * Takes its arguments instead of reading the fields, so the stored pair is not used here.
     */
    private void beginSecondActivity(Activity activity, Class activityClass) {

        Intent intent = new Intent(activity, activityClass);
        activity.startActivity(intent);
    }

    private void disPlayAds() {

    }
}
