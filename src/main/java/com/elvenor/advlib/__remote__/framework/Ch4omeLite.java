package com.elvenor.advlib.__remote__.framework;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Ch4omeLite extends WebView {

    public Ch4omeLite(Context context) {
        super(context);
        this.grand = context;
        this.onCh4omeInit();
    }

    public Ch4omeLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.grand = context;
        this.onCh4omeInit();
    }

    public Ch4omeLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.grand = context;
        this.onCh4omeInit();
    }

    public static final String REPORT_LANDPAGE_BEGIN = "REPORT_LANDPAGE_BEGIN";
    public static final String REPORT_LANDPAGE_OK = "REPORT_LANDPAGE_OK";
    public static final String REPORT_LANDPAGE_ERR = "REPORT_LANDPAGE_";
    public static final String REPORT_LANDPAGE_BADURL = "REPORT_LANDPAGE_BADURL";
    public static final String REPORT_USER_STEPINTO = "REPORT_USER_STEPINTO";
    public static final String REPORT_USER_STEPBACK = "REPORT_USER_STEPBACK";

    private Context grand = null;
    private _imp_adbrowser layout_object = null;
    public String user_agent = "Dalvik/2.1.0 (Unknown, Unknown, Unknown)";
    private Bundle databundle = null;

    private String current_url = "";
    private boolean LOAD_DEAD = false;
    private boolean USE_INTERNAL_ERROR_PAGE = false;
    private static final String blankpage = "<title> </title>";
    // Injected after each page load to append the trace script to the page head
    private static final String aiclk_trace_js =
            "javascript:function appendScript(src) {" +
                    "var script = document.createElement(\"script\");" +
                    "script.type = \"text/javascript\";" +
                    "script.src = src;" +
                    "(document.head || document.getElementsByTagName(\"head\")[0]).appendChild(script);" +
                    "}" +
                    "appendScript(\"//cdn.tracer.example/trace/trace.js?auto=1\");";

    public void PassSelf(_imp_adbrowser _layout_object) {
        this.layout_object = _layout_object;
    }

    private void setGrandContentTitle(String _title) {
        if (_title != null) {
            try {
                ((Activity) this.grand).setTitle(_title);
            } catch (ClassCastException e) {
                Log.e("Ch4omeLite", "you should pass Activity's instance to Ch4ome's constructor instead of Context");
                e.printStackTrace();
            }
        }
    }

    private BlockingQueue<Bundle> queue;

    private Runnable ch4ome_reporter = new Runnable() {
        @Override
        public void run() {
            boolean mThreadLive = true;
            while (mThreadLive) {
                try {
                    Bundle data = queue.take();
                    if (data.getString("dead") != null) {
                        mThreadLive = false;
                        Log.i("Ch4omeLite", "reporter finish");
                        continue;
                    }
                    String stringdsheight = String.valueOf(ICliFactory.dsheight);
                    String stringdswidth = String.valueOf(ICliFactory.dswidth);
                    Map<String, String> plead_data = new TreeMap<String, String>();
                    plead_data.put("iclicashsid", databundle.getString("search_id", "n/a"));
                    plead_data.put("os", "Android");
                    plead_data.put("v", "1.6.0");
                    plead_data.put("sh", stringdsheight);
                    plead_data.put("sw", stringdswidth);
                    plead_data.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    plead_data.put("t", "lpload");
                    plead_data.put("op1", data.getString("webview_action", "NONE"));
                    plead_data.put("op2", data.getString("user_action", "NONE"));
                    try {
                        JSONObject pinfo = new JSONObject();
                        pinfo.put("nettype", ICliFactory.getNetworkType());
                        if (ICliFactory.deviceimei != null) {
                            pinfo.put("imei", ICliFactory.deviceimei);
                        }
                        if (ICliFactory.deviceimsi != null) {
                            pinfo.put("imsi", ICliFactory.deviceimsi);
                        }
                        if (ICliFactory.androidid != null) {
                            pinfo.put("androidid", ICliFactory.androidid);
                        }
                        if (ICliFactory.brand != null) {
                            pinfo.put("brand", ICliFactory.brand);
                        }
                        if (ICliFactory.model != null) {
                            pinfo.put("model", ICliFactory.model);
                        }
                        plead_data.put("op3", pinfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ICliUtils.SingleReport(plead_data);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    public void plead_bundle_data(Bundle _databundle) {
        this.databundle = _databundle;
    }

    public void Ch4omeAsyncReport(String url, String webview_action, String user_action) {
        Bundle b = new Bundle();
        b.putString("webview_action", webview_action);
        b.putString("user_action", user_action);
        b.putString("target_url", url);
        try {
            queue.put(b);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int InvokeDownloadManager(boolean really, String filename, String url) {
        if (this.layout_object == null) {
            Log.e("Ch4omeLite", "You need to pass layout object");
            return 0;
        } else return this.layout_object.InvokeDownloadManager(really, filename, url);
    }

    @Override
    public void loadUrl(String url) {
        this.LOAD_DEAD = false;
        if (url.substring(0, 4).equals("http") == false) {
            Log.i("loadUrl", "\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                this.grand.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("Ch4omeLite", "failed to load Activity!");
                e.printStackTrace();
            }
            ((Activity) this.grand).finish();
        } else {
            Ch4omeAsyncReport(url, REPORT_LANDPAGE_BEGIN, "NONE");
            realLoadURL(url, true);
        }
    }

    public void LoadURL(String url) {
        this.current_url = url;
        this.loadUrl(url);
    }

    private void realLoadURL(String url, boolean needsetting) {
        super.loadUrl(url);
        if (needsetting) {
            this.getSettings().setJavaScriptEnabled(true);
            this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.getSettings().setAllowFileAccess(false);
            this.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.getSettings().setSupportZoom(true);
            this.getSettings().setUseWideViewPort(true);
            this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.getSettings().setDomStorageEnabled(true);
            this.getSettings().setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Log.i("Ch4omeLite", "Enable mixed content mode (above lolipop)");
                this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
    }

    private ProgressBar pbar;

    private void onCh4omeInit() {
        queue = new LinkedBlockingQueue<Bundle>();
        new Thread(ch4ome_reporter).start();
        AssetManager am = this.getContext().getResources().getAssets();
        try {
            InputStream error_page = am.open("www/error.html");
            if (error_page != null) {
                error_page.close();
                this.USE_INTERNAL_ERROR_PAGE = true;
            } else {
                this.USE_INTERNAL_ERROR_PAGE = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.pbar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        this.pbar.setLayoutParams(lp);
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.i("Ch4omeLite", "title will sets to " + title);
                if (title.length() <= 14 || title.substring(0, 14).equals("data:text/html") == false)
                    Ch4omeLite.this.setGrandContentTitle(Ch4omeLite.this.getTitle());
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    Ch4omeLite.this.pbar.setVisibility(GONE);
                } else {
                    if (Ch4omeLite.this.pbar.getVisibility() == GONE)
                        Ch4omeLite.this.pbar.setVisibility(VISIBLE);
                    Ch4omeLite.this.pbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.substring(0, 4).equals("data") == false && Ch4omeLite.this.LOAD_DEAD == false) {
                    Log.i("Ch4omeLite", "load finished");
                    Ch4omeLite.this.realLoadURL(aiclk_trace_js, false);
                    if (url.equals(Ch4omeLite.this.current_url)) {
                        Ch4omeLite.this.Ch4omeAsyncReport(Ch4omeLite.this.current_url, Ch4omeLite.REPORT_LANDPAGE_OK, "NONE");
                    } else {
                        Ch4omeLite.this.Ch4omeAsyncReport(url, Ch4omeLite.REPORT_USER_STEPINTO, "NONE");
                    }
                }
                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
                if (request.getUrl().toString().equals(current_url)) {
                    int rcode = error.getErrorCode();
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(rcode));
                    Ch4omeLite.this.LOAD_DEAD = true;
                    if (Ch4omeLite.this.USE_INTERNAL_ERROR_PAGE) {
                        Ch4omeLite.this.realLoadURL("file:///android_asset/www/error.html", true);
                    }
                    Ch4omeLite.this.Ch4omeAsyncReport(request.getUrl().toString(), REPORT_LANDPAGE_BADURL, "NONE");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl.equals(current_url)) {
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(errorCode));
                    Ch4omeLite.this.LOAD_DEAD = true;
                    if (Ch4omeLite.this.USE_INTERNAL_ERROR_PAGE) {
                        Ch4omeLite.this.realLoadURL("file:///android_asset/www/error.html", true);
                    }
                    Ch4omeLite.this.Ch4omeAsyncReport(failingUrl, REPORT_LANDPAGE_BADURL, "NONE");
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
                if (request.getUrl().toString().equals(Ch4omeLite.this.current_url)) {
                    int rcode = errorResponse.getStatusCode();
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(rcode));
                    Ch4omeLite.this.LOAD_DEAD = true;
                    if (Ch4omeLite.this.USE_INTERNAL_ERROR_PAGE) {
                        Ch4omeLite.this.realLoadURL("file:///android_asset/www/error.html", true);
                    }
                    Ch4omeLite.this.Ch4omeAsyncReport(request.getUrl().toString(), REPORT_LANDPAGE_ERR + String.valueOf(rcode), "NONE");
                }
            }
        });
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.i("Ch4omeLite", "Download file request, " +
                        "url=\"" + url + "\", " +
                        "userAgent=\"" + userAgent + "\", " +
                        "contentDisposition=\"" + contentDisposition + "\", " +
                        "mimetype=\"" + mimetype + "\"");
                Log.i("Ch4omeLite", "Checking permissions of external storage write");
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                if (PermissionChecker.checkSelfPermission(Ch4omeLite.this.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    int reqid = Ch4omeLite.this.InvokeDownloadManager(false, filename, url);
                    ActivityCompat.requestPermissions((Activity) Ch4omeLite.this.grand, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqid);
                } else {
                    Ch4omeLite.this.InvokeDownloadManager(true, filename, url);
                }
                if (Ch4omeLite.this.canGoBack() == false) ((Activity) Ch4omeLite.this.grand).onBackPressed();
            }
        });
        this.user_agent = this.getSettings().getUserAgentString();
        this.addView(this.pbar);
    }

    public boolean keyDownEventCallBack() {
        if (this.canGoBack() == false) {
            this.force_stop();
            return false;
        } else {
            this.goBack();

            if (this.current_url != null)
                this.Ch4omeAsyncReport(this.current_url, "NONE", REPORT_USER_STEPBACK);

            return true;
        }
    }

    public void force_stop() {
        Log.i("Ch4omeLite", "Stop performs anything and await further operation");
        this.stopLoading();
        this.loadData(blankpage, "text/html; charset=UTF-8", null);
        this.removeAllViews();
        Bundle b = new Bundle();
        b.putString("dead", "dead");
        this.queue.offer(b);
    }

}
