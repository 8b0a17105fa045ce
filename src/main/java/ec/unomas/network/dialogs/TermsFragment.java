/*
 * Shows a full web page inside a styled dialog, loading the web_url string plus the slug argument,
 * with a close button that dismisses it.
 */
package ec.unomas.network.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import ec.unomas.network.R;

/**
 * Dialog that shows the web page named by the "slug" argument ({web_url}{slug}), e.g. the terms of
 * use or the privacy policy in the session language.
 */
public class TermsFragment extends DialogFragment {

    public TermsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        WebView webview = rootView.findViewById(R.id.webview);
        // A WebViewClient keeps clicked links inside this WebView instead of passing them to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        // The slug is appended directly, so a slug of terms yields {web_url}terms.
        webview.loadUrl(getString(R.string.web_url) + getArguments().getString("slug"));

        rootView.findViewById(R.id.close_btn).setOnClickListener(v -> dismiss());
        return rootView;
    }
}
