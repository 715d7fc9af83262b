/*
 * A loading dialog with no title and a transparent window background that shows the
 * dialog_progress layout.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.belvatix.doznut.R;

// 로딩 창
class CustomProgressDialog extends Dialog {

    CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        // The back key and outside touches can't close it; only Loding_End or dismiss does.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Dismisses only while showing, so repeated calls do nothing.
     */
    public void Loding_End() {
        if (isShowing()) {
            dismiss();
        }
    }
}
