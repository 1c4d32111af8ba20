/*
 * Shows a URL in a WebView, loading URLs that end in ".pdf" (any case) through the Google Docs
 * viewer, and hides the layout's PDF view. A custom WebChromeClient handles pop-up windows and
 * file uploads: a pop-up's link either opens a PdfFragment on top or is loaded in the main
 * WebView, and file choosers start an activity whose result returns through onActivityResult to
 * the stored callback. The title from the arguments is shown on resume, and the activity title
 * saved in onCreate is put back on detach.
 */
package com.dravedex.guias.alpelupe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.barteksc.pdfviewer.PDFView;
import com.dravedex.guias.alpelupe.widget.TouchWebView;
import com.dravedex.guias.descubremurcia.R;

import listener.MapItemListener;

public class FragmentWebview extends BaseFragment implements MapItemListener {

    private String url = null;
    private String title = null;

    private CharSequence titleText = null;

    private TouchWebView webView;
    private PDFView pdfView;

    public ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> fileCallback;

    /**
     * The URL is kept in the arguments; onCreate reads it and falls back to "" for the missing
     * title.
     */
    public static Fragment newInstance(String url){
        Fragment f = new FragmentWebview();

        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    public static Fragment newInstanceWithTitle(String url, String title){
        Fragment f = new FragmentWebview();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void setupViews() {
        pdfView = rootView.findViewById(R.id.pdfView);
        webView = rootView.findViewById(R.id.webView);

        webView.setVisibility(View.VISIBLE);
        pdfView.setVisibility(View.GONE);

        // Cache and history are cleared every time the views are set up, so each load starts
        // fresh.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        // Supporting multiple windows is what makes the WebView call onCreateWindow below for
        // pop-ups.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new MyWebChromeClient());
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onPageResumed() {
        // The title is "" when the fragment was made with newInstance.
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, title, true);
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(FragmentWebview.this.requireContext());
            // The new WebView is added as a child of the requesting view and handed back through
            // the transport; sendToTarget completes the pop-up request.
            view.addView(newWebView);
            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Unlike onCreate, this check is case-sensitive, so a link ending ".PDF" goes
                    // to the main WebView. webView here is the fragment's field, not the pop-up's
                    // view parameter.
                    if (url.endsWith(".pdf")) {
                        Fragment f = PdfFragment.newInstance(url);

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.frameLayout, f);
                        ft.addToBackStack("FramentWebview"); //name can be null
                        ft.commit();
                    } else {
                        webView.loadUrl(url);
                    }
                    // Returning true keeps the pop-up WebView from loading the URL as well.
                    return true;
                }
            });

            return true;
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Called on Android 5.0 (API 21) and above

            // make sure there is no pending callback
            if (FragmentWebview.this.filePathCallback != null) {
                // A pending callback is answered with null so the earlier request finishes before
                // the new one replaces it.
                FragmentWebview.this.filePathCallback.onReceiveValue(null);
                FragmentWebview.this.filePathCallback = null;
            }

            FragmentWebview.this.filePathCallback = filePathCallback;

            // create the file chooser intent
            Intent chooserIntent = fileChooserParams.createIntent();

            try {
                // Request code 100 is matched in onActivityResult on API 21 and above.
                startActivityForResult(chooserIntent, 100);
            } catch (ActivityNotFoundException e) {
                // Without a chooser app the callback is dropped and false tells the WebView no
                // chooser was shown.
                FragmentWebview.this.filePathCallback = null;
                Toast.makeText(FragmentWebview.this.requireContext(),
                        "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;

        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

        }

        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // On API 21 and above only request 100 is handled and any other code is ignored; below 21
        // only request 1 is handled and any other code shows the failure toast.
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == 100) {
                if (filePathCallback == null) return;
                // parseResult turns the chooser's result into the Uri array the page's callback
                // expects; the callback is then cleared so it is answered only once.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            }
            else return;
        }
        else if (requestCode == 1) {
            if (fileCallback == null) return;
            Uri result = null;
            // A cancelled or empty result sends null, which still completes the page's upload
            // request.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
        else Toast.makeText(FragmentWebview.this.requireContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are expected from the factory methods; missing keys fall back to "".
        String url = args.getString("url", "");
        String title = args.getString("title", "");

        this.url = url;
        this.title = title;
        // The activity title is kept here so onDetach can show it again in the title bar.
        this.titleText = getActivity().getTitle();

        // Example: a URL ending ".PDF" matches after lower-casing and is appended to the Google
        // Docs viewer address, so the WebView renders it.
        if (url.toLowerCase().endsWith(".pdf")) {
            this.url = "https://docs.google.com/gview?embedded=true&url=" + this.url;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layoutId = R.layout.fragment_webview;
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // titleText comes from the activity title read in onCreate; this throws if that title was
        // null. mainActivity is null when the host is ActivityArticulo, which has no title bar here.
        if (mainActivity != null)
            mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, titleText.toString(), true);
    }

}
