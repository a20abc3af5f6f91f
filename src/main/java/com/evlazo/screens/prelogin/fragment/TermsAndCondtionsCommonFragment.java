/*
 * Shows one legal document in a WebView: the TERMS argument from the terms pager adapter selects
 * the terms page when true and the privacy page when false.
 */
package com.evlazo.screens.prelogin.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlazo.R;

public class TermsAndCondtionsCommonFragment extends Fragment {
    private WebView termsWebview;
    private Boolean termsTabs;

    public TermsAndCondtionsCommonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_and_conditions_common, container, false);
        // Read in onCreateView so that it is set before onViewCreated uses it; getArguments must
        // not be null, so the fragment needs the bundle that the adapter supplies.
        termsTabs = getArguments().getBoolean("TERMS");
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        termsWebview = (WebView) view.findViewById(R.id.terms_and_condition_webview);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            termsWebview.setWebViewClient(new WebViewClient());
        // The Boolean is unboxed here; onCreateView has already assigned it before this method
        // runs.
        if(termsTabs)
            termsWebview.loadUrl("http://learning-portal.example/terms");
        else
            termsWebview.loadUrl("http://learning-portal.example/privacy");
    }
}
