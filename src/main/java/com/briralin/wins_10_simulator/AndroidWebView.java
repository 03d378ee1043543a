/*
 * Manages any number of WebViews keyed by a string Id, each inside its own LinearLayout laid over
 * the activity's content at a given position and size. SetFrame creates the entry the first time
 * it sees an Id and afterwards only moves or resizes it. The other static methods find the entry
 * with GetIdLenght and post their WebView work to the UI thread through the shared context.
 * Queries such as CanGoBack, GetUrl, GetTitle and GetFavicon return what a posted runnable stored
 * in the entry or in bitmapdata. Downloads started inside a page are handed to DownloadManager,
 * after a storage permission request when that permission is missing.
 */
package com.briralin.wins_10_simulator;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidWebView extends Activity {

    /**
     * Holds one entry per Id, and only SetFrame adds entries. Other methods use positions in this
     * list as indexes, so when Close removes an entry, every later entry moves down by one.
     */
    private static List<WebViewListener> Listeners=new ArrayList<WebViewListener>();
    /**
     * Must be set with SetContext before any other call. It is cast to Activity for runOnUiThread,
     * addContentView and the permission request, and used as the Context for new views and system
     * services.
     */
    private static Context context;
    /**
     * Holds the last favicon converted by GetFavicon. Each conversion clears it first.
     */
    private static byte[] bitmapdata;
    private static String downloadingPath;
    /**
     * Together with sUrl and sUserAgent, this holds the download that is waiting on a permission
     * result. downloadFile resets all three to empty strings after enqueuing, and
     * onRequestPermissionsResult replays the download only when all three are non-empty.
     */
    private static String sFileName;
    private static String sUrl;
    private static String sUserAgent;

    public static void SetContext(final Context c) {
        context = c;
    }
    /**
     * Returns true when a WebView already exists for Id. Otherwise it posts the creation to the UI
     * thread and returns false, so ClearCache acts only on a view that was already there. An
     * unknown Id gives false.
     */
    public static boolean SetWebView(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return false;
        if(Listeners.get(index).webView == null)
        {((Activity)context).runOnUiThread(new Runnable()
        {
        public void run(){

        Listeners.get(index).webView = new WebView(context);
        Listeners.get(index).webView.setWebViewClient(new WebViewClient());
        }
        });
        return false;
        }else{
            return true;
        }
}
    // Returns the index of the listener with the given Id, or -1 if none matches
    public static int GetIdLenght(String Id){
        try {
        for(int i = 0;i < Listeners.size();i++) {
            // Both sides are trimmed, so an Id with a trailing space matches the stored Id without
            // it. The first match wins. Any exception, such as one from a null Id, is swallowed
            // and the method returns -1.
            if (Listeners.get(i).Id.trim().equals(Id.trim()) == true) {
                return i;
            }
        }
        }catch (Exception e){

        }
        return -1;
    }
    /**
     * If the entry has no WebView yet, this only creates one on the calling thread and adds it to
     * no layout. Otherwise it makes the existing view visible on the UI thread.
     */
    public static void Show(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        if(Listeners.get(index).webView == null){
            Listeners.get(index).webView = new WebView(context);
        }else{
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).webView.setVisibility(View.VISIBLE);
        }
            });
        }
    }
    public static void Hide(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        // INVISIBLE keeps the view's space in its container, unlike the GONE that Close uses; Show
        // reverses it.
        if(Listeners.get(index).webView != null){
                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        public void run(){
                    Listeners.get(index).webView.setVisibility(View.INVISIBLE);
                }
                    });
                }
    }
    /**
     * Does nothing for an unknown Id or for an entry without a WebView. The index is looked up
     * before posting, and both the view teardown and the list removal happen inside the posted
     * runnable.
     */
    public static void Close(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        if(Listeners.get(index).webView != null){
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
                // The layout is set to GONE and detached from the content view, and the WebView
                // destroyed, before the entry is dropped from the list.
                Listeners.get(index).webLayout.setVisibility(View.GONE);
                ((ViewGroup) Listeners.get(index).webLayout.getParent()).removeView(Listeners.get(index).webLayout);
                Listeners.get(index).webView.destroy();
            Listeners.remove(index);
        }
            });
        }
    }
    /**
     * The Id search also runs inside the runnable, so a new entry exists only once the UI thread
     * has run it. A lookup from another thread made right after this call can still return -1 for
     * the new Id.
     */
    public static void SetFrame(final String Url,float x,float y,int width,int height,String DownloadingPath,String UserAgent,String Id){
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        int foundIndex = -1;
        boolean found = false;
      try{
          for(int i = 0;i < Listeners.size();i++){
              if(Listeners.get(i).Id.trim().equals(Id.trim()) == true){
                  found = true;
                      foundIndex = i;
              }

          }
          }catch (Exception e){

          }
          // For a new Id: add the entry, attach an empty horizontal container to the activity at x
          // and y, configure a WebView, hook its page and download callbacks, start loading Url
          // and place the view in the container.
          if(found == false){
            WebViewListener webViewListener =new WebViewListener();
            webViewListener.Id = Id;
            Listeners.add(webViewListener);
              int index = Listeners.size() - 1;
              Listeners.get(index).Id = Id;
            Listeners.get(index).webLayout = new LinearLayout(context);
            Listeners.get(index).webLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The same params object sizes the container and, once the weight is set below, the
            // WebView inside it as well.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            ((Activity)context).addContentView(Listeners.get(index).webLayout, params);
              Listeners.get(index).webLayout.setX(x);
              Listeners.get(index).webLayout.setY(y);
            if(Listeners.get(index).webView == null){
                Listeners.get(index).webView = new WebView(context);
            }
              Listeners.get(index).webView.getSettings().setUserAgentString(UserAgent);
              Listeners.get(index).webView.getSettings().setJavaScriptEnabled(true);
              Listeners.get(index).webView.getSettings().setSupportZoom(true);
              Listeners.get(index).webView.getSettings().setBuiltInZoomControls(true);
              Listeners.get(index).webView.getSettings().setDisplayZoomControls(false);
              Listeners.get(index).webView.getSettings().setUseWideViewPort(true);
              Listeners.get(index).webView.getSettings().setLoadWithOverviewMode(true);
            WebSettings webSettings = Listeners.get(index).webView.getSettings();
              Listeners.get(index).webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
              // With LOAD_CACHE_ELSE_NETWORK, cached resources are used when present even if they
              // have expired; the network is used only when nothing is cached.
              Listeners.get(index).webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
              Listeners.get(index).webView.getSettings().setAppCacheEnabled(true);
              Listeners.get(index).webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
              webSettings.setDomStorageEnabled(true);
              webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

              // These callbacks write the flags to this view's own entry, wherever Close moves it
              // in the list. SetPageStarted and SetPageFinished let callers reset the flags
              // between loads.
              Listeners.get(index).webView.setWebViewClient(new WebViewClient() {
                  @Override
                  public void onPageStarted(WebView view, String url, Bitmap favicon) {
                      super.onPageStarted(view, url, favicon);
                      webViewListener.pageStarted = true;

                  }

                  @Override
                  public void onPageFinished(WebView view, String url) {
                      super.onPageFinished(view, url);
                      webViewListener.pageFinished = true;
                  }
              });
            params.weight = 1.0f;
              Listeners.get(index).webView.setLayoutParams(params);
              Listeners.get(index).webView.loadUrl(Url);
              Listeners.get(index).webLayout.addView(Listeners.get(index).webView);
            downloadingPath = DownloadingPath;
              Listeners.get(index).webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        String fileName = URLUtil.guessFileName(url, contentDisposition, getFileType(url));

                        // Store the necessary information in static fields
                        sFileName = fileName;
                        sUrl = url;
                        sUserAgent = userAgent;
                        // Request code 1001 links the permission result back to
                        // onRequestPermissionsResult, which replays the download from the static
                        // fields stored just above.
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // Permission is already granted, start the download
                            downloadFile(fileName,url,userAgent);
                        } else {
                            // Permission is not granted, request it from the user
                            ActivityCompat.requestPermissions(((Activity) context),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1001);
                        }
                    }
                });

        }
          else{
              // For an Id that already exists, only the container's position and the WebView's
              // LayoutParams change. The URL, the settings, the callbacks and the container's own
              // LayoutParams stay as they were first set.
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

              Listeners.get(foundIndex).webLayout.setX(x);
              Listeners.get(foundIndex).webLayout.setY(y);
              Listeners.get(foundIndex).webView.setLayoutParams(params);
          }
    }});
    }
    /**
     * The flag is written on the UI thread by the client installed in SetFrame. An unknown Id
     * gives false, the same answer as a load that has not started.
     */
    public static boolean GetPageStarted(String Id){
        int index = GetIdLenght(Id);
        if(index == -1) return false;
        return Listeners.get(index).pageStarted;
    }
    public static boolean GetPageFinished(String Id){
        int index = GetIdLenght(Id);
        if(index == -1) return false;
        return Listeners.get(index).pageFinished;
    }
    public static void SetPageStarted(boolean started,String Id){
        int index = GetIdLenght(Id);
        if(index == -1) return;
        Listeners.get(index).pageStarted = started;
    }
    public static void SetPageFinished(boolean finished,String Id){
        int index = GetIdLenght(Id);
        if(index == -1) return;
        Listeners.get(index).pageFinished = finished;
    }
    /**
     * SetWebView first gives the entry a view if it lacks one, then the read is posted.
     * runOnUiThread runs the runnable at once when already on the UI thread, so there the fresh
     * value is returned. From another thread, the method returns whatever canGoBack held before,
     * which is false until a first read has completed.
     */
    public static boolean CanGoBack(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return false;

        SetWebView(Id);
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        Listeners.get(index).canGoBack = Listeners.get(index).webView.canGoBack();
            }
        });
        return Listeners.get(index).canGoBack;
    }
    /**
     * Uses the same flow as CanGoBack, with the result stored in canGoForward.
     */
    public static boolean CanGoForward(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return false;
        SetWebView(Id);
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
                Listeners.get(index).canGoForward = Listeners.get(index).webView.canGoForward();
            }
        });
        return Listeners.get(index).canGoForward;
    }
    public static void GoBack(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        SetWebView(Id);
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).webView.goBack();
            }
            });
    }
    public static void GoForward(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).webView.goForward();
        }
            });

    }
    public static void Reload(String Id){
        // When called off the UI thread, the catch covers only the lookup, SetWebView and the
        // posting. An exception inside the runnable is thrown later on the UI thread, outside this
        // try.
        try{
            final int index = GetIdLenght(Id);
            if(index == -1) return;
            SetWebView(Id);
                ((Activity)context).runOnUiThread(new Runnable()
                {
                    public void run(){
                Listeners.get(index).webView.reload();
                }
                });
    }catch (Exception ERROR){
    }
    }
    public static void ClearCache(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        if(SetWebView(Id)){
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            // Passing true clears the files cached on disk as well as the in-memory cache.
            Listeners.get(index).webView.clearCache(true);
            }
            });
        }
    }
    /**
     * Unlike SetFrame, this creates no entry, so the Id must already have been set up there.
     */
    public static void LoadUrl(final String Url,String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).webView.loadUrl(Url);
                }
            });
    }
    public static String GetUrl(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return null;
            SetWebView(Id);
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).url = Listeners.get(index).webView.getUrl();
                }
            });
            // As in CanGoBack, this may return the URL stored by an earlier call.
            return Listeners.get(index).url;
    }
    public static void SetUserAgent(final String UserAgent,String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
            Listeners.get(index).webView.getSettings().setUserAgentString(UserAgent);
            }
            });
    }
    /**
     * Only turns off drawing of both scroll bars; no other scrolling setting is changed here.
     */
    public static void SetDisableScrolling(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
       Listeners.get(index).webView.setVerticalScrollBarEnabled(false);
                Listeners.get(index).webView.setHorizontalScrollBarEnabled(false);
            }});
    }
    /**
     * This setter and the three after it can only switch their setting on, and SetFrame already
     * applies the same values to every new entry.
     */
    public static void SetJavaScriptEnabled(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
       Listeners.get(index).webView.getSettings().setJavaScriptEnabled(true);
            }});
    }
    public static void SetZoomEnabled(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        Listeners.get(index).webView.getSettings().setSupportZoom(true);
        }});
    }
    public static void SetUseWideViewPort(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        Listeners.get(index).webView.getSettings().setUseWideViewPort(true);
        }});
    }
    public static void SetLoadWithOverviewMode(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        Listeners.get(index).webView.getSettings().setLoadWithOverviewMode(true);
            }});
    }
    /**
     * Like GetUrl, this returns the title as last stored. That is null until the first read has
     * run on the UI thread.
     */
    public static String GetTitle(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return null;
        ((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
        Listeners.get(index).title = Listeners.get(index).webView.getTitle();
            }});
        return Listeners.get(index).title;
    }
    /**
     * Returns the bytes from the last conversion that completed, which off the UI thread may come
     * from an earlier call. A missing favicon throws inside the try and leaves null.
     */
    public static byte[] GetFavicon(String Id){
        final int index = GetIdLenght(Id);
        if(index == -1) return null;
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    public void run() {
                        try {
                            bitmapdata = null;
                            Bitmap icon = Listeners.get(index).webView.getFavicon();
                            ByteArrayOutputStream streamobj = new ByteArrayOutputStream();
                            icon.compress(Bitmap.CompressFormat.PNG, 100, streamobj);
                            // PNG is a lossless format, the compression factor (100) is ignored
                            bitmapdata = streamobj.toByteArray();
                        }catch (Exception e){

                        }
                    }
                });
                return bitmapdata;


    }
    /**
     * Builds a DownloadManager request that carries the WebView's cookies for the URL and the
     * page's user agent, so the server sees the same session. The file goes to the public
     * Downloads directory, and a toast is shown on the UI thread. Any exception, for example from
     * parsing the URL or enqueuing, shows a failure toast and leaves the three static fields as
     * they were.
     */
    private static void downloadFile(String filename, String url, String userAgent){
        try {
            // Get the webview http url connection cookie using CookieManager
            String cookie = CookieManager.getInstance().getCookie(url);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(filename)
                    .setDescription("Downloading...")
                    .addRequestHeader("cookie", cookie)
                    .addRequestHeader("User-Agent", userAgent)
                    .setMimeType(getFileType(url))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name comes from sFileName, which onDownloadStart sets to the same value as
            // filename before either path reaches this method.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
            downloadManager.enqueue(request);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Download Started", Toast.LENGTH_LONG).show();
                }
            });
            sUrl = "";
            sFileName = "";
            sUserAgent = "";
        } catch (Exception ERROR) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Download failed.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // Method to get the file type dynamically
    private static String getFileType(String url) {
        // Asks the ContentResolver for the URI's MIME type and maps it to a file extension with
        // MimeTypeMap. What this returns is that extension, not the MIME type.
        ContentResolver contentResolver = context.getContentResolver();
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(Uri.parse(url)));
    }

    /**
     * Acts only on request code 1001, the code onDownloadStart uses. A denied or empty result
     * leaves the pending fields untouched, so the download is not started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted, retrieve the file name, URL, and user agent from static fields
                if (!sUrl.equals("") && !sFileName.equals("") && !sUserAgent.equals("")){
                    downloadFile(sFileName, sUrl, sUserAgent);
                }
            }
        }
    }

}
