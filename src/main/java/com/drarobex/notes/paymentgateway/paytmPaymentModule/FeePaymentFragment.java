/*
 * Shows the fee payment page in an embedded WebView. newInstance stores two strings in the
 * fragment arguments, onCreate reads them back into fields, and onViewCreated builds the WebView
 * once the layout from onCreateView exists. setupWebView ties a progress bar to page loading, logs
 * load and SSL errors, and wipes cached data and history. It then loads the pay-fee path for the
 * first argument, or for the signed-in user's login id when that argument is empty.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeePaymentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeePaymentFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These are filled from the arguments Bundle in onCreate, so the values survive the system
     * recreating the fragment, which constructor parameters would not.
     */
    private String param1;
    private String param2;

    private OnFragmentInteractionListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why
     * parameters travel through newInstance and the arguments Bundle instead.
     */
    public FeePaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FeePaymentFragment.
     */
    public static FeePaymentFragment newInstance(String param1, String param2) {
        FeePaymentFragment fragment = new FeePaymentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the constructor is used directly, both fields stay
        // null.
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fee_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView(view);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View view) {
        // The progress bar is declared final so the anonymous WebViewClient below can capture it.
        WebView webView = (WebView) view.findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar4);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of every page load and hidden at its end, so each navigation
                // inside the payment flow shows the spinner again.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors are only logged; the page and progress bar are left as the WebView leaves
                // them.
                super.onReceivedError(view, request, error);
                UoloLogger.debug("-----Failure Url------- :", error.toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the request, so a page with a
                // certificate error does not load; the error is only logged here.
                super.onReceivedSslError(view, handler, error);
                UoloLogger.debug("-----SSL Error----- :", error.toString());
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport zooms the page out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Enables the page's localStorage and sessionStorage APIs.
        webView.getSettings().setDomStorageEnabled(true);
        // Clearing SSL choices, form data, the cache including disk files and the history means
        // each opening starts without data left by an earlier load in this WebView.
        webView.clearSslPreferences();
        webView.setScrollbarFadingEnabled(true);
        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        String feesUrl;
        // param1 must be non-null here because isEmpty is called on it; an empty string falls back
        // to the login id from NoteUtils.
        if (!param1.isEmpty())
            feesUrl = "https://app.schoolportal.example/paytmpay/pay-fee/" + param1;
        else
            feesUrl = "https://app.schoolportal.example/paytmpay/pay-fee/" + NoteUtils.getLoginId(App.getInstance());
        UoloLogger.debug("----------FeePaymentUrl-----------", feesUrl);
        webView.loadUrl(feesUrl);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
