package com.elvenor.advlib.__remote__.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Ch4ome extends LinearLayout {


    public static final String REPORT_LANDPAGE_OK = "REPORT_LANDPAGE_OK";
    public static final String REPORT_LANDPAGE_ERR= "REPORT_LANDPAGE_";
    public static final String REPORT_LANDPAGE_BEGIN = "REPORT_LANDPAGE_BEGIN";
    public static final String REPORT_LANDPAGE_EXIT = "REPORT_LANDPAGE_EXIT";
    public static final String REPORT_LANDPAGE_BADURL = "REPORT_LANDPAGE_BADURL";
    public static final String REPORT_USER_STEPBACK = "REPORT_USER_STEPBACK";
    public static final String REPORT_USER_STEPINTO = "REPORT_USER_STEPINTO";

    private Bundle databundle = null;

    private final static boolean CUSTOM_TITLE_ENABLED = true;
	private int CUSTOM_TITLE_HEIGHT = 0;
    private int TV_BACK_TEXTSIZE = 0, TV_CLOSE_TEXTSIZE = 0;
	private boolean USE_INTERNAL_ERROR_PAGE = false;
	private static final String tvback_text = "＜";
	private static final String tvclose_text = "关闭";
	private static final String blankpage = "<title> </title>";
	private static final String aiclk_trace_js =  "javascript:function appendScript(src) {var script = document.createElement(\"script\");script.type = \"text/javascript\";script.src = src;(document.head || document.getElementsByTagName(\"head\")[0]).appendChild(script);}appendScript(\"//cdn.adtrace.example/trace/trace.js?auto=1\");";

    private int ALTERNATIVE_TITLE_TEXTSIZE = 0;
    private boolean PAGE_LOAD_FINISH = false;

    private Context grand = null;
    private TextView	alternative_title = null;
    private _imp_adbrowser layout_object = null;
	private WebView 	contain_wv = null;
    private LinearLayout headbar = null;
    private ProgressBar pbar = null;
    private BlockingQueue<Bundle> queue;
    public String user_agent = "Dalvik/2.1.0 (Unknown, Unknown, Unknown)";

    private ArrayList<String> pagelist;
    private String current_url = "";

    public void PassSelf(_imp_adbrowser _layout_object, Bundle _databundle){
        layout_object = _layout_object;
        databundle = _databundle;
    }


    public Ch4ome(Context context) {
        super(context);
        grand = context;
        onCh4omeInit();
    }

    public Ch4ome(Context context, AttributeSet attrs) {
        super(context, attrs);
        grand = context;
        onCh4omeInit();
    }

    public Ch4ome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        grand = context;
        onCh4omeInit();
    }

    private void setGrandContentTitle(String _title){
        Log.i("Ch4ome", "title will sets to "+_title);
        if(_title != null){
            try {
                ((Activity)grand).setTitle(_title);
                if(alternative_title != null)
                    alternative_title.setText("  "+_title);
            } catch(ClassCastException e) {
                Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", e.getMessage());
                Log.e("Ch4ome", "you should pass Activity's instance to Ch4ome's constructor instead of Context");
                e.printStackTrace();
            }
        }
    }

    public int InvokeDownloadManager(boolean really, String filename, String url){
        if(layout_object == null){
            Log.e("Ch4ome", "You need to pass layout object");
            return 0;
        }else{
            return layout_object.InvokeDownloadManager(really, filename, url);
        }
    }

	public void loadUrl(String url){
        current_url = url;

        Ch4omeAsyncReport(current_url, REPORT_LANDPAGE_BEGIN, "NONE");

		if(contain_wv!=null){
            if(url.length()<4){
                Log.e("Ch4ome", "bad protocol");
            }
			else if(!url.substring(0, 4).equals("http")){
				Log.i("loadUrl", "\""+url+"\" is not a HTTP-based protocol request, use default system configuration.");
				Uri uri = Uri.parse(url);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(uri);
				try{
					grand.startActivity(i);
				}catch(Exception e){
					Log.e("Ch4ome", "failed to load Activity!");
					e.printStackTrace();
				}
				((Activity)grand).finish();
			}else{

                contain_wv.loadUrl(url);

                if ("OPPO".equals(Build.BRAND)) {
                    Log.i("Ch4ome", "Manufacturer = OPPO detected");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                            Log.i("Ch4ome", "brand=OPPO, SDK_INT=" + String.valueOf(Build.VERSION.SDK_INT) + ", disable hardware accelerate for webview sane.");
                            contain_wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                    }
                }

                contain_wv.getSettings().setJavaScriptEnabled(true);
				contain_wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
				contain_wv.getSettings().setLoadWithOverviewMode(true);
				contain_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				contain_wv.getSettings().setAllowFileAccess(false);
				contain_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
				contain_wv.getSettings().setSupportZoom(true);
				contain_wv.getSettings().setUseWideViewPort(false);
				contain_wv.getSettings().setDomStorageEnabled(true);
				contain_wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				contain_wv.getSettings().setAppCacheEnabled(true);

				String webview_cache_path = contain_wv.getContext().getCacheDir().getAbsolutePath();
				contain_wv.getSettings().setAppCachePath(webview_cache_path);
				contain_wv.getSettings().setDatabaseEnabled(true);
				contain_wv.getSettings().setDatabasePath(webview_cache_path);

				// Important setting to enable mixed resource: passive content such as images, never scripts or frames
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Log.i("Ch4ome", "Enable mixed content mode (above lolipop)");
					contain_wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				}

				// support debugging
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					boolean app_debuggable = (grand.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
					WebView.setWebContentsDebuggingEnabled(app_debuggable);
				}

			}
		}else{
			Log.e("Ch4ome", "Warning: ch4ome not correctly initialized");
		}
	}

    public void Ch4omeAsyncReport(String url, String webview_action, String user_action){
        Bundle bundle = new Bundle();
        bundle.putString("webview_action", webview_action);
        bundle.putString("user_action", user_action);
        try {
            queue.put(bundle);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	private void AddCustomBar(){
        headbar = new LinearLayout(grand);
        headbar.setBackgroundColor(Color.WHITE);
        headbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CUSTOM_TITLE_HEIGHT));
        headbar.setGravity(Gravity.LEFT | Gravity.CENTER);

        LinearLayout backButton = new LinearLayout(grand);
        backButton.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams bblp = new LinearLayout.LayoutParams(CUSTOM_TITLE_HEIGHT, CUSTOM_TITLE_HEIGHT);
        bblp.gravity = Gravity.LEFT;
        backButton.setLayoutParams(bblp);
        backButton.setGravity(Gravity.CENTER);

        TextView tv_back = new TextView(grand);
        tv_back.setText(tvback_text);
        tv_back.setGravity(Gravity.CENTER);
        tv_back.setTextSize(TV_BACK_TEXTSIZE);
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!keyDownEventCallBack()){
                    ((Activity)grand).finish();
                }
            }
        });
        backButton.addView(tv_back);

        TextView tv_close = new TextView(grand);
        tv_close.setText(tvclose_text);
        tv_close.setTextSize(TV_CLOSE_TEXTSIZE);
        tv_close.setTextColor(0xFF51C10B);
        tv_close.setGravity(Gravity.CENTER);

        tv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    force_stop();
                    ((Activity)grand).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout btitle = new LinearLayout(grand);
        btitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        btitle.setGravity(Gravity.LEFT | Gravity.CENTER);

        alternative_title = new TextView(grand);
        alternative_title.setTextSize(ALTERNATIVE_TITLE_TEXTSIZE);
        alternative_title.setMaxEms(9);
        alternative_title.setMaxLines(1);
        alternative_title.setGravity(Gravity.CENTER);
        alternative_title.setEllipsize(TextUtils.TruncateAt.END);

        btitle.addView(tv_close);
        btitle.addView(alternative_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            headbar.setElevation(5);

        headbar.addView(backButton);
        headbar.addView(btitle);

        addView(headbar);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void onCh4omeInit() {

        queue = new LinkedBlockingQueue<>();
        pagelist = new ArrayList<>();

    	// 设置单线程报表上报
    	new Thread(ch4ome_reporter).start();

        // 计算适当大小，设定自定义标题栏的高度
    	if(CUSTOM_TITLE_HEIGHT==0){
            CUSTOM_TITLE_HEIGHT = ICliUtils.PixelUtils.dp2px(getContext(), 53);

    		TV_BACK_TEXTSIZE = 24;
            TV_CLOSE_TEXTSIZE = 15;
            ALTERNATIVE_TITLE_TEXTSIZE = 18;
    	}

		// 检测是否存在本地错误页面
        try {
            InputStream error_page = getContext().getResources().getAssets().open("www/error.html");
            if(error_page!=null){
                error_page.close();
                USE_INTERNAL_ERROR_PAGE = true;
            }else{
                USE_INTERNAL_ERROR_PAGE = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.TOP);
		
        if(CUSTOM_TITLE_ENABLED) {
            AddCustomBar();
        }

        pbar = new ProgressBar(grand, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);

		contain_wv = new WebView(grand);
		contain_wv.setBackgroundColor(Color.WHITE);

		ViewGroup.LayoutParams wwlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int screen_height = contain_wv.getContext().getResources().getDisplayMetrics().heightPixels;
        contain_wv.setMinimumHeight(screen_height-48);
		contain_wv.setLayoutParams(wwlp);

		contain_wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
                try {
					try {
						if(title.length() > 14)
							if(title.substring(0,14).equals("data:text/html")) return;

						setGrandContentTitle(title);

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Ch4ome", "catch error in onReceivedTitle, report an error!");
                        Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedTitle() ==> "+e.getMessage());
					}
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e("Ch4ome", "Damn...");
                }
            }

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					if(newProgress == 100){
						// 页面加载结束，我们进行一次尺寸计算
						int webview_height=contain_wv.getHeight(), webview_width=contain_wv.getWidth();
						Log.i("Ch4ome", "size rerange to h="+String.valueOf(webview_height)+", w="+String.valueOf(webview_width));
						if(webview_height<200){
							int custom_height = ((int)getContext().getResources().getDisplayMetrics().heightPixels-CUSTOM_TITLE_HEIGHT-ICliUtils.PixelUtils.dp2px(getContext(), 20));
							ViewGroup.LayoutParams wwlp = contain_wv.getLayoutParams();
							if(wwlp != null){
								Log.i("Ch4ome", "Force rerange to "+custom_height);
								wwlp.height = custom_height;
								contain_wv.setLayoutParams(wwlp);
							}
						}
						pbar.setVisibility(GONE);
					}else{
						if(pbar.getVisibility() == GONE){
							pbar.setVisibility(VISIBLE);
						}
						pbar.setProgress(newProgress);
					}
                }catch(Exception e){
                    try {
						e.printStackTrace();
						Log.e("Ch4ome", "catch error in onProgressChanged, report an error!");
						Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onProgressChanged() ==> "+e.getMessage());
                    } catch(Exception ex){
                        ex.printStackTrace();
                        Log.e("Ch4ome", "Damn...");
                    }
                }
                super.onProgressChanged(view, newProgress);
			}
		});

		// 下载交给系统的VIEW动作处理
		contain_wv.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try{
                    grand.startActivity(intent);
                }catch(Exception e){
                    Log.e("Ch4ome", "failed to load Activity!");
                    e.printStackTrace();
                }
            }
        });

		contain_wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
                try {
                    if(url.length() >= 4 && !url.substring(0, 4).equals("data")) {
                        if(!PAGE_LOAD_FINISH){
                            Log.i("Ch4ome", "load finished");
                            PAGE_LOAD_FINISH = true;
                            pagelist.add(url);
                            Ch4omeAsyncReport(current_url, REPORT_LANDPAGE_OK, "NONE");
                        }else{
                            if(pagelist.contains(url)){
                                // 说明用户重新点回了之前的某个页面，我们应当cut掉url之后的所有节点
                                Ch4omeAsyncReport(current_url, REPORT_USER_STEPBACK, "NONE");
                                int index = pagelist.indexOf(url);
                                for(int i=pagelist.size()-1;i>index;--i){
                                    try{
                                        pagelist.remove(i);
                                    }catch(Exception e){
                                        Log.e("Ch4ome", "==DEBUG== check this part of code please");
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }else{
                                // 新加入一个页面到我们的pagelist
                                pagelist.add(url);
                                Ch4omeAsyncReport(current_url, REPORT_USER_STEPINTO, "NONE");
                            }
                        }
                    }


                } catch(Exception e) {
                    try {
						e.printStackTrace();
						Log.e("Ch4ome", "catch error in onPageFinished, report an error!");
						Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onPageFinished() ==> "+e.getMessage());
                    } catch(Exception ex){
                        ex.printStackTrace();
                        Log.e("Ch4ome", "Damn...");
                    }
                }

				try {
					if(contain_wv != null){
						Log.i("Ch4ome", "Enforce loading trace.js");
						contain_wv.loadUrl(aiclk_trace_js);
					}
                } catch(Exception e) {
					Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_TRACE", ""+e.getMessage());
					e.printStackTrace();
                }

				super.onPageFinished(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    try {
						String protocol = url.substring(0, 4);
						// 非http/data/javascript协议交给系统VIEW动作打开
						if (!protocol.equals("http") && !protocol.equals("data") && !protocol.equals("java")) {
							Log.i("Ch4ome", "\""+url+"\" is not a http-based protocol, use VIEW instead");

							if(url.matches("^weixin://")){
								Log.d("Ch4ome", "match weixin!");
							}

							try{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								grand.startActivity(intent);
							}catch(Exception e){
								Log.e("Ch4ome", "failed to load Activity!");
								e.printStackTrace();
							}
							return true;
						}
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e("Ch4ome", "catch error in shouldOverrideUrlLoading, report an error!");
                        Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrlLoading() ==> "+e.getMessage());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e("Ch4ome", "Damn...");
                }
				return false;
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (request.getUrl().toString().equals(current_url)) {
                            Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(error.getErrorCode()));
                            if(USE_INTERNAL_ERROR_PAGE)
                                contain_wv.loadUrl("file:///android_asset/www/error.html");

                            Ch4omeAsyncReport(request.getUrl().toString(), REPORT_LANDPAGE_BADURL, "NONE");
                        }
                }catch(Exception e){
                    try {
                        e.printStackTrace();
                        Log.e("Ch4ome", "catch error in onReceivedError, report an error!");
                        Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> "+e.getMessage());
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        Log.e("Ch4ome", "Damn...");
                    }
                }
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    if (failingUrl.equals(current_url)) {
                        Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(errorCode));
                        if(USE_INTERNAL_ERROR_PAGE)
                            contain_wv.loadUrl("file:///android_asset/www/error.html");

                        Ch4omeAsyncReport(failingUrl, REPORT_LANDPAGE_BADURL, "NONE");

                    }
                }catch(Exception e){
                    try {
                        e.printStackTrace();
                        Log.e("Ch4ome", "catch error in onReceivedError, report an error!");
                        Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> "+e.getMessage());
                    } catch(Exception ex){
                        ex.printStackTrace();
                        Log.e("Ch4ome", "Damn...");
                    }
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (request.getUrl().toString().equals(current_url)) {
                            int rcode = errorResponse.getStatusCode();
                            Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(rcode));
                            if(USE_INTERNAL_ERROR_PAGE)
                                contain_wv.loadUrl("file:///android_asset/www/error.html");

                            Ch4omeAsyncReport(request.getUrl().toString(), REPORT_LANDPAGE_ERR+String.valueOf(rcode), "NONE");
                        }
                    }
                }catch(Exception e){
                    try {
                        e.printStackTrace();
                        Log.e("Ch4ome", "catch error in onReceivedError, report an error!");
                        Ch4omeAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> "+e.getMessage());
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        Log.e("Ch4ome", "Damn...");
                    }
                }
            }
        });



		user_agent = contain_wv.getSettings().getUserAgentString();


		addView(pbar);
		addView(contain_wv);
	}

    public void force_stop(){
	    if(contain_wv == null){
	        Log.e("Ch4ome", "I won't perform stop if i'd never do any initialization!");
        }else{
            Log.i("Ch4omeLite", "Stop performs anything and await further operation");
            contain_wv.stopLoading();

            contain_wv.loadData(blankpage, "text/html; charset=UTF-8", null);
            contain_wv.removeAllViews();

            removeAllViews();

            Ch4omeAsyncReport(current_url, REPORT_LANDPAGE_EXIT, "NONE");

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 通知上报线程退出
            Bundle bundle = new Bundle();
            bundle.putString("dead", "dead");
            queue.offer(bundle);
        }
    }

	public boolean keyDownEventCallBack(){
		if(contain_wv.canGoBack() ){
			contain_wv.goBack();
			return true;
		}else{
			force_stop();
			return false;
		}
	}

    public void whenGrandActivityDied(){
        if(contain_wv != null){
            Log.i("Ch4ome","Webview finished");
            force_stop();
            contain_wv.destroy();
        }
    }

    private Runnable ch4ome_reporter = new Runnable() {
        @Override
        public void run() {
            boolean thread_goes_alive = true;
            while(thread_goes_alive){
                try{
                    Bundle data = queue.take();
                    if(data.getString("dead") != null) {
                        thread_goes_alive = false;
                        Log.i("Ch4omeLite", "reporter finish");
                        continue;
                    }
                    String stringdsheight = String.valueOf(ICliFactory.dsheight);
                    String stringdswidth = String.valueOf(ICliFactory.dswidth);

                    Map<String, String> plead_data = new TreeMap<>();

                    plead_data.put("iclicashsid", databundle.getString("search_id", "n/a"));
                    plead_data.put("os", "Android");
                    plead_data.put("v", "1.6.0");
                    plead_data.put("sh", stringdsheight);
                    plead_data.put("sw", stringdswidth);
                    plead_data.put("timestamp", String.valueOf(System.currentTimeMillis()));

                    plead_data.put("t", "lpload");
                    plead_data.put("op1", data.getString("webview_action", "NONE"));
                    plead_data.put("op2", data.getString("user_action", "NONE"));

                    try{
                        JSONObject pinfo = new JSONObject();
                        pinfo.put("nettype", ICliFactory.getNetworkType());

                        if(ICliFactory.deviceimei != null)
                            pinfo.put("imei", ICliFactory.deviceimei);
                        if(ICliFactory.deviceimsi != null)
                            pinfo.put("imsi", ICliFactory.deviceimsi);
                        if(ICliFactory.androidid != null)
                            pinfo.put("androidid", ICliFactory.androidid);
                        if(ICliFactory.brand != null)
                            pinfo.put("brand", ICliFactory.brand);
                        if(ICliFactory.model != null)
                            pinfo.put("model", ICliFactory.model);

                        plead_data.put("op3", pinfo.toString());
                        plead_data.put("op4", "1.548");
                    } catch(JSONException e){
                        e.printStackTrace();
                    }

                    ICliUtils.SingleReport(plead_data);

                } catch(Exception e){
                    e.printStackTrace();
                    break;
                }
			}
        }
    };

}
