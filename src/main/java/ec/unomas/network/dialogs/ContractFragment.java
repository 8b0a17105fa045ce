/*
 * A dialog that shows a contract web page built from the user data passed in its arguments. Accept
 * calls the host activity's registrar, and cancel calls distroy when the host is JoinActivity;
 * both then dismiss the dialog. JavaScript is enabled and the page gets a bridge named
 * "AndroidFunction". Through that bridge the page can open a TermsFragment whose slug depends on
 * the session language. The "activity" argument decides which activity class is cast to and
 * called.
 */
package ec.unomas.network.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.R;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;

public class ContractFragment extends DialogFragment {

    private String host;
    private String activity;
    SessionManager session;
    private User usuario;

    public ContractFragment() {
        usuario = new User();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contract, container, false);

        WebView webview = (WebView) rootView.findViewById(R.id.webview);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the user id is copied from the session.
        usuario.setId(user.get("_id"));

        host = getString(R.string.web_url);

        activity = getArguments().getString("activity");

        String cedula = getArguments().getString("cedula");
        String first_name = getArguments().getString("first_name");
        String last_name = getArguments().getString("last_name");
        String estado_civil = getArguments().getString("estado_civil");
        String city = getArguments().getString("city");
        String address = getArguments().getString("address");

        // A slash becomes a hyphen, so "Calle 5/B" is sent as "Calle 5-B". A missing city or
        // address argument makes these calls throw NullPointerException.
        city = city.replace("/","-");
        address = address.replace("/","-");

        Button cancel = (Button) rootView.findViewById(R.id.cancel_action);

        // Only a JoinActivity host gets distroy(); every host has the dialog dismissed.
        cancel.setOnClickListener(v -> {
            if(activity.equals("JoinActivity"))
                ((JoinActivity)getActivity()).distroy();
            dismiss();
        });

        Button accept = (Button) rootView.findViewById(R.id.action_accept);

        accept.setOnClickListener(v -> {
            send();
        });

        // Path segments in order: cedula, first name, last name, estado_civil, city, address, each
        // encoded so that a "#" or "?" stays in its segment.
        String URL = host+"contract/network/join/"+Uri.encode(cedula)+"/"+Uri.encode(first_name)+"/"+Uri.encode(last_name)+"/"+Uri.encode(estado_civil)+"/"+Uri.encode(city)+"/"+Uri.encode(address);

        // JavaScript must be on, both for the page and for the "AndroidFunction" bridge added
        // below to be callable.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChrome());
        webview.addJavascriptInterface(new JavaScriptInterface(getActivity()), "AndroidFunction");
        webview.loadUrl(URL);

        return rootView;
    }

    /**
     * An "InvitedActivity" host is also cast to JoinActivity. Any other value skips registration
     * and only dismisses the dialog.
     */
    private void send() {
        if(activity.equals("JoinActivity"))
            ((JoinActivity) getActivity()).registrar();
        else if(activity.equals("SignUpActivity"))
            ((SingupActivity) getActivity()).registrar();
        else if(activity.equals("InvitedActivity"))
            ((JoinActivity) getActivity()).registrar();
        dismiss();
    }

    /**
     * Defers to the default WebViewClient behaviour, so links in the page load inside this
     * WebView.
     */
    private static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view,  request, error);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /**
     * Returning true tells the WebView the dialog was handled, so the page's alert, confirm and
     * prompt calls show no native dialog.
     */
    private static class MyWebChrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return true;
        }
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return true;
        }
    }

    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Open the success guide dialog from the web page */
        @JavascriptInterface
        public void abrirGuiaDelExito() {
                TermsFragment alert = new TermsFragment();
                Bundle args = new Bundle();
                // The slug ends with the session language: "es" gives "guia_del_exito_es". session
                // is set in onCreateView before the page loads.
                args.putString("slug", "guia_del_exito_"+session.getLang());
                alert.setArguments(args);
                alert.show(getActivity().getSupportFragmentManager(), "guia_del_exito");
        }
    }
}
