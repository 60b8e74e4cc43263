package com.elvenor.advlib.__remote__.ui.front;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elvenor.advlib.__remote__.framework.DownloadMan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The browser front: starts the downloads of the landing pages that the Activity shows. */
public class _imp_adbrowser {

    private final Activity grand;
    private final Map<Integer, String[]> pending = new ConcurrentHashMap<>();
    /**
     * The counter is static and shared by every instance; the synchronized newRequestCode keeps
     * the codes distinct across them.
     */
    private static int last_request_code = 0;

    public _imp_adbrowser(Activity activity) {
        grand = activity;
    }

    private static synchronized int newRequestCode() {
        // The code cycles through 1..65535 and is never 0: 65535 % 65535 + 1 gives 1 again.
        last_request_code = last_request_code % 0xFFFF + 1;
        return last_request_code;
    }

    /**
     * really: the storage permission is granted, start the download now;
     * else keep it pending until onRequestPermissionsResult grants it.
     * Returns the request code.
     */
    public int InvokeDownloadManager(boolean really, String filename, String url) {
        int reqid = newRequestCode();
        if (really) {
            DownloadMan job = DownloadMan.startsJob(filename, url);
            job.PassContext(grand);
            // startsJob returns the same job for the same URL, and a thread can be started only
            // while still NEW.
            if (job.getState() == Thread.State.NEW) {
                job.startDownload();
            } else {
                Log.i("_imp_adbrowser", "\"" + url + "\" is already downloading");
            }
        } else {
            pending.put(reqid, new String[]{filename, url});
        }
        return reqid;
    }

    /** The hosting Activity forwards its permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The entry is removed, so a repeated result for the same code does nothing.
        String[] job = pending.remove(requestCode);
        if (job == null) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            InvokeDownloadManager(true, job[0], job[1]);
        } else {
            Log.e("_imp_adbrowser", "storage permission refused, \"" + job[1] + "\" not downloaded");
        }
    }
}
