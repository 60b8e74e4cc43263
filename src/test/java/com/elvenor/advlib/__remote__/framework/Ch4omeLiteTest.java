package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Ch4omeLiteTest {
    private final byte[] body = "an app's bytes".getBytes();
    private LocalServer server;
    private Activity activity;
    private _imp_adbrowser browser;
    private Ch4omeLite lite;
    private String file;
    private DownloadMan job;
    private final DownloadManTest.Recorder recorder = new DownloadManTest.Recorder();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.serve("/game.apk", body);
        file = server.url("/game.apk");
        // Downloads land in this folder by default, so the test creates it first.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This sets the static context and device facts that the reports read.
        new ICliFactory(activity);
        browser = new _imp_adbrowser(activity);
        lite = new Ch4omeLite(activity);
        lite.PassSelf(browser);
        lite.plead_bundle_data(new Bundle());
        lite.LoadURL(server.url("/page.html"));
        // the job that the browser front will start, watched as an app watches it
        job = DownloadMan.startsJob("game.apk", file);
        job.setDownloadProgressListener(recorder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void assertDownloaded() throws Exception {
        String[] detail = DownloadManTest.await(recorder.finished);
        assertArrayEquals(body, Files.readAllBytes(new File(detail[1]).toPath()));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, new File(detail[1]).getParentFile().getName());
    }

    @Test
    public void downloadLinkWithPermissionDownloadsTheFile() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(lite).getDownloadListener().onDownloadStart(file, "UA", null, null, body.length);

        // With the permission already granted, no permission request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertDownloaded();
    }

    @Test
    public void networkErrorShowsErrorPageAndReportsNoLoad() throws Exception {
        String page = server.url("/page.html"), error = "file:///android_asset/www/error.html";
        // -2 is WebViewClient's host-lookup error code.
        shadowOf(lite).getWebViewClient().onReceivedError(lite, -2, "host not found", page);
        shadowOf(lite).getWebViewClient().onPageFinished(lite, page);
        // Finishing the error page itself must add no report; the final poll checks that no third
        // report arrives.
        shadowOf(lite).getWebViewClient().onPageFinished(lite, error);

        assertEquals(error, shadowOf(lite).getLastLoadedUrl());
        assertEquals(Ch4omeLite.REPORT_LANDPAGE_BEGIN, server.nextReport().get("op1"));
        assertEquals(Ch4omeLite.REPORT_LANDPAGE_BADURL, server.nextReport().get("op1"));
        assertNull(server.reports.poll(1000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nonHttpUrlThatNoAppOpensFinishes() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        lite.LoadURL("market://details?id=com.example.game");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinkWithoutPermissionAsksThenDownloadsOnceGranted() throws Exception {
        shadowOf(lite).getDownloadListener().onDownloadStart(file, "UA", null, null, body.length);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertTrue(request.requestCode > 0);
        // Before the grant, the job must not have been started.
        assertEquals(Thread.State.NEW, job.getState());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertDownloaded();
    }
}
