/*
 * Hosts any number of WebViews keyed by a caller-chosen string id, driven entirely through static
 * methods, so a caller holding no Android objects can create, place, navigate and query them.
 * Commands are posted to the UI thread of the Activity given to SetContext; if that context is not
 * an Activity, they are silently dropped. WebView callbacks copy page state (URL, title, history
 * flags, favicon) into each id's container, and the getters read those copies without touching the
 * WebView. Page-start, page-finish and icon events are exposed as flags that the getters clear on
 * read, so the caller is expected to poll them.
 */
package com.eltaro.wins10lib.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AndroidWebView extends Activity {
    private static Context context;
    /**
     * One container per id; Initialize adds entries and Destroy removes them, both from the UI
     * thread.
     */
    private static final Map<String, WebViewContainer> webViewMap = new HashMap<>();

    public static void SetContext(Context newContext) {
        context = newContext;
    }

    private static Activity getActivity() {
        return (Activity) context;
    }

    /**
     * runOnUiThread runs the task inline only when already on the UI thread. A command issued from
     * another thread therefore takes effect later, and a getter called right after it may still
     * see the old state.
     */
    private static void RunOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * Per-id state: the views plus the last values reported by the WebView callbacks. Fields keep
     * their defaults of empty strings, false and null until the first callback arrives.
     */
    private static class WebViewContainer {
        public String id;
        public WebView webView;
        public LinearLayout webLayout;

        public String customDownloadPath = "";
        public boolean pageStarted = false;
        public String pageStartedUrl = "";
        public boolean pageFinished = false;
        public String pageFinishedUrl = "";
        public boolean iconUpdated = false;
        public boolean canGoBack = false;
        public boolean canGoForward = false;
        public String currentUrl = "";
        public String title = "";
        public byte[] currentFavicon = null;

        public WebViewContainer(String id) {
            this.id = id;
        }
    }
    private static WebViewContainer getContainer(String id) {
        // A null id always yields no container.
        if (id == null) return null;
        return webViewMap.get(id);
    }

    public static void Initialize(String id) {
        RunOnUiThread(() -> {
            // A second Initialize with the same id does nothing, so the existing instance keeps
            // its views and settings.
            if (webViewMap.containsKey(id)) return;

            WebViewContainer container = new WebViewContainer(id);

            container.webLayout = new LinearLayout(getActivity());
            container.webLayout.setOrientation(LinearLayout.HORIZONTAL);

            container.webView = new WebView(getActivity());

            // Common Web View Settings
            WebSettings settings = container.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Pinch zoom works, but the on-screen zoom buttons stay hidden.
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            setupWebViewClient(container);
            setupWebChromeClient(container);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            params.weight = 1.0f;
            container.webView.setLayoutParams(params);
            container.webLayout.addView(container.webView);

            // Laid over the activity's content with a zero size, so nothing is visible until
            // UpdateFrame gives the layout a position and size.
            getActivity().addContentView(container.webLayout, new LinearLayout.LayoutParams(0, 0));

            // Registered last; until this runnable has run, every other call for this id finds no
            // container and does nothing.
            webViewMap.put(id, container);
        });
    }

    private static void setupWebViewClient(WebViewContainer container) {
        container.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                syncState(container, view, url);
                container.pageStarted = true;
                container.pageStartedUrl = url;
                // A new page drops the previous favicon and raises iconUpdated. A poller sees the
                // change, and GetFavicon returns null until onReceivedIcon supplies the new icon.
                container.currentFavicon = null;
                container.iconUpdated = true;

                // Clears any unread finish event from the previous page, so a finish is never
                // reported for a page that has only just started.
                container.pageFinished = false;
                container.pageFinishedUrl = "";
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                syncState(container, view, url);
                container.pageFinished = true;
                container.pageFinishedUrl = url;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Keeps the URL and back/forward flags current on every history update, including
                // ones that do not start a new page load.
                syncState(container, view, url);
            }
        });

        container.webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The MIME type falls back to a generic binary type when the page reports none, before
            // a file name is derived from the URL and the Content-Disposition header.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype != null ? mimetype : "application/octet-stream");
            // The path is read when each download starts, so SetDownloadPath affects only later
            // downloads.
            startCustomDownload(url, userAgent, fileName, container.customDownloadPath);
        });
    }

    private static void setupWebChromeClient(WebViewContainer container) {
        container.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                if (icon != null) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        // Encoded as PNG bytes so callers receive the icon as a plain byte array.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        container.currentFavicon = stream.toByteArray();
                        container.iconUpdated = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                container.title = title;
            }
        });
    }

    private static void syncState(WebViewContainer container, WebView view, String url) {
        container.currentUrl = url;
        // The title is also written by onReceivedTitle; whichever callback runs last sets the
        // stored value.
        container.title = view.getTitle();
        container.canGoBack = view.canGoBack();
        container.canGoForward = view.canGoForward();
    }

    private static void startCustomDownload(String fileUrl, String userAgent, String fileName, String customDir) {
        File directory;
        // A null or empty custom path selects the public Downloads directory.
        if (customDir != null && !customDir.isEmpty()) {
            directory = new File(customDir);
        } else {
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // The directory is created on the calling thread before the download thread starts. An
        // existing file with the same name is overwritten by FileOutputStream.
        if (!directory.exists()) directory.mkdirs();
        File myFile = new File(directory, fileName);

        new Thread(() -> {
            try {
                RunOnUiThread(() -> Toast.makeText(context, "Downloading: " + fileName, Toast.LENGTH_SHORT).show());

                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);

                // Forwards the WebView's cookies for this URL, so a download that needs the page's
                // session is sent with the same cookies.
                String cookies = CookieManager.getInstance().getCookie(fileUrl);
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }

                connection.connect();

                // Both streams and the connection are closed also when the copy fails.
                try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                     OutputStream output = new FileOutputStream(myFile)) {
                    byte[] data = new byte[1024];
                    int count;
                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                } finally {
                    connection.disconnect();
                }

                RunOnUiThread(() -> Toast.makeText(context, "Download Completed!", Toast.LENGTH_LONG).show());

            } catch (Exception e) {
                // Any failure is logged and shown in a toast, including an HTTP error status,
                // which HttpURLConnection reports as an exception from getInputStream.
                Log.e("WebViewDownload", "Error: " + e.getMessage());
                RunOnUiThread(() -> Toast.makeText(context, "Download Failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    public static void SetDownloadPath(String id, String path) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null) {
                // Posted like the other commands, so the path may not yet be set if a download
                // begins before this runs.
                container.customDownloadPath = path;
            }
        });
    }

    /**
     * Consume-once: returns the URL of the last started page a single time, then null until the
     * next onPageStarted. For example, if pages A and B both start between two polls, only B is
     * returned and A is lost.
     */
    public static String GetPageStartedUrl(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null && container.pageStarted) {
            container.pageStarted = false;
            return container.pageStartedUrl;
        }

        return null;
    }

    /**
     * Works like GetPageStartedUrl; a newer page start also clears an unread finish.
     */
    public static String GetPageFinishedUrl(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null && container.pageFinished) {
            container.pageFinished = false;
            return container.pageFinishedUrl;
        }

        return null;
    }

    /**
     * Returns true once per icon change, whether a new icon arrived or a new page cleared the old
     * one; GetFavicon should be read after a true result.
     */
    public static boolean IsIconUpdated(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null && container.iconUpdated) {
            container.iconUpdated = false;
            return true;
        }

        return false;
    }

    public static void LoadUrl(String id, String url) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.loadUrl(url);
            }
        });
    }

    /**
     * x and y go to setX and setY, which place the layout relative to its parent. width and height
     * replace the zero size set in Initialize, both in pixels.
     */
    public static void UpdateFrame(String id, float x, float y, int width, int height) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webLayout != null) {
                container.webLayout.setX(x);
                container.webLayout.setY(y);

                ViewGroup.LayoutParams lp = container.webLayout.getLayoutParams();
                lp.width = width;
                lp.height = height;

                container.webLayout.setLayoutParams(lp);
                container.webLayout.requestLayout();
            }
        });
    }

    public static void Show(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webLayout != null) {
                container.webLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void Hide(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webLayout != null) {
                // INVISIBLE keeps the layout's size and position, so Show restores it exactly as
                // it was.
                container.webLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void Destroy(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null) {
                if (container.webLayout != null) {
                    // The layout is detached from the activity before the WebView is destroyed.
                    // Removing the map entry lets the same id be initialized again.
                    ViewGroup parent = (ViewGroup) container.webLayout.getParent();

                    if (parent != null) parent.removeView(container.webLayout);
                }
                if (container.webView != null) {
                    container.webView.destroy();
                }

                webViewMap.remove(id);
            }
        });
    }

    public static void GoBack(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            // Checks the WebView's live history rather than the cached canGoBack flag.
            if (container != null && container.webView != null && container.webView.canGoBack()) {
                container.webView.goBack();
            }
        });
    }

    public static void GoForward(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null && container.webView.canGoForward()) {
                container.webView.goForward();
            }
        });
    }

    public static void Reload(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.reload();
            }
        });
    }

    public static void ClearCache(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                // Passing true also clears disk-cached files, not only the in-memory cache.
                container.webView.clearCache(true);
            }
        });
    }

    public static void SetUserAgent(String id, String userAgent) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.getSettings().setUserAgentString(userAgent);
            }
        });
    }

    public static void SetZoomEnabled(String id, boolean enable) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.getSettings().setSupportZoom(enable);
                // Display zoom controls stay hidden as set in Initialize; only pinch zoom and
                // built-in handling are toggled.
                container.webView.getSettings().setBuiltInZoomControls(enable);
            }
        });
    }

    public static void SetJavaScriptEnabled(String id, boolean enable) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.getSettings().setJavaScriptEnabled(enable);
            }
        });
    }

    public static void SetDisableScrolling(String id) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                // Hides both scroll bars.
                container.webView.setVerticalScrollBarEnabled(false);
                container.webView.setHorizontalScrollBarEnabled(false);
            }
        });
    }

    public static void SetUseWideViewPort(String id, boolean enable) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.getSettings().setUseWideViewPort(enable);
            }
        });
    }

    public static void SetLoadWithOverviewMode(String id, boolean enable) {
        RunOnUiThread(() -> {
            WebViewContainer container = getContainer(id);

            if (container != null && container.webView != null) {
                container.webView.getSettings().setLoadWithOverviewMode(enable);
            }
        });
    }

    /**
     * Returns the flag cached by the last callback; an unknown id gives false.
     */
    public static boolean CanGoBack(String id) {
        WebViewContainer container = getContainer(id);
        return container != null && container.canGoBack;
    }

    public static boolean CanGoForward(String id) {
        WebViewContainer container = getContainer(id);
        return container != null && container.canGoForward;
    }

    /**
     * An unknown id gives an empty string, not null.
     */
    public static String GetUrl(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null && container.currentUrl != null) {
            return container.currentUrl;
        }

        return "";
    }

    public static String GetTitle(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null && container.title != null) {
            return container.title;
        }

        return "";
    }

    /**
     * May return null even for a known id, before any icon arrives or right after a new page
     * starts.
     */
    public static byte[] GetFavicon(String id) {
        WebViewContainer container = getContainer(id);

        if (container != null) {
            return container.currentFavicon;
        }

        return null;
    }
}
