/*
 * Drives the newer WebView bridge, which keys each overlay by a string id, through static calls on
 * a host activity. Initialize builds a WebView inside its own layout on the content view, and
 * UpdateFrame, Show, Hide and Destroy work on that layout; most calls are posted, so each test
 * idles the main looper before checking. Page starts, finishes and icons are kept for a polling
 * caller and handed out once, and calls for unknown ids do nothing. Downloads are fetched over
 * HTTP from a local server into a chosen or public folder, with toasts reporting progress.
 */
package com.eltaro.wins10lib.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.briralin.example.HostActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewTest {
    private static final String PAGE_A = "http://127.0.0.1/a.html";
    private static final String PAGE_B = "http://127.0.0.1/b.html";

    /**
     * Gives each download test a fresh folder that is removed after it.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private HostActivity host;
    private HttpServer server;
    /**
     * Filled by the local server's handler with the first value of each request header, then read
     * once the download-complete toast is seen.
     */
    private final Map<String, String> requestHeaders = new HashMap<>();

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Stopped only when a test started a server, with no delay, so its port is freed before
        // the next test.
        if (server != null) server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup content() {
        return host.findViewById(android.R.id.content);
    }

    /**
     * Initialize is posted, so the WebView exists only after idle(), inside the newest content
     * child.
     */
    private WebView initialize(String id) {
        AndroidWebView.Initialize(id);
        idle();
        return (WebView) ((ViewGroup) content().getChildAt(content().getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void overlayIsPlacedShownHiddenAndDestroyed() {
        WebView webView = initialize("frame");
        View layout = (View) webView.getParent();
        // UpdateFrame places the layout, not the WebView: x 10, y 20, width 300 and height 200 all
        // show on the layout.
        AndroidWebView.UpdateFrame("frame", 10f, 20f, 300, 200);
        idle();
        assertEquals(10f, layout.getX(), 0f);
        assertEquals(20f, layout.getY(), 0f);
        assertEquals(300, layout.getLayoutParams().width);
        assertEquals(200, layout.getLayoutParams().height);

        AndroidWebView.Hide("frame");
        idle();
        // Unlike the old bridge, Hide and Show change the layout's visibility.
        assertEquals(View.INVISIBLE, layout.getVisibility());
        AndroidWebView.Show("frame");
        idle();
        assertEquals(View.VISIBLE, layout.getVisibility());

        AndroidWebView.Destroy("frame");
        idle();
        assertNull(layout.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // After Destroy the id is free again, so Initialize with it builds a new WebView.
        assertNotSame(webView, initialize("frame"));
    }

    @Test
    public void initializeTwiceKeepsTheFirstWebView() {
        WebView first = initialize("twice");
        int views = content().getChildCount();
        // A second Initialize for a known id adds no view, and the following LoadUrl still reaches
        // the first WebView.
        AndroidWebView.Initialize("twice");
        AndroidWebView.LoadUrl("twice", PAGE_A);
        idle();
        assertEquals(views, content().getChildCount());
        assertEquals(PAGE_A, shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void navigationReachesTheWebView() {
        WebView webView = initialize("nav");
        AndroidWebView.LoadUrl("nav", PAGE_A);
        idle();
        assertEquals(PAGE_A, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory(PAGE_A);
        shadowOf(webView).pushEntryToHistory(PAGE_B);
        // The shadow's goBack moves along the pushed history, so webView.getUrl returns PAGE_A
        // afterwards.
        AndroidWebView.GoBack("nav");
        idle();
        assertEquals(PAGE_A, webView.getUrl());
        AndroidWebView.GoForward("nav");
        AndroidWebView.Reload("nav");
        AndroidWebView.ClearCache("nav");
        idle();
        // Only counts are checked here, showing each call reached the WebView once.
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void pageStateIsCopiedForThePollingCaller() {
        WebView webView = initialize("state");
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(webView).pushEntryToHistory(PAGE_A);
        shadowOf(webView).pushEntryToHistory(PAGE_B);
        // Two loads start two pages, but only the latest URL, PAGE_B, is kept for the caller.
        AndroidWebView.LoadUrl("state", PAGE_A);
        AndroidWebView.LoadUrl("state", PAGE_B);
        idle();
        // Each started or finished URL is handed out once: the first read returns PAGE_B and the
        // second returns null until another page event arrives.
        assertEquals(PAGE_B, AndroidWebView.GetPageStartedUrl("state"));
        assertNull(AndroidWebView.GetPageStartedUrl("state"));
        assertEquals(PAGE_B, AndroidWebView.GetPageFinishedUrl("state"));
        assertNull(AndroidWebView.GetPageFinishedUrl("state"));
        // GetUrl, GetTitle and the history checks read the WebView's current state rather than a
        // read-once copy.
        assertEquals(PAGE_B, AndroidWebView.GetUrl("state"));
        assertEquals(PAGE_B, AndroidWebView.GetTitle("state"));
        assertTrue(AndroidWebView.CanGoBack("state"));
        assertFalse(AndroidWebView.CanGoForward("state"));

        // The flag is already set by the page starts above, and reading it clears it, so the next
        // read is false.
        assertTrue(AndroidWebView.IsIconUpdated("state"));
        assertFalse(AndroidWebView.IsIconUpdated("state"));
        // A received icon sets the flag again and stores the bitmap that GetFavicon returns as PNG
        // bytes.
        shadowOf(webView).getWebChromeClient().onReceivedIcon(webView, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(AndroidWebView.IsIconUpdated("state"));
        byte[] png = AndroidWebView.GetFavicon("state");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void aNewPageStartDropsTheUnreadFinishAndTheIcon() {
        WebView webView = initialize("restart");
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        AndroidWebView.LoadUrl("restart", PAGE_A);
        idle();
        shadowOf(webView).getWebChromeClient().onReceivedIcon(webView, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // This read clears the flag, so the true later on can only come from the new page start.
        AndroidWebView.IsIconUpdated("restart");

        // Calling onPageStarted directly acts as a new page starting: it drops the unread finished
        // URL and the stored icon and sets the icon flag.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE_B, null);
        assertNull(AndroidWebView.GetPageFinishedUrl("restart"));
        assertNull(AndroidWebView.GetFavicon("restart"));
        assertTrue(AndroidWebView.IsIconUpdated("restart"));
        assertEquals(PAGE_B, AndroidWebView.GetPageStartedUrl("restart"));
    }

    @Test
    public void callsForAnUnknownIdDoNothing() {
        // None of these calls may throw or add a view for an id that was never initialized.
        int views = content().getChildCount();
        AndroidWebView.LoadUrl("unknown", PAGE_A);
        AndroidWebView.UpdateFrame("unknown", 1f, 1f, 1, 1);
        AndroidWebView.Show("unknown");
        AndroidWebView.SetUserAgent("unknown", "agent");
        AndroidWebView.Destroy("unknown");
        idle();
        assertEquals(views, content().getChildCount());
        assertEquals("", AndroidWebView.GetUrl("unknown"));
        // A null id is answered like an unknown one, with an empty title.
        assertEquals("", AndroidWebView.GetTitle(null));
        assertNull(AndroidWebView.GetPageStartedUrl("unknown"));
        assertNull(AndroidWebView.GetPageFinishedUrl("unknown"));
        assertNull(AndroidWebView.GetFavicon("unknown"));
        assertFalse(AndroidWebView.IsIconUpdated("unknown"));
        assertFalse(AndroidWebView.CanGoBack("unknown"));
        assertFalse(AndroidWebView.CanGoForward("unknown"));
    }

    @Test
    public void settingsReachTheWebView() {
        WebView webView = initialize("settings");
        AndroidWebView.SetUserAgent("settings", "agent/1");
        // Unlike the old bridge, these setters take a value; turning zoom off is also expected to
        // turn off the built-in zoom controls.
        AndroidWebView.SetZoomEnabled("settings", false);
        AndroidWebView.SetJavaScriptEnabled("settings", false);
        AndroidWebView.SetDisableScrolling("settings");
        AndroidWebView.SetUseWideViewPort("settings", false);
        AndroidWebView.SetLoadWithOverviewMode("settings", false);
        idle();
        WebSettings settings = webView.getSettings();
        assertEquals("agent/1", settings.getUserAgentString());
        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getJavaScriptEnabled());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        assertFalse(settings.getUseWideViewPort());
        assertFalse(settings.getLoadWithOverviewMode());
    }

    private String startServer() throws Exception {
        // Port 0 asks for any free port, and the chosen one is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.txt", exchange -> {
            // Only /file.txt is served; any other path, such as /missing.txt, gets the HTTP
            // server's own not-found answer.
            exchange.getRequestHeaders().forEach((name, values) -> requestHeaders.put(name, values.get(0)));
            byte[] body = "hello".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void awaitToast(String start) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, idling the main looper each time so the download's
        // toasts can show while the fetch runs.
        for (int i = 0; i < 1000; i++) {
            idle();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(start)) return;
            Thread.sleep(10);
        }
        fail("no toast " + start + ", latest " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadIsFetchedIntoTheDownloadPathWithAgentAndCookies() throws Exception {
        String url = startServer() + "/file.txt";
        WebView webView = initialize("download");
        File folder = folders.newFolder();
        AndroidWebView.SetDownloadPath("download", folder.getPath());
        idle();
        // The cookie set for this URL is expected to be sent with the download request.
        CookieManager.getInstance().setCookie(url, "session=42");
        // The filename in the content disposition names the saved file, saved.txt, and the
        // listener's agent is sent as the user agent.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent/1", "attachment; filename=\"saved.txt\"", "text/plain", 5);
        awaitToast("Download Completed!");
        assertTrue(ShadowToast.showedToast("Downloading: saved.txt"));
        assertEquals("hello", Files.readString(new File(folder, "saved.txt").toPath()));
        // The HTTP server stores header names with only the first letter upper-case, so User-Agent
        // is read back as User-agent.
        assertEquals("agent/1", requestHeaders.get("User-agent"));
        assertEquals("session=42", requestHeaders.get("Cookie"));
    }

    @Test
    public void withoutAPathTheDownloadGoesToPublicDownloadsAndAFailureIsShown() throws Exception {
        String server = startServer();
        WebView webView = initialize("public");
        // With no download path set and no content disposition or MIME type, the file is expected
        // as file.bin in the public Downloads folder.
        shadowOf(webView).getDownloadListener().onDownloadStart(server + "/file.txt", "agent/1", null, null, 5);
        awaitToast("Download Completed!");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("hello", Files.readString(new File(downloads, "file.bin").toPath()));

        // The missing path makes the fetch fail, which is expected to show a toast starting
        // "Download Failed: ".
        shadowOf(webView).getDownloadListener().onDownloadStart(server + "/missing.txt", "agent/1", null, null, 5);
        awaitToast("Download Failed: ");
    }
}
