/*
 * Builds an embedded Android WebView in createView and registers this component with the
 * controller. Activation callbacks then drive loading through refresh, which reloads WebLink and
 * re-arms a delayed MESSAGE_REFRESH on refreshHandler. parse must run before createView, because
 * createView and its clients read the background colour, ShowLoader and NavigateToBrowser that
 * parse stores.
 */
package com.telbetix.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.telbetix.OnActiveListener;
import com.telbetix.UIController;

import java.util.Map;

/**
 * Web page component configured from a parsed attribute map; it loads its page when its controller
 * first reports it active and can reload on a timer while active or on each reappearance.
 */
public class WebView extends ComponentUI implements SizeParams, OnActiveListener {
    public final static String TYPE = "WebView";

    /**
     * Message code for the delayed auto refresh; handleMessage returns false for any other code,
     * so that message counts as unhandled.
     */
    public static final int MESSAGE_REFRESH = 1;

    private int bcgColor;
    public int Height;
    public String WebLink;
    public int Width;
    public android.webkit.WebView webView;
    public boolean ShowLoader = false;
    public boolean RefreshWhenAppear = false;
    private boolean NavigateToBrowser = false;
    public boolean TouchEnabled = false;
    public boolean ScrollEnabled = false;
    public Integer RefreshIntervalSeconds;

    private boolean needsInitialization = true;
    /**
     * Each MESSAGE_REFRESH reloads the page through refresh, which schedules the next message, so
     * the timer keeps going until the message is removed.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            boolean result = false;
            switch (message.what) {
                case MESSAGE_REFRESH:
                    Log.v(TYPE, "Auto refresh");
                    refresh();
                    result = true;
                    break;
            }
            return result;
        }
    });

    /**
     * The pending message is removed first so a manual reload and a queued one do not both fire.
     * The delay is seconds times 1000, so 30 gives 30000 ms, and a null or non-positive interval
     * leaves nothing queued. This needs webView, so createView must have run.
     */
    private void refresh() {
        refreshHandler.removeMessages(MESSAGE_REFRESH);
        webView.loadUrl(WebLink);
        if (RefreshIntervalSeconds != null && RefreshIntervalSeconds.intValue() > 0) {
            refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, RefreshIntervalSeconds.intValue() * 1000);
        }
    }

    public WebView() {
        super(TYPE);
    }

    @Override
    public void parse(Map<String, Object> attributes) {
        super.parse(attributes);
        WebLink = URLUtil.guessUrl((String) attributes.get("WebLink"));
        // Each flag defaults to false when its key is absent.
        this.ShowLoader = attributes.containsKey("ShowLoader") ? (Boolean) attributes.get("ShowLoader") : false;
        this.RefreshWhenAppear = attributes.containsKey("RefreshWhenAppear") ? (Boolean) attributes.get("RefreshWhenAppear") : false;
        this.NavigateToBrowser = attributes.containsKey("NavigateToBrowser") ? (Boolean) attributes.get("NavigateToBrowser") : false;
        this.TouchEnabled = attributes.containsKey("TouchEnabled") ? (Boolean) attributes.get("TouchEnabled") : false;
        this.ScrollEnabled = attributes.containsKey("ScrollEnabled") ? (Boolean) attributes.get("ScrollEnabled") : false;
        // May stay null, which refresh and onActivated both treat as no auto refresh.
        RefreshIntervalSeconds = (Integer) attributes.get("RefreshIntervalSeconds");
        this.bcgColor = getColorOrDefault((Integer) attributes.get("BcgColorRed"), (Integer) attributes.get("BcgColorGreen"), (Integer) attributes.get("BcgColorBlue"), Color.TRANSPARENT);
        Integer width = (Integer) attributes.get("Width");
        Integer height = (Integer) attributes.get("Height");
        // A missing width or height is stored as FILL_PARENT, so the page fills its parent.
        this.Width = width != null ? width.intValue() : ViewGroup.LayoutParams.FILL_PARENT;
        this.Height = height != null ? height.intValue() : ViewGroup.LayoutParams.FILL_PARENT;
    }

    @Override
    public View createView(final UIController controller) {
        // The platform view is created on each call and stored, so refresh and onDeactivated act
        // on the latest one.
        this.webView = new android.webkit.WebView(controller.getContext());
        final Activity activity = controller.getActivity();
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress) {
                // WebChromeClient progress runs from 0 to 100 while Activity.setProgress expects 0
                // to 10000, so 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            // Holds the last loader shown, so the finish and error callbacks can dismiss it and
            // onPageStarted can tell whether it is still up.
            ProgressDialog _dialog;

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Returning true keeps this view on its current page and hands the URL to
                // whichever app handles ACTION_VIEW; false lets the WebView load it itself.
                boolean result = false;
                if (WebView.this.NavigateToBrowser) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    view.getContext().startActivity(i);
                    result = true;
                }
                return result;
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                // A new dialog is created on a page start unless one is still shown, as after a
                // redirect.
                if (WebView.this.ShowLoader && (this._dialog == null || !this._dialog.isShowing())) {
                    this._dialog = new ProgressDialog(controller.getContext());
                    this._dialog.setMessage("Loading...");
                    this._dialog.setIndeterminate(true);
                    // Cancelable, so the back key can dismiss the loader while the page keeps
                    // loading.
                    this._dialog.setCancelable(true);
                    this._dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    this._dialog.getWindow().setGravity(Gravity.BOTTOM);
                    // With no dimming and a bottom gravity raised by a tenth of the screen, the
                    // page stays visible under the loader.
                    this._dialog.getWindow().getAttributes().verticalMargin = 0.1f;
                    this._dialog.show();
                }
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                if (this._dialog != null) {
                    this._dialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load also ends the loader, so it does not wait for a later page to
                // finish.
                if (this._dialog != null) {
                    this._dialog.dismiss();
                }
            }
        });
        this.webView.setBackgroundColor(this.bcgColor);
        // Registration makes the controller call onActivated and onDeactivated, and the first
        // onActivated performs the first load.
        controller.addOnActiveListener(this);
        return this.webView;
    }

    @Override
    public int getWidth() {
        return this.Width;
    }

    @Override
    public int getHeight() {
        return this.Height;
    }

    @Override
    public void onActivated() {
        // The first activation always loads. Later ones reload only with RefreshWhenAppear;
        // otherwise they just re-arm the timer for a full interval, not for the time that was
        // left.
        if (this.needsInitialization) {
            this.needsInitialization = false;
            refresh();
        } else if (this.RefreshWhenAppear) {
            refresh();
        } else if (RefreshIntervalSeconds != null && RefreshIntervalSeconds.intValue() > 0) {
            // Auto refresh goes on where onDeactivated stopped it.
            refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, RefreshIntervalSeconds.intValue() * 1000);
        }
    }

    @Override
    public void onDeactivated() {
        // A hidden page is not auto refreshed.
        refreshHandler.removeMessages(MESSAGE_REFRESH);
        if (this.RefreshWhenAppear) {
            // Blanks the old page so it is not seen again before the reload on the next
            // activation.
            this.webView.clearView();
        }
    }
}
