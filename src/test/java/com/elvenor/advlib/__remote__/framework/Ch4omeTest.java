package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Ch4omeTest {
    private LocalServer server;
    private Activity activity;
    private Ch4ome ch4ome;
    private WebView webView;
    private String page;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        page = server.url("/page.html");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ICliFactory(activity);
        ch4ome = new Ch4ome(activity);
        Bundle bundle = new Bundle();
        bundle.putString("search_id", "sid-7");
        ch4ome.PassSelf(new _imp_adbrowser(activity), bundle);
        // Child 2 is the WebView, following Ch4ome's own layout order.
        webView = (WebView) ch4ome.getChildAt(2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageLoadReportsBeginThenOkWithDeviceFactsAndSetsTitle() throws Exception {
        ch4ome.loadUrl(page);
        ShadowWebView engine = shadowOf(webView);
        assertEquals(page, engine.getLastLoadedUrl());
        // Pages that mix http and https content are loaded in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        engine.getWebViewClient().onPageFinished(webView, page);
        engine.getWebChromeClient().onReceivedTitle(webView, "Spring sale");

        assertEquals("Spring sale", activity.getTitle().toString());
        // The first report must carry search_id, screen size and a JSON op3 with device facts.
        Map<String, String> begin = server.nextReport();
        assertEquals(Ch4ome.REPORT_LANDPAGE_BEGIN, begin.get("op1"));
        assertEquals("sid-7", begin.get("iclicashsid"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), begin.get("sw"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().heightPixels), begin.get("sh"));
        JSONObject device = new JSONObject(begin.get("op3"));
        assertEquals("MOBILE", device.getString("nettype")); // Robolectric's phone is on a mobile network
        assertEquals(Build.BRAND, device.getString("brand"));
        assertEquals(Ch4ome.REPORT_LANDPAGE_OK, server.nextReport().get("op1"));
    }

    @Test
    public void nonHttpUrlGoesToViewIntentAndFinishes() {
        ch4ome.loadUrl("market://details?id=com.example.game");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), intent.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOrDownloadThatNoAppOpensDoesNotCrash() {
        shadowOf(activity.getApplication()).checkActivities(true);
        // Both the download listener and loadUrl hand a non-http link to another app. With
        // checkActivities on, neither may crash when no app opens it.
        shadowOf(webView).getDownloadListener().onDownloadStart("market://details?id=com.example.game", "UA", null, null, 0);
        ch4ome.loadUrl("market://details?id=com.example.game");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void httpErrorLoadsErrorPageAndReportsCode() throws Exception {
        ch4ome.loadUrl(page);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(page); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Only a main-frame error replaces the page, so the request says isForMainFrame.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));

        assertEquals("file:///android_asset/www/error.html", shadowOf(webView).getLastLoadedUrl());
        // The error page must ship in the assets at www/error.html.
        assertNotNull(activity.getAssets().open("www/error.html"));
        assertEquals(Ch4ome.REPORT_LANDPAGE_BEGIN, server.nextReport().get("op1"));
        // The code reported is REPORT_LANDPAGE_ followed by the HTTP status.
        assertEquals("REPORT_LANDPAGE_404", server.nextReport().get("op1"));
    }

    @Test
    public void closeKeyReportsExitAndFinishes() throws Exception {
        ch4ome.loadUrl(page);
        LinearLayout headbar = (LinearLayout) ch4ome.getChildAt(0);
        ((LinearLayout) headbar.getChildAt(1)).getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Ch4ome.REPORT_LANDPAGE_BEGIN, server.nextReport().get("op1"));
        assertEquals(Ch4ome.REPORT_LANDPAGE_EXIT, server.nextReport().get("op1"));
    }

    @Test
    public void reportThatCannotBeSentDoesNotEndTheReporter() throws Exception {
        // The server drops the BEGIN report unanswered. The later OK report must still arrive, so
        // one failed send does not stop later ones.
        server.refuse = Ch4ome.REPORT_LANDPAGE_BEGIN;
        ch4ome.loadUrl(page);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

        assertEquals(Ch4ome.REPORT_LANDPAGE_OK, server.nextReport().get("op1"));
    }
}
