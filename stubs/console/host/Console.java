// The start (README lists its acts): stands in for the app's Dart side and for Android, the host.
// Under Robolectric it launches MainActivity, then reads one act or Dart call a line.
package host;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.evvelin.halhatir.MainActivity;
import com.evvelin.halhatir.SignalSyncJobService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Console.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's notes on each broadcast
        Context context = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer();
        System.out.println("API server stand-in, api_base: " + server.base());
        ActivityController<MainActivity> app = open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": break;
                    case "ready":
                        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                        break;
                    case "broadcast":
                        // In this stub a name without a dot is looked up as an Intent.ACTION_
                        // constant, and protected system actions such as BOOT_COMPLETED go out,
                        // which Android forbids apps.
                        context.sendBroadcast(new Intent(w[1].contains(".") ? w[1] : (String) Intent.class.getField("ACTION_" + w[1]).get(null)));
                        break;
                    case "battery":
                        battery(context, Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 100);
                        break;
                    case "role":
                        role(context, w[1]);
                        break;
                    case "close":
                        if (app != null) app.pause().stop().destroy();
                        app = null;
                        break;
                    case "open":
                        if (app == null) app = open();
                        break;
                    case "job": System.out.println(runJob()); break;
                    case "server": System.out.println(server.signals(w[1])); break;
                    default:
                        if (w.length < 2) System.out.println("? unknown act: " + w[0]);
                        else if (app == null) System.out.println("? the app is closed");
                        else System.out.println(call(app.get(), w[0], w[1], w.length > 2 ? map(new JSONObject(w[2])) : null));
                }
            } catch (Exception e) {
                System.out.println("? " + e);
            }
            // Robolectric runs main-looper work only when idled, so posted results and broadcasts
            // are handled here, after each line.
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    private static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        messenger(app.get()).setDartHandler("halhatir/signals", (c, r) -> System.out.println(c.method + " " + c.arguments));
        System.out.println("app open");
        return app;
    }

    public static BinaryMessenger messenger(MainActivity app) {
        return app.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** A call from Dart; the answer: the value, "error <code>: <message>" or "not implemented". */
    public static String call(MainActivity app, String channel, String method, Map<String, Object> args) {
        String[] reply = {"no answer"};
        messenger(app).send(channel, new MethodCall(method, args), new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = String.valueOf(result); }
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            @Override public void notImplemented() { reply[0] = "not implemented"; }
        });
        // Read straight after send, so a handler that answers later leaves "no answer", whereas a
        // real Dart call awaits the reply.
        return reply[0];
    }

    /** The sticky battery broadcast, as Android keeps it. */
    public static void battery(Context context, int level, int scale) {
        // Android does not let apps send ACTION_BATTERY_CHANGED; here the sticky intent holds only
        // level and scale.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /** The Dart pref "role", as the shared_preferences plugin stores it. */
    public static void role(Context context, String role) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.role", role).commit();
    }

    private static Map<String, Object> map(JSONObject o) {
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, o.isNull(key) ? null : o.opt(key));
        }
        return m;
    }

    /** Runs the scheduled sync job as Android would and tells how it ended. */
    public static String runJob() throws InterruptedException {
        JobScheduler js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        if (js.getPendingJob(SignalSyncJobService.JOB_ID) == null) return "no job scheduled";
        SignalSyncJobService job = Robolectric.buildService(SignalSyncJobService.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        // The job starts at once with a mocked JobParameters, ignoring the network need and the
        // 15-minute latency Android would wait for, and onStopJob is never called.
        if (job.onStartJob(mock(JobParameters.class))) {
            for (int i = 0; i < 200 && !shadow.getIsJobFinished(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!shadow.getIsJobFinished()) return "still running";
            if (shadow.getIsRescheduleNeeded()) return "finished, retry asked";
        }
        js.cancel(SignalSyncJobService.JOB_ID);
        return "finished";
    }
}
