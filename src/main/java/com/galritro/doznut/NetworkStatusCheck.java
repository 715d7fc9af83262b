/*
 * Reacts to connectivity-change broadcasts while this app's process is in the foreground.
 * onReceive filters by process state and action, then networkCheck posts work that asks ClsDn for
 * the connection status. When that status is false, it shows a non-cancellable dialog whose texts
 * come from ClsLang. The confirm button dismisses the dialog and runs networkCheck again, so the
 * check repeats for as long as the status stays false; the finish button dismisses it and calls
 * finshApp.
 */
package com.galritro.doznut;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.List;

public class NetworkStatusCheck extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("NetworkStatusCheck", "onReceive");
        // The foreground test gates everything, so broadcasts that arrive while the app is in the
        // background show nothing.
        if (isRunningProcess(context, context.getPackageName())) {
            // Any exception from reading the action or running the check is caught and logged
            // here, so onReceive itself never throws.
            try {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    networkCheck(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void networkCheck(final Context context) {
        Log.d("NetworkStatusCheck", "networkCheck");
        // The Handler binds to the looper of the calling thread, and posting defers building the
        // dialog until after this call returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                ClsDn dn = new ClsDn(context);
                dn.dnLog("d","networkChange");
                // Only a false status leads to the dialog; a true status ends the check with
                // nothing shown.
                if (!dn.getNetworkConnectionStatus()) {
                    final Dialog dialog = new Dialog(context);
                    final ClsLang lang = new ClsLang(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.network_check, new RelativeLayout(context), false);
                    TextView pushMsgTitle = dialogLayout.findViewById(R.id.pushMsgTitle);
                    TextView networkStatusRestartBtn = dialogLayout.findViewById(R.id.networkStatusRestartBtn);
                    TextView networkStatusEndBtn = dialogLayout.findViewById(R.id.networkStatusEndBtn);
                    pushMsgTitle.setText(lang.getLang("network_status_check"));
                    networkStatusRestartBtn.setText(lang.getLang("confirm"));
                    networkStatusEndBtn.setText(lang.getLang("finish"));
                    networkStatusRestartBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing before rechecking keeps at most one dialog from this path
                            // on screen, and a fresh one appears if the status is still false.
                            dialog.dismiss();
                            networkCheck(context);
                        }
                    });
                    networkStatusEndBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dn.finshApp();
                        }
                    });
                    // Removing the title must happen before setContentView, which Dialog requires.
                    // Outside touches and back presses are both disabled, so the user must pick
                    // one of the two buttons.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(dialogLayout);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Scans every running app process and returns true when any entry with the given process name
     * has foreground importance. A name match at a lower importance still yields false.
     */
    private static boolean isRunningProcess(Context context, String packageName) {
        Log.d("NetworkStatusCheck", "isRunningProcess");
        boolean isRunningForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : list) {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && app.processName.equals(packageName)) {
                isRunningForeground = true;
            }
        }
        return isRunningForeground;
    }
}
