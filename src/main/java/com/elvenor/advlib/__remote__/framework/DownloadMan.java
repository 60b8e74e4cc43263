/*
 * Manages one background HTTP download per URL. The static startsJob factories return the job
 * already registered for a URL, or create a worker that picks a free file name in the external
 * Downloads directory; the MD5 variant instead adopts an existing file with a matching MD5 as
 * already finished. startDownload starts the worker thread, which streams the response to the file
 * while a second ticker thread reports progress to listeners about once a second and sends the
 * finish or interrupt report when the shared volatile status changes. setPauseState and abort
 * steer the worker through that status and a lock, and an interrupted download's file is deleted.
 * When run ends, a callback removes the URL from the registry, so a later call creates a fresh
 * job.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;


public abstract class DownloadMan extends Thread {

    /**
     * Values of downloadMan_status: a worker starts PENDING (or FINISH when a matching file
     * already exists), run moves it to RUNNING, setPauseState toggles RUNNING and PAUSE, and a job
     * ends at FINISH or INTERRUPT.
     */
    public static final int DOWNMAN_INTERRUPT = 0x0000BAAD; //47789
    public static final int DOWNMAN_PENDING = 0x0000FAAD;   //64173
    public static final int DOWNMAN_RUNNING = 0x0000FADE;   //64222
    public static final int DOWNMAN_PAUSE = 0x0000FACE;     //64206
    public static final int DOWNMAN_FINISH = 0x0000DAAD;    //55981


    /**
     * Format strings for user hints, each taking one %s argument.
     */
    public static final String STARTS_DOWNLOAD_USER_HINT = "开始下载 %s";
    public static final String CONT_DOWNLOAD_USER_HINT = "继续下载 %s";
    public static final String PAUSE_DOWNLOAD_USER_HINT = "暂停下载 %s";
    public static final String ALREADY_INSTALLED_USER_HINT = "%s 已经安装，正在跳转到APP";

    /**
     * Tags for the fourth slot of a job detail array; in this class only REPORT_READY_INSTALL is
     * written there, into the copy that the first finish listener receives.
     */
    public static final String REPORT_DOWNLOAD_START = "REPORT_DOWNLOAD_START";
    public static final String REPORT_DOWNLOAD_INSTABORT = "REPORT_DOWNLOAD_INSTABORT";
    public static final String REPORT_DOWNLOAD_ERROR = "REPORT_DOWNLOAD_ERROR";
    public static final String REPORT_DOWNLOAD_FINISH = "REPORT_DOWNLOAD_FINISH";
    public static final String REPORT_DOWNLOAD_RESUME = "REPORT_DOWNLOAD_RESUME";
    public static final String REPORT_DOWNLOAD_PAUSE = "REPORT_DOWNLOAD_PAUSE";
    public static final String REPORT_DOWNLOAD_ALREADY = "REPORT_DOWNLOAD_ALREADY";
    public static final String REPORT_DOWNLOAD_INSTALLED = "REPORT_DOWNLOAD_INSTALLED";
    public static final String REPORT_INSTALLED_ALREADY = "REPORT_INSTALLED_ALREADY";
    public static final String REPORT_READY_INSTALL = "REPORT_READY_INSTALL";

    private static final String LASTERROR_HASH_MISMATCH = "LASTERROR_HASH_MISMATCH";


    public static class DownloadManError {
        public final static int TARGET_FILE_HASHSUM_MISMATCH = 0xFAFA;
    }

    /**
     * Live jobs keyed by URL. The worker's onWorkerDead callback removes an entry from the worker
     * thread, while startsJob runs synchronized on the class, so the map must tolerate concurrent
     * access.
     */
    private static Map<String, DownloadMan> jobber = new ConcurrentHashMap<String, DownloadMan>();

    /**
     * On reuse the existing job is returned and this filename is ignored. Otherwise the new worker
     * deregisters itself when its thread ends. The class-level lock stops two callers with the
     * same URL from both creating a job.
     */
    public static synchronized DownloadMan startsJob(String filename, String url) {
        DownloadMan jobs;
        if (DownloadMan.jobber.containsKey(url)) {
            Log.i("DownloadMan", "\"" + url + "\" already queued, using previous instance");
            jobs = DownloadMan.jobber.get(url);
        } else {
            jobs = new WorkerDownloadMan(filename, url, new WorkerTasking() {
                @Override
                public void onWorkerDead(String url) {
                    jobber.remove(url);
                }
            });
            DownloadMan.jobber.put(url, jobs);
        }

        return jobs;
    }

    /**
     * Same as the two-argument factory, but the new worker matches existing files against
     * target_md5 and checks the finished download's digest; on reuse, target_md5 is ignored.
     */
    public static synchronized DownloadMan startsJob(String filename, String url, String target_md5) {
        DownloadMan jobs;
        if (DownloadMan.jobber.containsKey(url)) {
            Log.i("DownloadMan", "\"" + url + "\" already queued, using previous instance");
            jobs = DownloadMan.jobber.get(url);
        } else {
            jobs = new WorkerDownloadMan(filename, url, target_md5, new WorkerTasking() {
                @Override
                public void onWorkerDead(String url) {
                    jobber.remove(url);
                }
            });
            DownloadMan.jobber.put(url, jobs);
        }

        return jobs;
    }

    /**
     * Interfaces
     * */

    private interface WorkerTasking {
        /**
         * Called once at the end of the worker's run with the job's URL.
         */
        public void onWorkerDead(String url);
    }

    /**
     * job_detail holds the file name at index 0, the absolute target path at 1, the URL at 2, and
     * a status tag or JSON error text at 3. Progress, finish and interrupt calls mostly arrive on
     * the ticker thread, so listeners must not assume the UI thread.
     */
    public interface DownloadProgressListener {
        public void onProgressChanged(String[] job_detail, long downloaded, long total);
        public void onDownloadInterruptted(String[] job_detail);
        public void onDownloadFinished(String[] job_detail);
        public void onTargetApkInstalled(String[] job_detail);
    }


    /**
     * DownloadMan Methods
     * */

    public void PassContext(Context c) { throw new RuntimeException("Instance not present!"); }

    public void setBundle(Bundle bun) { throw new RuntimeException("Instance not present!"); }

    public synchronized boolean setPauseState() { throw new RuntimeException("Instance not present!"); }

    public void setDownloadProgressListener(DownloadProgressListener downloadProgressListener) { throw new RuntimeException("Instance not present!"); }

    public void setCustomUserAgent(String ua) { throw new RuntimeException("Instance not present!"); }

    public void setCustomDownloadPath(String path) { throw new RuntimeException("Instance not present!"); }

    public String getCurrentDownloadPath() { throw new RuntimeException("Instance not present!"); }

    public int getDownloadManStatus() { throw new RuntimeException("Instance not present!"); }

    /**
     * startDownload and abort do nothing in the base class.
     */
    public void startDownload() { }

    public void abort() { }

    private static class WorkerDownloadMan extends DownloadMan {
        private String mUrl;
        private String mFilename;
        private String user_agent = null;
        private String customDownloadPath = null;

        /**
         * buf is allocated when run starts and released when it ends.
         */
        private byte[] buf;
        /**
         * downloaded_bytes is advanced by the worker after each chunk and read by the ticker for
         * reports. total_bytes is the Content-Length, which URLConnection gives as -1 when unknown
         * or larger than an int.
         */
        private long downloaded_bytes = 0;
        private long total_bytes = 0;
        private File target_file = null;

        /**
         * md is created only by the MD5 constructor, so jobs from the plain constructor skip the
         * post-download check.
         */
        private String filemd5 = null;
        private MessageDigest md = null;

        /**
         * Volatile so that the worker, ticker and caller threads see status changes without
         * locking.
         */
        private volatile int downloadMan_status = DOWNMAN_PENDING;

        /**
         * Carries JSON error detail from the worker thread to the ticker, which copies it into
         * detail[3].
         */
        private String lasterror = null;
        synchronized private String getLastError() { return lasterror; }
        synchronized private void setLastError(String err) { lasterror = err; }

        private Context mContext = null;
        private WorkerTasking task = null;

        /**
         * Runnables placed here run on the ticker thread, and each queued one runs before every
         * progress report.
         */
        private BlockingQueue<Runnable> queue;
        /**
         * Monitor that a paused worker waits on; setPauseState and abort notify it.
         */
        private final Object workerlock = new Object();

        /**
         * A HashSet, so adding the same listener twice still gives one call per event.
         */
        private Set<DownloadProgressListener> listenerSet = null;

        /**
         * Keeps only the last path segment of filename. While a file with the current name exists,
         * it asks alternative_filename with count 1, 2, …; if the name and the first alternative
         * both exist, count ends at 2 and mFilename becomes the second alternative.
         */
        private WorkerDownloadMan(String filename, String url, WorkerTasking tasker) {
            mFilename = new File(filename).getName();
            mUrl = url;
            customDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
            target_file = new File(customDownloadPath + "/" + mFilename);
            String newname = null;
            int count = 0;
            while (target_file.isFile()) {
                count++;
                newname = ICliUtils.alternative_filename(mFilename, count);
                target_file = new File(customDownloadPath + "/" + newname);
            }
            // newname stays null when the original name was free.
            mFilename = (newname == null) ? mFilename : newname;

            task = tasker;
            listenerSet = new HashSet<DownloadProgressListener>();

            queue = new LinkedBlockingDeque<Runnable>();
        }

        /**
         * The search stops either at a file whose MD5 matches, which marks the job FINISH so run
         * reports it finished without downloading, or at the first name with no file.
         */
        private WorkerDownloadMan(String filename, String url, String target_md5, WorkerTasking tasker) {
            mFilename = new File(filename).getName();
            mUrl = url;
            customDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
            target_file = new File(customDownloadPath + "/" + mFilename);
            String newname = null;
            int count = 0;
            while (downloadMan_status != DOWNMAN_FINISH && target_file.isFile()) {
                if (verifyTargetFile(target_file, target_md5)) {
                    downloadMan_status = DOWNMAN_FINISH;
                    Log.i("DownloadMan", "Local file matches target, give up download job");
                } else {
                    Log.i("DownloadMan", "Local file not match (probably some other existence), try another existence name");
                    count++;
                    newname = ICliUtils.alternative_filename(mFilename, count);
                    target_file = new File(customDownloadPath + "/" + newname);
                }
            }
            filemd5 = target_md5;

            mFilename = (newname == null) ? mFilename : newname;
            try {
                // If MD5 is unavailable, md stays null and the digest check in run is skipped.
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            task = tasker;
            listenerSet = new HashSet<DownloadProgressListener>();

            queue = new LinkedBlockingDeque<Runnable>();
        }


        public void PassContext(Context c) { mContext = c; }

        /**
         * Hashes the whole file with streamMD5(istream, 0, -1) and compares the first 32
         * characters with those of target_md5. Any exception, including a missing file or a target
         * shorter than 32 characters, gives false.
         */
        private boolean verifyTargetFile(File file, String target_md5) {
            boolean matched_target = false;
            try {
                InputStream istream = new FileInputStream(file);

                String filemd5 = ICliUtils.streamMD5(istream, 0, -1).substring(0, 32);
                if (target_md5.substring(0, 32).equals(filemd5)) {
                    matched_target = true;
                }

                istream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return matched_target;
        }

        /**
         * RUNNING becomes PAUSE and returns true. PAUSE becomes RUNNING, wakes the waiting worker
         * and returns false. Any other status is left unchanged and returns false. Notifying
         * before the status change works because the woken worker needs workerlock, which is held
         * until this block ends, and its wait loop rechecks the status.
         */
        public boolean setPauseState() {
            boolean paused = false;

            synchronized (workerlock) {
                if (downloadMan_status == DOWNMAN_RUNNING || downloadMan_status == DOWNMAN_PAUSE) {
                    if (downloadMan_status == DOWNMAN_RUNNING) {
                        downloadMan_status = DOWNMAN_PAUSE;
                        paused = true;
                    } else {
                        workerlock.notify();
                        downloadMan_status = DOWNMAN_RUNNING;
                    }
                }

            }

            return paused;
        }

        public int getDownloadManStatus() { return downloadMan_status; }

        public String getCurrentDownloadPath() { return target_file.getAbsolutePath(); }

        /**
         * Keeps the already chosen file name and does not repeat the collision search. It takes
         * effect only before run opens the file and fills detail[1].
         */
        public void setCustomDownloadPath(String path) { customDownloadPath = path; target_file = new File(customDownloadPath, target_file.getName()); }

        public void setCustomUserAgent(String ua) { user_agent = ua; }

        /**
         * Synchronized like the Report methods, so a listener is never added while the set is
         * being iterated.
         */
        public synchronized  void setDownloadProgressListener(DownloadProgressListener downloadProgressListener) {
            listenerSet.add(downloadProgressListener);
        }

        private synchronized void ReportProgressChanged(String[] job_detail, long downloaded_bytes, long total) {
            for (DownloadProgressListener progressListener : listenerSet) {
                progressListener.onProgressChanged(job_detail, downloaded_bytes, total);
            }
        }

        private synchronized void ReportDownloadInterruptted(int interrupt_reason, String[] job_detail) {
            for (DownloadProgressListener progressListener : listenerSet) {
                progressListener.onDownloadInterruptted(job_detail);
            }
        }

        /**
         * The first listener in HashSet iteration order, which is not registration order, gets a
         * copy tagged REPORT_READY_INSTALL. The copy keeps that tag out of the array the other
         * listeners receive.
         */
        private synchronized void ReportDownloadFinished(String[] job_detail) {
            boolean orderperform = true;
            String[] specialJobDetail = Arrays.copyOf(job_detail, job_detail.length);
            specialJobDetail[3] = DownloadMan.REPORT_READY_INSTALL;
            for (DownloadProgressListener progressListener : listenerSet) {
                if (orderperform) {
                    progressListener.onDownloadFinished(specialJobDetail);
                    orderperform = false;
                } else
                    progressListener.onDownloadFinished(job_detail);
            }
        }

        private synchronized void ReportTargetApkInstalled(String[] job_detail) {
            for (DownloadProgressListener progressListener : listenerSet) {
                progressListener.onTargetApkInstalled(job_detail);
            }
        }

        /**
         * The worker sees the status before its next read and stops; the ticker then reports the
         * interrupt. On a job still PENDING, a later run finds a non-PENDING status and takes the
         * give-up branch.
         */
        public void abort() {
            downloadMan_status = DOWNMAN_INTERRUPT;
            synchronized (workerlock) { workerlock.notify(); } // a paused worker wakes, ends and deletes the file
            Log.i("DownloadMan", "requesting interrupt");
        }

        @Override
        public void startDownload() {
            setName("downloader");
            try {
                // Thread.start throws IllegalThreadStateException on a second call, so calling
                // startDownload again on a reused job only logs.
                start();
            } catch (IllegalThreadStateException e) {
                Log.i("DownloadMan", "\"" + mUrl + "\" already started, using previous instance");
            }
        }

        @Override
        public void run() {

            // Only a PENDING job downloads. A job marked FINISH by the MD5 constructor, or aborted
            // before starting, goes to the else branch.
            if (downloadMan_status == DOWNMAN_PENDING) {
                downloadMan_status = DOWNMAN_RUNNING;

                final String[] detail = new String[4];
                detail[0] = mFilename;
                detail[1] = target_file.getAbsolutePath();
                detail[2] = mUrl;
                // Tells the catch block whether a ticker exists to report the error; if not, the
                // catch reports it directly.
                boolean ticking = false;

                try {
                    URL url = new URL(mUrl);
                    URLConnection urlConnection = url.openConnection();
                    if (user_agent != null)
                        urlConnection.setRequestProperty("User-Agent", user_agent);
                    int read_len = 0;
                    buf = new byte[4096];
                    InputStream nistream = urlConnection.getInputStream();

                    total_bytes = urlConnection.getContentLength();
                    OutputStream fostream = new FileOutputStream(target_file);

                    // Ticker thread: each cycle runs queued tasks, then reports progress, then
                    // stops after sending the finish report on FINISH, or on INTERRUPT after
                    // copying the last error into detail[3]. It sleeps 1000 ms minus the time the
                    // tasks took, so a cycle with 200 ms of tasks sleeps 800 ms.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Runnable staticjob;
                            long current_time;
                            while (true) {
                                current_time = System.currentTimeMillis();
                                if (queue != null) {
                                    while ((staticjob = queue.poll()) != null)
                                        staticjob.run();
                                }

                                current_time = System.currentTimeMillis() - current_time;
                                ReportProgressChanged(detail, downloaded_bytes, total_bytes);

                                if (downloadMan_status == DOWNMAN_FINISH) {
                                    ReportDownloadFinished(detail);
                                    Log.d("DownloadMan", "Ticker performing stop");
                                    break;
                                } else if (downloadMan_status ==DOWNMAN_INTERRUPT) {
                                    detail[3] = getLastError();
                                    ReportDownloadInterruptted(0, detail);
                                    Log.i("DownloadMan", "Interrupt accept.");
                                    break;
                                }

                                try {
                                    Thread.sleep(1000 - current_time);
                                } catch (InterruptedException e) {
                                    // Interrupting the ticker marks the job interrupted, which
                                    // also stops the worker loop.
                                    downloadMan_status = DOWNMAN_INTERRUPT;
                                    e.printStackTrace();
                                }
                            }
                            Log.d("DownloadMan", "Ticker exit");
                        }
                    }).start();
                    ticking = true;

                    //worker thread

                    while (downloadMan_status != DOWNMAN_INTERRUPT && (read_len = nistream.read(buf)) > -1) {
                        switch (downloadMan_status) {
                            // Waits until the status leaves PAUSE through a resume or an abort,
                            // then still writes the chunk already read before the loop rechecks
                            // the status.
                            case DOWNMAN_PAUSE:
                                try {
                                    synchronized (workerlock) {
                                        while (downloadMan_status ==DOWNMAN_PAUSE)
                                            workerlock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }

                        fostream.write(buf, 0, read_len);
                        if (md != null)
                            md.update(buf, 0, read_len);

                        downloaded_bytes += read_len;
                    }

                    // Exact string comparison, so filemd5 must be in the same form hexString
                    // produces. On a mismatch, lasterror becomes the JSON array [actual,
                    // expected], which the ticker reports.
                    if (md != null && downloadMan_status != DOWNMAN_INTERRUPT) {
                        byte[] md5array = md.digest();
                        String md5 = ICliUtils.hexString(md5array);
                        Log.i("DownloadMan", "md5=\"" + md5 + "\"");
                        if (!md5.equals(filemd5)) {
                            Log.e("DownloadMan", "file doesn't match the target");
                            setLastError(new JSONArray().put(md5).put(filemd5).toString());
                            downloadMan_status = DOWNMAN_INTERRUPT;
                        }
                    }

                    nistream.close();
                    fostream.flush(); //close file with flush & after close file descriptor
                    fostream.close();

                    // FINISH is set only after the streams are closed, so the ticker's finish
                    // report always follows a complete file.
                    if (downloadMan_status !=DOWNMAN_INTERRUPT)
                        downloadMan_status = DOWNMAN_FINISH;
                } catch (Exception e) {
                    // The error detail is the JSON array [message, class name]. A running ticker
                    // picks it up through lasterror; otherwise it is reported here. The status
                    // becomes INTERRUPT, so the ticker stops and the file is deleted below.
                    try {
                        String errmsg = e.getMessage();
                        String errclass = e.getClass().getName();
                        String detailJson = new JSONArray().put(errmsg).put(errclass).toString();
                        detail[3] = detailJson;
                        setLastError(detailJson); // a running ticker reports it
                        if (!ticking)
                            ReportDownloadInterruptted(0, detail);
                    } catch (Exception exinner) {
                        exinner.printStackTrace();
                    }
                    downloadMan_status = DOWNMAN_INTERRUPT; //对其他任务的状态不发生影响
                    Log.e("DownloadMan", "ERROR: Failed to download file \"" + mFilename + "\" with URL=\"" + mUrl + "\"");
                    e.printStackTrace();
                }


                // Removes a partial, aborted or MD5-mismatched file.
                if (downloadMan_status ==DOWNMAN_INTERRUPT && target_file != null) {
                    Log.e("DownloadMan", "Download interrupt. deleting files");
                    target_file.delete();
                }

                buf = null;

                // Deregisters the URL so that the next startsJob for it creates a new worker.
                task.onWorkerDead(mUrl);
            } else {
                Log.e("DownloadMan", "job expired, give up.");
                // A job finished in the constructor still sends the finish report, with detail[3]
                // null except in the first listener's tagged copy.
                if (downloadMan_status == DOWNMAN_FINISH)
                    ReportDownloadFinished(new String[]{mFilename, target_file.getAbsolutePath(), mUrl, null});
                task.onWorkerDead(mUrl);
            }
        }

        @Override
        public String toString() {
            return "DownloadMan URL=\"" + mUrl + "\" TARGET=\"" + target_file.getAbsolutePath() + "\" DOWNLOADED=" + String.valueOf(downloaded_bytes) + " bytes TOTAL=" + String.valueOf(total_bytes) + " bytes";
        }
    }

}
