/*
 * Drives the old WebView bridge, which holds one entry per string id, through static calls on a
 * host activity that extends it. Each test starts a host, opens a frame with SetFrame and then
 * checks placement, navigation, page flags, settings and downloads on the WebView that
 * Robolectric's shadow exposes. The download tests also use the shadow DownloadManager and the
 * host's permission request, whose answer arrives through the host's own
 * onRequestPermissionsResult.
 */
package com.briralin.wins_10_simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.briralin.example.HostActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewTest {
    /**
     * Loopback URLs that are never fetched, because the shadow WebView only records what it is
     * asked to load.
     */
    private static final String PAGE_A = "http://127.0.0.1/a.html";
    private static final String PAGE_B = "http://127.0.0.1/b.html";
    private static final String FILE = "http://127.0.0.1/files/report.pdf";

    /**
     * Recreated before each test, so every test starts with an empty content view and fresh static
     * bridge state set by SetContext.
     */
    private HostActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a frame for the given id and returns its WebView, relying on the frame's layout being
     * the newest child of the content view and the WebView being that layout's first child.
     */
    private WebView setFrame(String id) {
        // The arguments are URL, x, y, width, height, "/unused", user agent and id; idle() then
        // runs anything the bridge posted to the main looper.
        AndroidWebView.SetFrame(PAGE_A, 10f, 20f, 300, 200, "/unused", "agent/1", id);
        idle();
        ViewGroup content = host.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void setFrameCreatesThenMovesAViewThatIsShownHiddenAndClosed() {
        WebView webView = setFrame("frame");
        View layout = (View) webView.getParent();
        assertEquals(PAGE_A, shadowOf(webView).getLastLoadedUrl());
        assertEquals("agent/1", webView.getSettings().getUserAgentString());
        assertEquals(10f, layout.getX(), 0f);
        assertEquals(20f, layout.getY(), 0f);
        assertEquals(300, layout.getLayoutParams().width);

        AndroidWebView.SetFrame(PAGE_B, 30f, 40f, 500, 400, "/unused", "agent/1", "frame");
        idle();
        // One content child after the second SetFrame with the same id shows the existing layout
        // was reused rather than a second one added.
        assertEquals(1, ((ViewGroup) host.findViewById(android.R.id.content)).getChildCount());
        // The new position is read from the layout, while the new size is read from the WebView's
        // own layout params.
        assertEquals(30f, layout.getX(), 0f);
        assertEquals(500, webView.getLayoutParams().width);
        assertEquals(400, webView.getLayoutParams().height);

        AndroidWebView.Hide("frame");
        // In this bridge Hide and Show change the WebView's visibility, not its layout's.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        AndroidWebView.Show("frame");
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A second frame is opened before "frame" is closed, so that removing "frame" shifts a
        // remaining entry down the list.
        WebView later = setFrame("later");
        AndroidWebView.Close("frame");
        assertNull(layout.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // After Close the id is unknown: GetIdLenght gives -1 and GetPageStarted gives false.
        assertEquals(-1, AndroidWebView.GetIdLenght("frame"));
        assertFalse(AndroidWebView.GetPageStarted("frame"));
        // Hide on a closed id must return without throwing, or the test fails here.
        AndroidWebView.Hide("frame");

        // The later view's page callbacks still reach its own entry, now first in the list.
        shadowOf(later).performSuccessfulPageLoadClientCallbacks();
        // Once performSuccessfulPageLoadClientCallbacks has been called, the shadow reports each
        // later load as a started and finished page, so this load sets both flags.
        AndroidWebView.LoadUrl(PAGE_B, "later");
        idle();
        assertTrue(AndroidWebView.GetPageStarted("later"));
        assertTrue(AndroidWebView.GetPageFinished("later"));
    }

    @Test
    public void navigationAndPageStateGoThroughTheWebView() {
        WebView webView = setFrame("nav");
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // Two history entries make PAGE_B current with PAGE_A behind it, which is why CanGoBack is
        // true and CanGoForward false.
        shadowOf(webView).pushEntryToHistory(PAGE_A);
        shadowOf(webView).pushEntryToHistory(PAGE_B);
        AndroidWebView.LoadUrl(PAGE_B, "nav");
        idle();
        assertTrue(AndroidWebView.GetPageStarted("nav"));
        assertTrue(AndroidWebView.GetPageFinished("nav"));
        // Setting the flags to false lets the caller clear them before waiting for the next load.
        AndroidWebView.SetPageStarted(false, "nav");
        AndroidWebView.SetPageFinished(false, "nav");
        assertFalse(AndroidWebView.GetPageStarted("nav"));
        assertFalse(AndroidWebView.GetPageFinished("nav"));
        assertEquals(PAGE_B, AndroidWebView.GetUrl("nav"));
        assertEquals(PAGE_B, AndroidWebView.GetTitle("nav"));
        assertTrue(AndroidWebView.CanGoBack("nav"));
        assertFalse(AndroidWebView.CanGoForward("nav"));

        // The URL is checked straight after GoBack with no idle(), so the call has to take effect
        // before it returns.
        AndroidWebView.GoBack("nav");
        assertEquals(PAGE_A, AndroidWebView.GetUrl("nav"));
        AndroidWebView.GoForward("nav");
        AndroidWebView.Reload("nav");
        AndroidWebView.ClearCache("nav");
        assertEquals(PAGE_B, AndroidWebView.GetUrl("nav"));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());

        // The favicon comes back as PNG bytes, recognised by the first four bytes of the PNG
        // signature.
        shadowOf(webView).setFavicon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        byte[] png = AndroidWebView.GetFavicon("nav");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void settingsReachTheWebView() {
        WebView webView = setFrame("settings");
        WebSettings settings = webView.getSettings();
        // The settings are first turned off so that the bridge's setters, which take only an id,
        // are seen to turn them on.
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        AndroidWebView.SetUserAgent("agent/2", "settings");
        AndroidWebView.SetDisableScrolling("settings");
        AndroidWebView.SetJavaScriptEnabled("settings");
        AndroidWebView.SetZoomEnabled("settings");
        AndroidWebView.SetUseWideViewPort("settings");
        AndroidWebView.SetLoadWithOverviewMode("settings");
        assertEquals("agent/2", settings.getUserAgentString());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
    }

    /**
     * Counts the requests that the shadow DownloadManager has received.
     */
    private int enqueuedDownloads() {
        return shadowOf(host.getSystemService(DownloadManager.class)).getRequestCount();
    }

    @Test
    public void withThePermissionADownloadIsEnqueuedWithItsAgentAndFileName() {
        // With the storage permission already granted, the download listener is expected to
        // enqueue at once, with no permission request.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView webView = setFrame("download");
        // The filename in the content disposition decides the destination, so report.pdf is
        // expected under the Download folder, and the listener's agent becomes the User-Agent
        // request header.
        shadowOf(webView).getDownloadListener().onDownloadStart(FILE, "agent/3", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        idle();
        DownloadManager downloads = host.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "agent/3")));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionTheDownloadWaitsForTheHostsGrant() {
        WebView webView = setFrame("ask");
        // No permission is granted here and no content disposition is passed, so the bridge has to
        // ask first and enqueue nothing yet.
        shadowOf(webView).getDownloadListener().onDownloadStart(FILE, "agent/3", null, "application/pdf", 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        // The request code 1001 is what the host's onRequestPermissionsResult is later called
        // with.
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(0, enqueuedDownloads());

        // A denial leaves the download waiting; only the later grant enqueues it, giving exactly
        // one request.
        host.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, enqueuedDownloads());
        host.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, enqueuedDownloads());
    }
}
