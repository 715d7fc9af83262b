/*
 * Builds a modal, non-cancellable dialog from a custom layout and exposes setters for its title,
 * body and two button labels. Callers attach click handlers through the public button fields, then
 * call showDialog, which first ends the progress indicator if it is showing, and closeDialog to
 * dismiss.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

class DnDialog {
    
    private Dialog dialog;
    private CustomProgressDialog progressDialog;
    public TextView btnConfirm, btnCancle;
    private TextView txtTitle = null, txtBody = null;
    private Context dialogCon;

    /**
     * Every field starts null here, so each null check below always passes and the views come from
     * the freshly inflated layout.
     */
    DnDialog(Context con) {
        if (dialogCon == null) {
            dialogCon = con;
        }

        // The throwaway LinearLayout parent lets inflate resolve the root's layout parameters,
        // while false keeps the view unattached so setContentView can take it.
        View v = ((LayoutInflater) dialogCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.custom_dialog, new LinearLayout(dialogCon), false);

        if (txtTitle == null) {
            txtTitle = (TextView) v.findViewById(R.id.txt_title);
        }

        if (txtBody == null) {
            txtBody = (TextView) v.findViewById(R.id.txt_body);
        }

        if (btnCancle == null) {
            btnCancle = (TextView) v.findViewById(R.id.btn_cancle);
        }

        if (btnConfirm == null) {
            btnConfirm = (TextView) v.findViewById(R.id.btn_confirm);
        }

        progressDialog = new CustomProgressDialog(con);
        dialog = new Dialog(dialogCon);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both calls block back-press and outside-touch dismissal, so the dialog closes only
        // through closeDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The transparent window background lets the layout's own background and shape show
        // through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(v);
        // Set after setContentView so the window spans the screen width and wraps its height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    public void setBody(String body) {
        txtBody.setText(body);
    }

    public void setConfirmBtn(String confirmTxt) {
        btnConfirm.setText(confirmTxt);
    }

    public void setCancelBtn(String cancleTxt) {
        btnCancle.setText(cancleTxt);
        // Shows the cancel button, undoing any earlier hideCancleBtn.
        btnCancle.setVisibility(View.VISIBLE);
    }

    public void showDialog() {
        // Only a progress indicator that is currently showing gets ended.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgressDialog();
        }

        dialog.show();
    }

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        progressDialog.Loding_End();
    }

    public void hideCancleBtn() {
        btnCancle.setVisibility(View.GONE);
    }
}
