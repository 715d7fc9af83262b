/*
 * Splash screen: it shows a launch image loaded through ClsDnApi, then after 2000 ms opens ActMain
 * and closes itself. If the launching intent carried a "pushData" map, that map is passed on to
 * ActMain.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import java.util.HashMap;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class ActIntro extends AppCompatActivity {

    /**
     * Set in onCreate; onDestroy clears it only while it still points to this instance, so the
     * reference held by a newer instance is not wiped.
     */
    static Activity introAct = null;
    private HashMap<String, String> pushData = new HashMap<String, String>();

    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_intro);

        introAct = this;

        NetworkImageView img = (NetworkImageView)findViewById(R.id.introImage);
        ClsDnApi dnApi = new ClsDnApi(this);

        dnApi.getLaunchImg(img,"N");

        // This is an unchecked cast of the extra; if the extra is missing, the value is null and
        // ActMain opens without push data.
        pushData = (HashMap<String, String>)getIntent().getSerializableExtra("pushData");

        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(pushData != null){
                    startActivity(new Intent(getApplicationContext(), ActMain.class).putExtra("pushData", pushData));
                }else {
                    startActivity(new Intent(getApplicationContext(), ActMain.class));
                }
                // Passing 0 and 0 turns off the transition animation between the splash and the
                // main screen.
                overridePendingTransition(0, 0);
                finish();
                    }
        }, 2000);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0); // 회전 등으로 다시 만들어지면 새 화면이 이어받는다
        if (introAct == this) introAct = null;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        if (handler != null) {
            handler.removeMessages(0); // 마지막 runnable 제거
        }
    }
}
