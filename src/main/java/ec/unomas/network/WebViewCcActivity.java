/*
 * Hosts a card-payment page in a WebView. It loads the "url" extra with JavaScript enabled and
 * titles the action bar from the "title" extra or the card string. It also exposes an
 * AndroidFunction object through which the page can show toasts or close this screen. The action
 * bar's up button closes it as well.
 */
package ec.unomas.network;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WebViewCcActivity extends AppCompatActivity {

    private NETWORK root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_cc);

        root = (NETWORK)getApplication();

        String deftxt = getResources().getString(R.string.credit_or_debit_card);
        // Falls back to the card string only when the "title" extra is absent, not when it is
        // present but empty.
        String txt = (getIntent().hasExtra("title")) ? getIntent().getStringExtra("title") : deftxt ;
        setToolbar(txt);

        WebView wv = findViewById(R.id.webview);
        String final_url = getIntent().getStringExtra("url");
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new MyWebViewClient());
        wv.setWebChromeClient(new MyWebChrome());
        // Page scripts reach the inner class under this name, for example
        // AndroidFunction.showToast("Paid"); only methods marked @JavascriptInterface are
        // callable.
        wv.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
        wv.loadUrl(final_url);
    }

    /**
     * Mostly defers to WebViewClient's defaults, so links open inside this WebView; onPageFinished
     * deliberately does nothing.
     */
    private static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /**
     * Each returns false, so the WebView shows its own dialog and hands the user's answer back to
     * the page's script, which waits for it.
     */
    private static class MyWebChrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }
    }

    /**
     * An inner, non-static class, so finishAndReload can call this activity's finish.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Only finishes this activity; nothing here reloads anything.
         */
        @JavascriptInterface
        public void finishAndReload(){
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up arrow, which closes the screen like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbar(String txt){
        // Inflated with no parent because the action bar takes it as its custom view below.
        View customNav = getLayoutInflater().inflate(R.layout.custom_action_bar_layout1, null);
        TextView title = customNav.findViewById(R.id.toolbar_title);
        title.setText(txt);
        TextView pretty_title = customNav.findViewById(R.id.toolbar_subtitle);
        // The subtitle is always the upper-cased card string, whatever title was passed in.
        pretty_title.setText(getResources().getString(R.string.credit_or_debit_card).toUpperCase());
        ActionBar actionBar = getSupportActionBar();
        // Hides the default title and shows the custom view instead; this relies on the theme
        // providing a support action bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setCustomView(customNav);
    }

}
