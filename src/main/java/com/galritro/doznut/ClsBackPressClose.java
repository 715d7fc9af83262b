/*
 * Implements press-back-twice-to-exit. The first press, or any press more than 2000 ms after the
 * stored time, saves the current time and shows a toast. The toast text comes from ClsLang, or a
 * Korean default when that text is empty. A second press within the window finishes the activity.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.widget.Toast;

/*****************************************************************************************************************************
 * 기능
 *     - 뒤로 버튼 두번 클릭 시 종료
 ****************************************************************************************************************************/
public class ClsBackPressClose {
    private long backKeyPressedTime = 0;
    private Activity activity;

    public ClsBackPressClose(Activity _activity) {
        activity = _activity;
    }

    public void onBackPressedMain() {
        // Example: a press at t=10000 stores 10000; a press at 11500 is not above 12000, so it
        // skips this block and finishes.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            String msg = new ClsLang(activity).getLang("back_press_close");
            Toast.makeText(activity, "".contentEquals(msg) ? "'뒤로' 버튼을 한번 더 누르시면 종료됩니다." : msg, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.finish();
    }
}
