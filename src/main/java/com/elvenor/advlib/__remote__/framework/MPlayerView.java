/*
 * A VideoView that reports playback progress, one call per whole second, to an AdRequest. start
 * launches a ticker thread, guarded by the volatile tickeralive flag so that only one runs per
 * session; the ticker polls getCurrentPosition every second and calls onScaledShowedReport once
 * for each distinct second. With an override duration set, the ticker stops playback when that
 * position is reached and reports the final second. Playback completion or detaching from the
 * window clears the flag so the ticker exits. An optional splash bitmap stays as the background
 * until the first video frame renders.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.AdRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class MPlayerView extends VideoView {

    private static final String mTargetSubDir = "aiclk_video";
    private AdRequest mRequest = null;

    /**
     * Override length in milliseconds, compared with getCurrentPosition; -1 means no override.
     */
    private long duration = -1;

    /**
     * Volatile because callbacks set it while the ticker thread reads it.
     */
    private volatile boolean tickeralive = false;
    private String mVideoPath = null;
    private String mLocalPath = null;

    public MPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MPlayerInit();
    }

    public MPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MPlayerInit();
    }

    public MPlayerView(Context context) {
        super(context);
        MPlayerInit();
    }

    /**
     * Completion clears the flag so the ticker leaves its loop within about a second.
     */
    private void MPlayerInit() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                tickeralive = false;
            }
        });
    }

    /**
     * Acts only above API 16; on older versions nothing is shown. The info listener clears the
     * background when rendering starts, and returning false leaves the event unhandled.
     */
    public void setSplashImage(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(new BitmapDrawable(this.getContext().getResources(), bitmap));
            setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            setBackground(null);
                        }
                    }
                    return false;
                }
            });
        }
    }

    public void setOverrideDuration(long duration) { this.duration = duration; }

    /**
     * While a ticker is alive, a second call only logs.
     */
    public void StartsTicking() {
        if (!tickeralive) {
            tickeralive = true;
            new Thread(MPlayerTicker).start();
        } else {
            Log.e("MPlayerView", "I won't start duplicate ticker in one session");
        }
    }

    @Override
    public void start() {
        StartsTicking();
        super.start();
    }

    @Override
    protected void finalize() {
    }

    @Override
    protected void onDetachedFromWindow() {
        tickeralive = false;
        super.onDetachedFromWindow();
    }

    public void setAdRequest(AdRequest request) { mRequest = request; }

    private final Runnable MPlayerTicker = new Runnable() {
        @Override
        public void run() {
            Log.i("MPlayerView", "Starts ticking");
            int cur_pos;
            // Seconds already reported, so a second polled twice, as during a pause, is reported
            // once.
            ArrayList<Integer> dedup = new ArrayList<Integer>();
            while (MPlayerView.this.tickeralive) {
                try {
                    cur_pos = getCurrentPosition();
                    if (!tickeralive) {
                        Log.i("MPlayerView", "Ticker enforcing interrupt");
                        break;
                    } else if (MPlayerView.this.duration == -1 || cur_pos < MPlayerView.this.duration) {
                        if (mRequest != null) {
                            // Integer division: a position of 2500 ms reports second 2.
                            int report_pos_value = cur_pos / 1000;
                            if (!dedup.contains(report_pos_value)) {
                                mRequest.onScaledShowedReport(report_pos_value);
                                dedup.add(report_pos_value);
                                Log.i("MPlayerView", "REPORT ==> " + String.valueOf(report_pos_value));
                            }
                        }
                        Thread.sleep(1000);
                    } else {
                        Log.i("MPlayerView", "Duration (manually set) elapsed, stop ticking.");
                        stopPlayback();
                        if (mRequest != null && !dedup.contains((int) (MPlayerView.this.duration / 1000)))
                            mRequest.onScaledShowedReport((int) (MPlayerView.this.duration / 1000));
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reset so that a later start can launch a new ticker.
            MPlayerView.this.tickeralive = false;
            Log.i("MPlayerView", "Ticker exit.");
        }
    };

    private final Runnable Downloader = new Runnable() {
        @Override
        public void run() {
            //预缓冲
            if (mVideoPath == null || mLocalPath == null)
                throw new IllegalStateException("Pre-caching download need place valid `mVideoPath` and `mLocalPath`!");

            try {
                new URL(mVideoPath).openConnection();
                new File(mLocalPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };
}
