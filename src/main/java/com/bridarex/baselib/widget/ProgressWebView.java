package com.bridarex.baselib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridarex.baselib.util.ToastUtil;

/**
 * 带进度栏的webView
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressBar;
    private final Context context;
    private ProgressWebViewCallback callback;
    /**
     * True from the first 100-progress event until the fade-out ends, so repeated 100 events start
     * only one fade-out.
     */
    private boolean progressComplete;
    /**
     * Last "tbopen" link seen; it is replayed when the page redirects to the Taobao login host,
     * and stays empty until a "tbopen" link arrives.
     */
    private String pendingUrl = "";

    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        setWebViewClient(mWebViewClient0);
        setWebChromeClient(mWebChromeClient0);
        initSetting();
    }

    public void setCallback(ProgressWebViewCallback callback) {
        this.callback = callback;
    }

    private void notifyCallbackOpenUrl(String url) {
        if (callback != null) {
            callback.onTaobaoUrl(url);
        }
    }

    /**
     * Returning true consumes the link; returning false lets the WebView keep loading it.
     */
    private boolean openTaobaoApp(String url) {
        if (com.blankj.utilcode.util.AppUtils.isAppInstalled("com.taobao.taobao")) {
            // The host gets the link 500 ms later on this thread's looper, after this method has
            // already returned true.
            new Handler().postDelayed(() -> notifyCallbackOpenUrl(url), 500);
            return true;
        } else {
            ToastUtil.showCenter(context, "没有安装淘宝！");
            return false;
        }
    }

    /**
     * progressBar is null until setProgressBar is called, so it must be set before any page loads.
     */
    private void setProgress(int value) {
        progressBar.setProgress(value);
    }

    private void onFadeOutAnimation(int progress, ValueAnimator animation) {
        // Moves the bar from the progress at which loading finished to 100 as the fade runs, e.g.
        // progress 90 at fraction 0.5 gives 90 + 10 * 0.5 = 95.
        setProgress((int) (progress + (100 - progress) * animation.getAnimatedFraction()));
    }

    private void onFadeOut(int progress) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.addUpdateListener(animation -> ProgressWebView.this.onFadeOutAnimation(progress, animation));
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Resetting to 0 at full opacity leaves the bar ready for the next page, and
                // clearing the flag lets that page fade out again.
                setProgress(0);
                progressBar.setAlpha(1f);
                progressComplete = false;
            }
        });
        fadeOut.start();
    }

    /**
     * oldProgress is the value the caller passes in, so each 300 ms animation starts there, not at
     * the bar's current value.
     */
    private void onFadeIn(int oldProgress, int progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", oldProgress, progress);
        animation.setDuration(300);
        animation.start();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    private void initSetting() {
        WebSettings setting = getSettings();
        setting.setSupportMultipleWindows(true);
        setting.setGeolocationEnabled(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setAllowContentAccess(true);
        setting.setSavePassword(false);
        setting.setSaveFormData(true);
        setting.setMediaPlaybackRequiresUserGesture(false);
        setting.setDefaultTextEncodingName("utf-8");
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setEnableSmoothTransition(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setBlockNetworkImage(false);
        setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setDisplayZoomControls(false);
    }

    public interface ProgressWebViewCallback {
        void onTaobaoUrl(String url);

        void onPageFinished2(String url);

        void onReceivedTitle2(String title);

        void onShowCustomView2(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView2();

        void onShowFileChooser2(ValueCallback<Uri[]> filePathCallback);
    }

    private final WebViewClient mWebViewClient0 = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (callback != null) {
                callback.onPageFinished2(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            final String url = request.getUrl().toString();
            final boolean isForMainFrame = request.isForMainFrame();
            // sub-resource 错误与页面主文档无关，不应该导致页面被关闭回退。
            if (!isForMainFrame) {
                return;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return;
            view.loadUrl("about:blank");
            if (callback != null) {
                callback.onPageFinished2("app://close");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (TextUtils.equals(url, "app://close")) {
                if (callback != null) {
                    callback.onPageFinished2(url);
                }
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (TextUtils.equals(scheme, "https") || TextUtils.equals(scheme, "http")) {
                if (TextUtils.equals(host, "login.taobao.com")) {
                    // The host is sent the stored tbopen link, not this login URL; pendingUrl is
                    // empty if no tbopen link came first.
                    return openTaobaoApp(pendingUrl);
                }
                // Loading here and returning true keeps every http(s) navigation inside this view.
                view.loadUrl(url);
                return true;
            }
            if (TextUtils.equals(scheme, "tbopen")) {
                pendingUrl = url;
                return openTaobaoApp(url);
            }
            // Any other scheme is left to the WebView's default handling.
            return false;
        }
    };
    private final WebChromeClient mWebChromeClient0 = new WebChromeClient() {
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (callback != null) {
                callback.onHideCustomView2();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Later 100 events during the same fade fall to the else branch.
            if (newProgress >= 100 && !progressComplete) {
                progressComplete = true;
                onFadeOut(newProgress);
            } else {
                // getProgress() is the WebView's own page progress.
                onFadeIn(getProgress(), newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (callback != null) {
                callback.onReceivedTitle2(title);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // The parameter named callback hides the field, so the field is reached through
            // ProgressWebView.this.
            if (ProgressWebView.this.callback != null) {
                ProgressWebView.this.callback.onShowCustomView2(view, callback);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true makes the host responsible for answering filePathCallback; returning
            // false lets the WebView cancel the request.
            if (callback != null) {
                callback.onShowFileChooser2(filePathCallback);
            } else {
                return false;
            }
            return true;
        }
    };
}
