/*
 * Sends the queue that SignalReceiver keeps in its preferences, using the device_key and api_base
 * stored beside it, and drops what the server accepted. onStartJob reads all three on the main
 * thread and uploads on a new thread. It then posts the outcome to the main looper, where
 * removeSent rewrites the queue before jobFinished reports whether to retry. Companion schedules
 * or cancels the single job under JOB_ID.
 */
package com.evvelin.halhatir;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sinyal senkron görevi: SignalReceiver'ın biriktirdiği olayları {"signals":[…]} olarak
 * <api_base>/signals adresine X-Device-Key başlığıyla gönderir. 2xx gelirse gönderilenler
 * kuyruktan düşer; yoksa kuyruk kalır ve görev yeniden denenir.
 */
public final class SignalSyncJobService extends JobService {
    /**
     * Fixed id shared by Companion's schedule and cancel and by anything that looks up the pending
     * job.
     */
    public static final int JOB_ID = 4201;
    public static final Companion Companion = new Companion();

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences sp = getSharedPreferences(SignalReceiver.PREFS_SIGNALS, Context.MODE_PRIVATE);
        String key = sp.getString("device_key", null);
        String base = sp.getString("api_base", null);
        JSONArray queued;
        // A stored queue that is not a JSON array ends the run with false, so no retry is asked.
        try { queued = new JSONArray(sp.getString(SignalReceiver.KEY_PENDING, "[]")); }
        catch (Exception e) { return false; }
        // Returning false tells JobScheduler the work is already done, and no thread is started.
        if (key ==null || base ==null || queued.length() == 0) return false;
        Handler main = new Handler(Looper.getMainLooper());
        // Ağ işi arka planda; sonuç ana iş parçacığında yazılır, SignalReceiver'la çakışmasın.
        new Thread(() -> {
            boolean ok = upload(base, key, queued);
            main.post(() -> {
                // Entries go only after a 2xx, and jobFinished(params, true) after a failure asks
                // for a reschedule.
                if (ok) removeSent(sp, queued);
                jobFinished(params, !ok);
            });
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private static boolean upload(String base, String key, JSONArray queued) {
        try {
            JSONArray signals = new JSONArray();
            // Entries are JSON objects stored as strings, and each is parsed so the body holds
            // objects; one entry that does not parse, such as "b", fails the whole upload.
            for (int i = 0; i < queued.length(); i++) signals.put(new JSONObject(queued.getString(i)));
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/signals").openConnection();
            try {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Device-Key", key);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONObject().put("signals", signals).toString().getBytes(StandardCharsets.UTF_8));
                }
                // Integer division picks the status class: 204 / 100 = 2 succeeds and 404 / 100 =
                // 4 fails; a refused connection throws and also gives false.
                return c.getResponseCode() / 100 == 2;
            } finally { c.disconnect(); }
        } catch (Exception e) {
            return false;
        }
    }

    /** Only the sent entries go; events queued during the upload stay. */
    private static void removeSent(SharedPreferences sp, JSONArray sent) {
        // Entries are matched by exact string, so sent [a] against a current queue [a, b, a]
        // leaves [b].
        Set<String> done = new HashSet<>();
        for (int i = 0; i < sent.length(); i++) done.add(sent.optString(i));
        JSONArray left = new JSONArray();
        try {
            // Read again because broadcasts may have queued more while the upload ran.
            JSONArray now = new JSONArray(sp.getString(SignalReceiver.KEY_PENDING, "[]"));
            for (int i = 0; i < now.length(); i++) if (!done.contains(now.optString(i))) left.put(now.get(i));
        } catch (Exception ignored) {}
        // If the current queue does not parse, left is still empty and [] is written.
        sp.edit().putString(SignalReceiver.KEY_PENDING, left.toString()).apply();
    }

    /** Tek görev: yeniden planlamak bekleyeni değiştirir. */
    public static final class Companion {
        private Companion() {}

        /** urgent: yeni olay, ağ gelince hemen çalışsın; değilse (ayar değişikliği) ertelenebilir. */
        public void schedule(Context context, boolean urgent) {
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(context, SignalSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Non-urgent runs wait at least 15 minutes; because the id is shared, a later urgent
            // call replaces that wait.
            if (!urgent) b.setMinimumLatency(TimeUnit.MINUTES.toMillis(15));
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(b.build());
        }

        public void cancel(Context context) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        }
    }
}
