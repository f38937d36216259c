/*
 * Fragment that loads a URL passed through newInstance in a WebView and hands SSL errors to
 * DTCA2_SslAlertDialog; a return button reports to an optional listener.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 指定の URL を WebView で表示する Fragment.
 * Use the {@link DTCA2_WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DTCA2_WebViewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mUrl;
    private OnDTCA2_WebViewFragmentListener mListener;

    public interface OnDTCA2_WebViewFragmentListener {
        void onReturnButton();
    }

    public void setOnListener(OnDTCA2_WebViewFragmentListener l) {
        mListener = l;
    }

    /**
     * The URL goes into the arguments bundle so it survives recreation; onCreate reads only this
     * first argument and needs the bundle to be present.
     */
    public static DTCA2_WebViewFragment newInstance(String url, String param2) {
        DTCA2_WebViewFragment fragment = new DTCA2_WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getArguments().getString(ARG_PARAM1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dtca2_web_view, container, false);

        WebView webView = v.findViewById(R.id.webView);
        // With a WebViewClient set, links open inside this WebView instead of leaving to another
        // app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // super is not called, so the default cancel does not happen; the dialog gets the
                // error's handler, and the load's outcome is left to it.
                new DTCA2_SslAlertDialog(handler, getActivity()).show();
            }
        });
        // The load runs in onCreateView, so each recreation of the view loads the URL again.
        webView.loadUrl(mUrl);

        //[戻る]ボタン
        v.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the button does nothing.
                if (mListener != null) {
                    mListener.onReturnButton();
                }
            }
        });
        return v;
    }
}
