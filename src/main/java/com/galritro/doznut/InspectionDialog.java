/*
 * A title-less dialog about service maintenance that shows a localized title, the given end date
 * and content text, and a confirm button. Pressing confirm dismisses the dialog and, when the
 * context is an Activity, finishes that activity.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

// 점검 안내 창
class InspectionDialog extends Dialog {

    InspectionDialog(final Context context, String endDate, String content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_inspection);

        ClsLang lang = new ClsLang(context);
        // Each label uses the ClsLang text when it is non-empty and a Korean default otherwise.
        String title = lang.getLang("inspection_title");
        ((TextView) findViewById(R.id.inspection_title)).setText("".contentEquals(title) ? "서비스 점검 안내" : title);
        ((TextView) findViewById(R.id.inspection_end_date)).setText(endDate);
        ((TextView) findViewById(R.id.inspection_content)).setText(content);

        TextView confirm = findViewById(R.id.inspection_confirm);
        // getLang runs twice here, and each call parses the stored language JSON again.
        confirm.setText("".contentEquals(lang.getLang("confirm")) ? "확인" : lang.getLang("confirm"));
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // With a non-Activity context, confirming only dismisses the dialog.
                if (context instanceof Activity) ((Activity) context).finish();
            }
        });
    }
}
