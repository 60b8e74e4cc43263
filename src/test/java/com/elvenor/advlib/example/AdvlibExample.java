package com.elvenor.advlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.Ch4ome;
import com.elvenor.advlib.__remote__.framework.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's example: Robolectric plays the phone, this class plays the app and the browser engine.
 * mvn -q test -Dtest=AdvlibExample -Dpage=URL -Dfile=URL [-Dreport=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AdvlibExample {

    @Test
    public void run() throws Exception {
        String page = System.getProperty("page", "http://127.0.0.1:8000/page.html");
        String file = System.getProperty("file", "http://127.0.0.1:8000/app.apk");
        ICliUtils.report_address = System.getProperty("report", ICliUtils.report_address);

        // 1. the app starts
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ICliFactory(activity);
        Bundle ad = new Bundle();
        ad.putString("search_id", "example-ad");

        // 2. the landing page in Ch4ome; the engine finishes the page and reads its title
        Ch4ome ch4ome = new Ch4ome(activity);
        ch4ome.PassSelf(new _imp_adbrowser(activity), ad);
        ch4ome.loadUrl(page);
        // This assumes the WebView is Ch4ome's third child; another layout makes the cast fail.
        WebView webView = (WebView) ch4ome.getChildAt(2);
        ShadowWebView engine = shadowOf(webView);
        // Robolectric renders nothing, so the test calls the engine callbacks itself, in the order
        // a real engine would.
        engine.getWebViewClient().onPageFinished(webView, page);
        try (InputStream in = new URL(page).openStream()) {
            // With "\A" as the delimiter, the Scanner returns the whole stream as one token; an
            // empty page makes next() throw. (?is) lets the title span lines in any case, and the
            // lazy group takes the first title only.
            Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A page without a title never triggers onReceivedTitle.
            if (title.find()) engine.getWebChromeClient().onReceivedTitle(webView, title.group(1).trim());
        }
        System.out.println("Ch4ome title: " + activity.getTitle());

        // 3. the landing page in Ch4omeLite; the engine reports a download link
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        _imp_adbrowser browser = new _imp_adbrowser(activity);
        Ch4omeLite lite = new Ch4omeLite(activity);
        lite.PassSelf(browser);
        lite.plead_bundle_data(ad);
        lite.LoadURL(page);
        shadowOf(lite).getWebViewClient().onPageFinished(lite, page);

        // Both finishing and interruption count this down. The await has no timeout, so the test
        // waits until one of them fires.
        CountDownLatch finished = new CountDownLatch(1);
        // The file name comes from the URL, e.g. ".../app.apk" gives "app.apk". The job exists
        // before the listener is attached and before the engine reports the link.
        DownloadMan job = DownloadMan.startsJob(URLUtil.guessFileName(file, null, null), file);
        job.setDownloadProgressListener(new DownloadMan.DownloadProgressListener() {
            public void onProgressChanged(String[] job_detail, long downloaded, long total) { }
            public void onDownloadInterruptted(String[] job_detail) { System.out.println("download interrupted: " + job_detail[3]); finished.countDown(); }
            public void onDownloadFinished(String[] job_detail) {
                if (DownloadMan.REPORT_READY_INSTALL.equals(job_detail[3]))
                    System.out.println("downloaded " + job_detail[1] + " (" + new File(job_detail[1]).length() + " bytes)");
                finished.countDown();
            }
            public void onTargetApkInstalled(String[] job_detail) { }
        });
        // -1 means the content length is unknown.
        shadowOf(lite).getDownloadListener().onDownloadStart(file, lite.user_agent, null, null, -1);

        // the phone asks for the storage permission; the user grants it and the Activity forwards the result
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The value is null when nothing was requested, and the download then goes on without a
        // grant.
        if (request != null) {
            // The grant is recorded on the application before the result is forwarded, so later
            // permission checks see it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        finished.await();

        // 4. a video ad that stops itself after 3 seconds; the position moves on a second at a time
        MPlayerView player = new MPlayerView(activity);
        player.setAdRequest(new AdRequest(ad));
        player.setOverrideDuration(3000);
        player.start();
        Thread.sleep(500);
        // Each pass moves the position 1000 ms. With a 3000 ms override the view stops itself,
        // which ends the loop.
        while (shadowOf(player).getCurrentVideoState() != ShadowVideoView.STOP) {
            player.seekTo(player.getCurrentPosition() + 1000);
            Thread.sleep(1000);
        }
        System.out.println("video stopped itself at " + player.getCurrentPosition() + " ms");

        // 5. the back key closes both browsers
        ch4ome.keyDownEventCallBack();
        lite.keyDownEventCallBack();
        Thread.sleep(500); // let the reporter threads send their last reports
    }
}
