/*
 * Lets the user set a minimum and a maximum value, stored as strings under the keys "max" and
 * "min" through SharedPref, and shows the stored pair in two text views. On creation it seeds 99
 * and 93 when neither key exists, then displays the stored values. The floating button opens a
 * dialog whose submit button validates both fields, saves them, refreshes the display, closes the
 * dialog and requests an interstitial ad. _Context is set in onAttach, which runs before
 * onCreateView, so SharedPref.init and every dialog receive the attached context.
 */
package com.bridania.regin.wireless.charger.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;
import com.bridania.regin.wireless.charger.activity.TimeLineActivity;
import com.bridania.regin.wireless.charger.phonemanager.utils.AdsUtilsOne;
import com.bridania.regin.wireless.charger.utils.SharedPref;

public class HomeFragment extends Fragment {

    /**
     * Assigned in onAttach and used for SharedPref, the prompt dialog and the error dialogs.
     */
    private Context _Context;
    private FloatingActionButton fab;
    private EditText addMaxEt, addMinEt;
    /**
     * Raw text of the two dialog fields at the last submit press. It is saved exactly as typed, so
     * a value entered as "95.0" is stored and shown as "95.0".
     */
    private String addMin, addmax;
    private TextView max_tv, min_tv;
    private Button addblt_bt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        fab = view.findViewById(R.id.fab);
        max_tv = view.findViewById(R.id.max_et);
        min_tv = view.findViewById(R.id.min_et);

        setFloatingActionButton();

        // SharedPref is initialised before the reads and writes in addMinMaxValue and viewData
        // that follow.
        SharedPref.init(_Context);

        // Seeding runs before viewData, so on a first run the views show 99 and 93 rather than the
        // layout's own text.
        addMinMaxValue();

        viewData();

        return view;
    }

    /**
     * The views change only when both keys are present. If either key is missing, both views keep
     * their current text.
     */
    private void viewData() {
        String maxVal = SharedPref.read("max", null);
        String minVal = SharedPref.read("min", null);

        if (maxVal != null && minVal != null) {
            max_tv.setText(maxVal);
            min_tv.setText(minVal);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        _Context = context;
    }

    private void setFloatingActionButton() {

        //setting fab on click listener
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMaxMinAlert();
            }
        });

    }

    private void addMaxMinAlert() {

        //added prompt view
        View promtpView = LayoutInflater.from(_Context).inflate(R.layout.add_prompt, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
        builder.setView(promtpView);

        addMinEt = promtpView.findViewById(R.id.add_min_et);
        addMaxEt = promtpView.findViewById(R.id.add_max_et);

        // This submit listener is left empty because the button's click handler is replaced after
        // show(). Because setCancelable(false) blocks back presses and outside taps, only cancel
        // or a valid submit closes the dialog.
        builder.setCancelable(false).setPositiveButton("submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //null implementation
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog only dialog is dismissed.
                dialog.cancel();
            }
        });
        // create alert dialog
        final AlertDialog alertDialog = builder.create();
        // show it
        alertDialog.show();

        //overriding the positive button so the dialog stays open on invalid input
        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the dialog's button only after show() has built it, so this step must
        // come after alertDialog.show().
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //getting text from edittext to validate and save it
                addMin = addMinEt.getText().toString();
                addmax = addMaxEt.getText().toString();


                // Non-numeric input makes parseDouble throw. Nothing is saved, an error is shown and
                // the dialog stays open.
                try {
                    // Values are written only when validate returns true. For example, max "98"
                    // with min "90" passes because the difference is 8, while max "98" with min
                    // "95" fails because the difference is 3.
                    if (validate(addmax, addMin, addMaxEt, addMinEt)) {
                        SharedPref.write("max", addmax);
                        SharedPref.write("min", addMin);

                        viewData();

                        alertDialog.dismiss();

                        //showing interstitial ads
                        AdsUtilsOne adsUtils = new AdsUtilsOne(getActivity(), TimeLineActivity.class);
                        adsUtils.getmInterstitialAd(getResources().getString(R.string.interstitial_ad_unit_id));
                    }
                } catch (NumberFormatException e) {
                    showDialog(_Context, "Please type valid Number");
                } catch (Exception ignored){
                }
            }
        });
    }

    //validation it will check value are set properly min < max
    private boolean validate(String max, String min, EditText maxEt, EditText minEt) {
        // Every check runs instead of stopping at the first failure, so several error dialogs can
        // stack and both fields can get inline errors. Each failing check clears valid.
        boolean valid = true;
        if ((!max.equals("")) && (!min.equals(""))) {
            // Because this check already rejects any max at or below min + 5, a max below min also
            // fails here. For example, max "50" with min "60" gives -10, and the later max < min
            // check adds a second dialog.
            if (Double.parseDouble(max) - Double.parseDouble(min) <= 5) {
                valid = false;
                showDialog(_Context, "Difference of Min and Max should be Greater than 5");
            }
        }

        // These checks compare the text exactly. "0" and "100" match, but "0.0" or "100.0" do not.
        if ((min.equals("0")) || (min.equals("100"))) {
            valid = false;
            showDialog(_Context, "Min cannot be zero or 100");
        }

        if ((max.equals("0")) || (max.equals("100"))) {
            valid = false;
            showDialog(_Context, "Max cannot be zero or 100");
        }

        if ((!min.equals("")) && (!max.equals(""))) {
            if (Double.parseDouble(max) < Double.parseDouble(min)) {
                valid = false;
                showDialog(_Context, "Max cannot be less than Min");
            }
        }

        // An empty field gets an inline error and takes focus. When both fields are empty, min's
        // requestFocus runs last and keeps the focus.
        if (max.equals("") || max.length() == 0) {
            maxEt.setError("Please type valid Number");
            maxEt.requestFocus();
            valid = false;
        } else {
            maxEt.setError(null);
        }

        if (min.equals("") || min.length() == 0) {
            minEt.setError("Please type valid Number");
            minEt.requestFocus();
            valid = false;
        } else {
            minEt.setError(null);
        }

        return valid;
    }

    /**
     * Builds a framework (not support-library) alert with a single negative button labelled with
     * the platform's "no" string, which dismisses it. Being static, it depends only on the context
     * passed in.
     */
    public static void showDialog(Context c, String error) {
        new android.app.AlertDialog.Builder(c)
                .setMessage(error)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Defaults are written only when both keys are absent. If just one key exists nothing is
     * written, and viewData then leaves the views unchanged.
     */
    private void addMinMaxValue() {
        String maxVal = SharedPref.read("max", null);
        String minVal = SharedPref.read("min", null);

        if (maxVal == null && minVal == null) {
            SharedPref.write("max", "99");
            SharedPref.write("min", "93");
        }
    }
}
