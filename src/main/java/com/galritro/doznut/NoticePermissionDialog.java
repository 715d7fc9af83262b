/*
 * A first-run dialog that lists the optional storage, camera and location permissions in fixed
 * Korean text. Confirming saves "Y" through ClsSetting.setCheckNoticePermission and then dismisses
 * the dialog.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

// 최초 실행 시 앱 접근 권한 안내 창
class NoticePermissionDialog extends Dialog {

    NoticePermissionDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice_permission);

        ((TextView) findViewById(R.id.notice_permission_title)).setText("앱 접근 권한 안내");
        ((TextView) findViewById(R.id.notice_permission_content)).setText(
                "[선택 접근 권한]\n- 저장공간: 사진 업로드, 파일 다운로드\n- 카메라: 사진 촬영 후 업로드\n- 위치: 지도 서비스\n\n선택 접근 권한은 동의하지 않아도 앱을 이용할 수 있습니다.");

        TextView confirm = findViewById(R.id.notice_permission_confirm);
        confirm.setText("확인");
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is saved only on confirm, and the dialog stays cancelable, so closing
                // it with the back key leaves the flag unset.
                new ClsSetting(context).setCheckNoticePermission("Y");
                dismiss();
            }
        });
    }
}
