/*
 * Shows a URL in a dialog fragment that holds a toolbar, a WebView with JavaScript turned on, and
 * a thin progress bar. showUrl opens http, https and app-asset links in the dialog after adjusting
 * the URL, and hands any other URL to an ACTION_VIEW intent. The URL is stored with setUrl and
 * loaded in onStart, with assets read as HTML strings; onStop stops loading. Back steps through
 * WebView history before closing, and links inside the page that use other schemes are handed to
 * external apps.
 */
package com.dordanor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.Locale;

public class WebViewController extends DordanorDialogFragment {

    /**
     * The deeplink scheme followed by "assets/"; whatever follows this prefix in a URL is read as
     * an asset path.
     */
    private static final String ASSETS_PREFIX = Application.getDeeplinkScheme() + "assets/";

    private String mUrl;
    private View mConfirmBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is built in code. getWebView and getToolbar cast getView, so they work
        // only while that view exists.
        return new ContentView(inflater.getContext());
    }

    public WebView getWebView() {
        return ((ContentView)getView()).mWebView;
    }

    public Toolbar getToolbar() {
        return ((ContentView)getView()).mToolbar;
    }

    /**
     * This can be called before the view exists; then the ContentView constructor picks up
     * mConfirmBtn. A click closes the dialog first and then calls the listener, if one was given.
     */
    public void setConfirmBtn(final View confirmBtn, final View.OnClickListener listener) {
        mConfirmBtn = confirmBtn;
        if (getView() != null) {
            getToolbar().setRightView(mConfirmBtn);
        }
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mUrl != null) {
            // The prefix is stripped, so "<scheme>assets/help.html" loads the asset "help.html".
            // The HTML is loaded as data with a null base URL.
            if (mUrl.startsWith(ASSETS_PREFIX)) {
                String html = FileUtils.loadStringAsset(mUrl.substring(ASSETS_PREFIX.length()), getActivity());
                getWebView().loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } else {
                getWebView().loadUrl(mUrl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The translucent flag is cleared so that setStatusBarColor takes effect and matches the
        // toolbar background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWebView().stopLoading();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public static boolean showUrl(AppCompatActivity activity, String url) {
        return showUrl(activity, url, null, null);
    }

    public static boolean showUrl(AppCompatActivity activity, String url, View confirmBtn, final View.OnClickListener listener) {
        return showUrl(null, activity, url, confirmBtn, listener);
    }

    /**
     * Returns true only when the URL is shown in the dialog. Any other URL is passed to an
     * external app and returns false, even when no app can handle it; that exception is printed
     * and not rethrown.
     */
    public static boolean showUrl(final WebViewController fragment, AppCompatActivity activity, String url, View confirmBtn, final View.OnClickListener listener) {
        EventLogger.logEvent("SHOW_URL", "URL", url);

        if (url.startsWith("http://") ||
            url.startsWith("https://") ||
            url.startsWith(ASSETS_PREFIX)) {

            String lang = Locale.getDefault().getLanguage();
            boolean japanese = lang != null && lang.equalsIgnoreCase("ja");

            // Only one trailing slash is removed, so ".../terms-of-use/" still matches the
            // endsWith checks below.
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            // With a Japanese default locale, the terms and privacy pages get "/ja" appended, e.g.
            // ".../privacy-policy" becomes ".../privacy-policy/ja".
            if (japanese && (url.endsWith("terms-of-use") || url.endsWith("privacy-policy"))) {
                url += "/ja";
            }

            // For URLs on the two listed hosts, the webview flag is appended once; the contains
            // check stops a second copy when an already adjusted URL is passed in.
            if ((url.startsWith("https://www.photoapp.example") || url.startsWith("https://photoapp.example")) &&
                !url.contains("?webview=true")) {
                url += "?webview=true";
            }

            // A given fragment is reused, so a caller can show a subclass or a fragment it set up
            // earlier.
            WebViewController dialog = fragment == null ? new WebViewController() : fragment;
            dialog.setUrl(url);
            if (confirmBtn != null) {
                dialog.setConfirmBtn(confirmBtn, listener);
            }
            dialog.show(activity.getSupportFragmentManager(), "WEBVIEW");
            return true;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public boolean onBack() {
        WebView webView = getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBack();
    }

    private final class ContentView extends AbsoluteLayout {

        public final WebView mWebView;
        public final Toolbar mToolbar;
        private final View mProgressView;
        /**
         * Fraction of the page load, from 0 to 1, which sets the progress bar width.
         */
        private float mProgress = 0;

        public ContentView(Context context) {
            this(context, null);
        }

        public ContentView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

            setBackgroundColor(Color.WHITE);

            mWebView = new WebView(context);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Updates apply only while the fragment is visible. newProgress runs from 0 to
                    // 100, so 40 becomes 0.4 and a relayout makes the bar 40% of the view width.
                    // The bar fades out at 100 and fades back in on the next partial value.
                    if (WebViewController.this.isVisible()) {
                        mProgress = newProgress / 100f;
                        recalculateFrames();
                        mProgressView.animate().alpha(mProgress == 1 ? 0 : 1);
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();

                    if (uri != null) {
                        String scheme = request.getUrl().getScheme();

                        // Schemes other than http(s) and non-asset URLs, such as mailto, are
                        // handed to an external app and the dialog is closed. If no app takes the
                        // intent, the WebView tries to load the URL itself.
                        if (scheme != null &&
                            !scheme.equals("http") &&
                            !scheme.equals("https") &&
                            !uri.toString().startsWith(ASSETS_PREFIX)) {

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                view.getContext().startActivity(intent);

                                WebViewController.this.dismiss();
                                return true;
                            } catch (Exception e) {}
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
            });
            addView(mWebView);

            mToolbar = new Toolbar(context);
            mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

            View closeBtn = mToolbar.createCloseButton(StyleGuide.COLOR.TITLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewController.this.dismiss();
                }
            });

            // A confirm button set before the view was built takes the right side of the toolbar.
            // Otherwise getPackageInfo checks whether a specific package is installed: if it is, a
            // chat button is added, and if it is not, NameNotFoundException skips the button.
            if (WebViewController.this.mConfirmBtn != null) {
                mToolbar.setRightView(WebViewController.this.mConfirmBtn);
            } else {
                try {
                    WebViewController.this.getActivity().getPackageManager().getPackageInfo("com.facebook.orca", 0);

                    DrawableView chatBtn = DrawableView.createIconButton(WebViewController.this.getActivity(), false, "menu/chat");
                    chatBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.openIntercom();
                        }
                    });
                    mToolbar.setRightView(chatBtn);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            addView(mToolbar);

            mProgressView = new View(context);
            mProgressView.setWillNotDraw(true);
            mProgressView.setBackgroundColor(Color.WHITE);
            // The progress view sits one step above the toolbar in Z, so it draws over the
            // toolbar's bottom edge, and the null outline provider means it casts no shadow.
            mProgressView.setZ(mToolbar.getZ() + 1);
            mProgressView.setOutlineProvider(null);
            addView(mProgressView);
        }

        @Override
        protected void recalculateFrames(int width, int height) {
            setFrame(mToolbar, 0, 0, width, mToolbar.getDefaultHeight());
            mToolbar.setDefaultPadding(false);

            setFrame(mWebView, 0, mToolbar.getBottom(), width, height - UIUtils.getNavBarHeight(WebViewController.this.getActivity()));

            setFrame(mProgressView, 0, mToolbar.getBottom() - UIUtils.dpToPxi(2, getContext()), (int)(width * mProgress), mToolbar.getBottom());
        }
    }
}
