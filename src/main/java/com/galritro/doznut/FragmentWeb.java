/*
 * A fragment that shows a WebView with JavaScript turned on, loading the URL passed in its
 * arguments under "Url". A plain WebViewClient keeps link navigation inside the view. On creation
 * it registers itself with ActMain as the back key listener, and onBackKey unregisters it and
 * removes the fragment.
 */
package com.galritro.doznut;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvatix.doznut.R;

/**
 * 외부 링크를 보여주는 웹 레이어
 */
public class FragmentWeb extends Fragment implements FragBackPressedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_web, container, false);
        WebView fragWeb = v.findViewById(R.id.fragWeb);
        fragWeb.getSettings().setJavaScriptEnabled(true);
        fragWeb.setWebViewClient(new WebViewClient());
        // The fragment needs arguments that carry a "Url" string.
        fragWeb.loadUrl(getArguments().getString("Url"));

        ((ActMain) getActivity()).setOnKeyBackPressedListener(this);
        return v;
    }

    @Override
    public void onBackKey() {
        ((ActMain) getActivity()).setOnKeyBackPressedListener(null);
        // The listener is cleared before removal, so ActMain no longer points at this fragment.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
