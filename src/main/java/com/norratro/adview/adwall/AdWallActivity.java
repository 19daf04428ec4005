package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.R;
import com.galsanix.vividruntime.launcher.ViewIds;

/**
 * The offer wall that AdWallLauncher opens: lists the offers of the ad networks, coin offers
 * (type 1) from AppCircle and SponsorPay or unlock offers (type 2) from SponsorPay, and hands the
 * one the user taps to its wall, which accepts it for the app id and the session of the cookie
 * URL given in the intent.
 */
public class AdWallActivity extends Activity implements AdUpdateListener, AdapterView.OnItemClickListener {

    /** The ad networks' keys of this build. */
    static final String APPCIRCLE_KEY = "YOUR_APPCIRCLE_KEY";
    static final String APPCIRCLE_SECRET = "YOUR_APPCIRCLE_SECRET";
    public static final String SPONSORPAY_APP_ID = "YOUR_SPONSORPAY_APP_ID";
    public static final String SPONSORPAY_SECRET = "YOUR_SPONSORPAY_SECRET";

    private static String appId = "";

    static String cookieUrl = "";

    private AppCircleWall appCircleWall = null;

    private SponsorPayWall sponsorPayWall = null;

    private SponsorPayUnlockWall unlockWall = null;

    private ArrayAdapter<AdItem> adapter;

    /**
     * The app id of the wall last opened.
     */
    public static String getAppId() {
        return appId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        appId = intent.getStringExtra("appId");
        cookieUrl = intent.getStringExtra("cookieUrl");
        String orientation = intent.getStringExtra("orientation");
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        adapter = new ArrayAdapter<AdItem>(this, R.layout.ad_item, ViewIds.adText) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AdItem item = getItem(position);
                ((ImageView) row.findViewById(ViewIds.adIcon)).setImageBitmap(item.getIcon());
                ((TextView) row.findViewById(ViewIds.adText)).setText(item.getTitle() + "\n" + item.getDescription());
                ((TextView) row.findViewById(ViewIds.adPayout)).setText(item.getPayout());
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);

        if (intent.getIntExtra("type", 1) == 2) {
            unlockWall = new SponsorPayUnlockWall(this, SPONSORPAY_APP_ID, SPONSORPAY_SECRET);
            SponsorPayUnlockWall.setListener(this);
            SponsorPayUnlockWall.preload(this);
        } else {
            appCircleWall = new AppCircleWall(this, APPCIRCLE_KEY, APPCIRCLE_SECRET);
            appCircleWall.setListener(this);
            sponsorPayWall = new SponsorPayWall(this, SPONSORPAY_APP_ID, SPONSORPAY_SECRET);
            SponsorPayWall.addListener(this);
            SponsorPayWall.preload(this);
        }
        onAdUpdated();
    }

    /**
     * Lists the walls' offers anew.
     */
    @Override
    public void onAdUpdated() {
        adapter.clear();
        if (unlockWall != null) {
            adapter.addAll(unlockWall.getOffers());
        } else {
            adapter.addAll(appCircleWall.getOffers());
            adapter.addAll(sponsorPayWall.getOffers());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.getItem(position).handleClick();
    }

    /**
     * Frees the wall's listener slot for the next wall.
     */
    @Override
    protected void onDestroy() {
        SponsorPayWall.removeListener(this);
        if (SponsorPayUnlockWall.listener == this) {
            SponsorPayUnlockWall.listener = null;
        }
        super.onDestroy();
    }
}
