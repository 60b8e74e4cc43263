package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManTest {
    private LocalServer server;
    private File downloads;
    private final byte[] body = new byte[50000];

    /** Records what a DownloadMan tells its listener. */
    static class Recorder implements DownloadMan.DownloadProgressListener {
        /**
         * Queues let the test thread wait on the worker's callbacks, and the clones keep each
         * detail as it was at the callback.
         */
        final BlockingQueue<String[]> finished = new LinkedBlockingQueue<>();
        final BlockingQueue<String[]> interrupted = new LinkedBlockingQueue<>();
        /**
         * This is written by the worker thread and read by the test thread.
         */
        volatile long progress = -1;

        public void onProgressChanged(String[] job_detail, long downloaded, long total) { progress = downloaded; }
        public void onDownloadInterruptted(String[] job_detail) { interrupted.add(job_detail.clone()); }
        public void onDownloadFinished(String[] job_detail) { finished.add(job_detail.clone()); }
        public void onTargetApkInstalled(String[] job_detail) { }
    }

    static String[] await(BlockingQueue<String[]> queue) throws InterruptedException {
        // The 10 s bound makes a silent job fail the test instead of hanging it.
        String[] detail = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("DownloadMan did not report", detail);
        return detail;
    }

    static String md5(byte[] data) throws Exception {
        // %032x keeps leading zeros, matching the two digits per byte of hexString.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The fixed seed gives the same 50000 bytes on every run.
        new Random(7).nextBytes(body);
        server.serve("/app.apk", body);
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadLandsTheFileAndTellsFirstListenerReadyInstall() throws Exception {
        DownloadMan job = DownloadMan.startsJob("app.apk", server.url("/app.apk"));
        Recorder first = new Recorder(), second = new Recorder();
        job.setDownloadProgressListener(first);
        job.setDownloadProgressListener(second);
        job.startDownload();

        String[] a = await(first.finished), b = await(second.finished);
        File target = new File(downloads, "app.apk");
        assertEquals(target.getAbsolutePath(), a[1]);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals(body.length, first.progress);
        // Exactly one of the two listeners gets REPORT_READY_INSTALL in detail[3].
        assertTrue(DownloadMan.REPORT_READY_INSTALL.equals(a[3]) ^ DownloadMan.REPORT_READY_INSTALL.equals(b[3]));
        assertEquals(DownloadMan.DOWNMAN_FINISH, job.getDownloadManStatus());
    }

    @Test
    public void sameUrlGivesSameJobThatStartsOnce() throws Exception {
        DownloadMan first = DownloadMan.startsJob("a.apk", server.url("/app.apk"));
        DownloadMan second = DownloadMan.startsJob("b.apk", server.url("/app.apk"));
        // The same URL gives the same job, and the second file name is not used.
        assertSame(first, second);
        first.startDownload();
        // A second startDownload on a started job must not throw, although a second Thread.start
        // would.
        second.startDownload();
        first.join(10000);
        assertEquals(DownloadMan.DOWNMAN_FINISH, first.getDownloadManStatus());
    }

    @Test
    public void md5MismatchInterruptsWithBothSumsAndDeletesFile() throws Exception {
        String expected = "0123456789abcdef0123456789abcdef";
        DownloadMan job = DownloadMan.startsJob("app.apk", server.url("/app.apk"), expected);
        Recorder recorder = new Recorder();
        job.setDownloadProgressListener(recorder);
        job.startDownload();

        // detail[3] holds a JSON array with the computed sum first and the expected sum second.
        JSONArray sums = new JSONArray(await(recorder.interrupted)[3]);
        assertEquals(md5(body), sums.getString(0));
        assertEquals(expected, sums.getString(1));
        job.join(10000);
        assertFalse(new File(downloads, "app.apk").exists());
        assertEquals(DownloadMan.DOWNMAN_INTERRUPT, job.getDownloadManStatus());
    }

    @Test
    public void existingFileMatchingMd5IsNotFetchedAgain() throws Exception {
        Files.write(new File(downloads, "app.apk").toPath(), body);
        DownloadMan job = DownloadMan.startsJob("app.apk", server.url("/app.apk"), md5(body));
        Recorder recorder = new Recorder();
        job.setDownloadProgressListener(recorder);
        job.startDownload();
        job.join(10000);

        assertEquals(DownloadMan.DOWNMAN_FINISH, job.getDownloadManStatus());
        // A file already matching the MD5 is not fetched at all.
        assertEquals(0, server.fetches.get());
        assertEquals(new File(downloads, "app.apk").getAbsolutePath(), job.getCurrentDownloadPath());
        assertEquals(DownloadMan.REPORT_READY_INSTALL, await(recorder.finished)[3]);
        // A finished job frees its URL, so startsJob then makes a new job.
        assertNotSame(job, DownloadMan.startsJob("app.apk", server.url("/app.apk"), md5(body)));
    }

    @Test
    public void failureIsReportedOnceWithItsCause() throws Exception {
        // The handler sends the whole body chunked and then throws, so the response never ends
        // cleanly.
        server.server.createContext("/cut.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            throw new RuntimeException("connection lost"); // the server drops the connection mid-file
        });
        // One URL is cut off mid-file and the other is never served, which gives a 404.
        for (String path : new String[]{"/cut.apk", "/missing.apk"}) {
            DownloadMan job = DownloadMan.startsJob("x.apk", server.url(path));
            Recorder recorder = new Recorder();
            job.setDownloadProgressListener(recorder);
            job.startDownload();

            assertTrue(await(recorder.interrupted)[3].contains("Exception"));
            // No second interrupt arrives within 1.5 s, so the failure is reported only once.
            assertNull(recorder.interrupted.poll(1500, TimeUnit.MILLISECONDS));
            assertFalse(new File(downloads, "x.apk").exists());
        }
    }

    @Test
    public void existingOtherFileGivesFreeName() throws Exception {
        // A different file already holds the name, so the job must write app(1).apk and leave this
        // one untouched.
        Files.write(new File(downloads, "app.apk").toPath(), new byte[]{1, 2, 3});
        DownloadMan job = DownloadMan.startsJob("app.apk", server.url("/app.apk"));
        Recorder recorder = new Recorder();
        job.setDownloadProgressListener(recorder);
        job.startDownload();

        assertEquals("app(1).apk", await(recorder.finished)[0]);
        assertArrayEquals(body, Files.readAllBytes(new File(downloads, "app(1).apk").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(downloads, "app.apk").toPath()));
    }

    @Test
    public void customDownloadPathIsHonoured() throws Exception {
        File custom = new File(Environment.getExternalStorageDirectory(), "ads");
        custom.mkdirs();
        DownloadMan job = DownloadMan.startsJob("app.apk", server.url("/app.apk"));
        job.setCustomDownloadPath(custom.getAbsolutePath());
        Recorder recorder = new Recorder();
        job.setDownloadProgressListener(recorder);
        job.startDownload();

        assertEquals(new File(custom, "app.apk").getAbsolutePath(), await(recorder.finished)[1]);
        assertArrayEquals(body, Files.readAllBytes(new File(custom, "app.apk").toPath()));
        assertFalse(new File(downloads, "app.apk").exists());
    }

    private final CountDownLatch release = new CountDownLatch(1);

    /** Starts a job on a URL that sends half its bytes, then the rest once released. */
    private DownloadMan slowJob(Recorder recorder) throws Exception {
        server.server.createContext("/slow.apk", exchange -> {
            // The handler declares 100000 bytes, sends 50000 and waits for release before sending
            // the rest.
            exchange.sendResponseHeaders(200, body.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        DownloadMan job = DownloadMan.startsJob("slow.apk", server.url("/slow.apk"));
        job.setDownloadProgressListener(recorder);
        job.startDownload();
        // This waits up to about 10 s for the job to leave PENDING, meaning it has begun
        // downloading.
        for (int i = 0; i < 1000 && job.getDownloadManStatus() == DownloadMan.DOWNMAN_PENDING; i++) Thread.sleep(10);
        return job;
    }

    /** A slow job, paused: its worker waits. */
    private DownloadMan pausedJob(Recorder recorder) throws Exception {
        DownloadMan job = slowJob(recorder);
        // setPauseState toggles the pause: true means the job is now paused, and the next call
        // returns false and resumes it.
        assertTrue(job.setPauseState());
        // Releasing the server here means the worker's wait comes from the pause, not from the
        // socket.
        release.countDown();
        // WAITING shows the worker blocked on the pause; a blocked socket read would show
        // RUNNABLE.
        for (int i = 0; i < 1000 && job.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, job.getState());
        return job;
    }

    @Test
    public void pauseHoldsTheDownloadUntilResumed() throws Exception {
        Recorder recorder = new Recorder();
        DownloadMan job = pausedJob(recorder);
        assertEquals(DownloadMan.DOWNMAN_PAUSE, job.getDownloadManStatus());
        assertTrue(recorder.finished.isEmpty());

        assertFalse(job.setPauseState());
        await(recorder.finished);
        assertEquals(body.length * 2, new File(downloads, "slow.apk").length());
    }

    @Test
    public void abortWhilePausedDeletesTheFileAndFreesTheUrl() throws Exception {
        Recorder recorder = new Recorder();
        DownloadMan job = pausedJob(recorder);
        job.abort();

        await(recorder.interrupted);
        job.join(10000);
        assertFalse(job.isAlive());
        assertFalse(new File(downloads, "slow.apk").exists());
        assertNotSame(job, DownloadMan.startsJob("slow.apk", server.url("/slow.apk")));
    }

    @Test
    public void abortWhileRunningStopsReading() throws Exception {
        Recorder recorder = new Recorder();
        DownloadMan job = slowJob(recorder);
        job.abort();
        release.countDown();

        await(recorder.interrupted);
        job.join(10000);
        // toString shows DOWNLOADED=n. The trailing space matches exactly 100000, which must not
        // be reached after an abort.
        assertFalse(job.toString(), job.toString().contains("DOWNLOADED=" + body.length * 2 + " "));
        assertFalse(new File(downloads, "slow.apk").exists());
    }
}
