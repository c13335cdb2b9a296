/*
 * Displays the device's Wi-Fi IPv4 address as an underlined http link on port 8080, beside fixed
 * login text. The address comes from the Wi-Fi manager's current connection info and is formatted
 * into dotted form before the HTML is built.
 */
package com.bridania.regin.wireless.charger.fragment;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.regin.wireless.charger.R;

public class WebServerFragment extends Fragment {

    public static final String HTTP = "<u>http://";
    public static final String PORT = ":8080</u>";
    private TextView ip_tv;
    private TextView emailTv;
    private TextView passwordTv;
    private String ip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_server, container, false);

        ip_tv = view.findViewById(R.id.ip_tv);
        emailTv = view.findViewById(R.id.email);
        passwordTv = view.findViewById(R.id.password);

        emailTv.setText("Email: admin@server.example");
        passwordTv.setText("Password: PASSWORD_PLACEHOLDER");

        ip_tv.setText(Html.fromHtml(HTTP + getIp() + PORT));

        return view;
    }

    private String getIp() {
        try {
            final WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            // ip keeps its previous value
        }

        return ip;
    }
}
