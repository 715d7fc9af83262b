/*
 * Chrome client for the app's web view that confirms JavaScript alerts silently and shows
 * fullscreen content in a black holder laid over the activity's decor view. All state is static,
 * so every instance shares one custom view, and the activity is whichever was passed to the most
 * recently built instance. onShowCustomView records the orientation and callback; onHideCustomView
 * removes the holder, reports the view hidden and restores that orientation.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

class WbChromeClient  extends WebChromeClient {

    private static FullscreenHolder mFullscreenContainer;
    private static CustomViewCallback mCustomViewCallback;
    private static View mCustomView;
    private static int mOriginalOrientation;
    private static Activity mActivity;
    WbChromeClient(Activity act){
        mActivity = act;
    }



    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        // Confirms with no dialog so page script continues at once; returning true tells the
        // WebView the alert was handled.
        result.confirm();

        return true;

    } // end onJsAlert.


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request is told it is hidden straight away.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        } // end if.

        mOriginalOrientation = mActivity.getRequestedOrientation();

        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mActivity);
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCallback = callback;
        mActivity.setRequestedOrientation(mOriginalOrientation);

    } // end onShowCustomView.


    @Override
    public void onHideCustomView() {

        // Hiding with no custom view shown does nothing, so repeated hide calls are harmless.
        if (mCustomView == null) {
            return;
        } // end if.

        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);

    } // end onHideCustomView.


    /**
     * Full-screen black container that holds the custom view.
     */
    public class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every touch so it does not reach the web view underneath.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

    } // end class FullscreenHolder.


} // end class WbChromeClient.
