/*
 * Shows two buttons that each open a fixed product web page. Each click hands the page's address
 * to the system as a view intent, and the system picks an app to show it. The fragment keeps no
 * other state.
 */
package com.bridania.regin.wireless.charger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridania.regin.wireless.charger.R;

public class BuyFragment extends Fragment {

    private Button iphoneBtn, androidBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy, container, false);

        iphoneBtn = view.findViewById(R.id.button_iphone);
        androidBtn = view.findViewById(R.id.button_android);

        // The two listeners differ only in the address they open. startActivity needs the fragment
        // to be attached to an activity when the click arrives.
        iphoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://shop.example/product/wireless-charger-for-iphone/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                // An ACTION_VIEW intent with an http URI lets the system choose whichever
                // installed app handles web links.
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

        androidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://shop.example/product/wireless-charger-android-mobile/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return view;
    }
}
