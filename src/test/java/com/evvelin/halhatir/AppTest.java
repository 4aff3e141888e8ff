/*
 * Drives MainActivity under Robolectric through the host.Console helpers. Dart's calls go through
 * Console.call and come back as strings, broadcasts are sent with the main looper idled, and
 * Android's calls to Dart are caught in toDart. Each test starts with an activity set up by open,
 * and closeAsParent closes it and sets the Dart role. The sync tests run SignalSyncJobService
 * through Console.runJob against a local ApiServer.
 */
package com.evvelin.halhatir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import host.ApiServer;
import host.Console;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The app as Android launches it, with Dart's calls and Android's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the receiver queues into and the sync job reads its key and base
     * from.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(SignalReceiver.PREFS_SIGNALS, Context.MODE_PRIVATE);
    /**
     * Every call Android makes toward Dart on halhatir/signals, in order.
     */
    private final List<MethodCall> toDart = new ArrayList<>();
    /**
     * Arguments for the next call; JUnit builds a fresh instance per test, so each test starts
     * with an empty map.
     */
    private final Map<String, Object> args = new HashMap<>();
    private ActivityController<MainActivity> app;

    @Before
    public void open() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Registered on the engine of the activity just built, since each open gives a new engine.
        Console.messenger(app.get()).setDartHandler("halhatir/signals", (call, result) -> toDart.add(call));
    }

    @After
    public void close() {
        // app is already null after closeAsParent, so an activity is torn down only once.
        if (app != null) app.pause().stop().destroy();
        app = null;
    }

    private String call(String method) {
        return Console.call(app.get(), "halhatir/signals", method, args);
    }

    private String speech(String method) {
        return Console.call(app.get(), "halhatir/speech", method, args);
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling runs the work queued on the main looper, so the receivers have acted before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void closeAsParent() {
        close();
        // The role is written after the activity is gone, so the following broadcasts meet a
        // closed app with role parent.
        Console.role(context, "parent");
    }

    private JSONArray queue() throws Exception {
        return new JSONArray(prefs.getString(SignalReceiver.KEY_PENDING, "[]"));
    }

    private boolean jobScheduled() {
        return context.getSystemService(JobScheduler.class).getPendingJob(SignalSyncJobService.JOB_ID) != null;
    }

    @Test
    public void startsInNormalThemeAndCloseMakesSignalsQueue() throws Exception {
        assertEquals(R.style.NormalTheme, (int) shadowOf(app.get()).callGetThemeResId());
        assertNotNull(MainActivity.Companion.getActiveChannel());
        closeAsParent();
        assertNull(MainActivity.Companion.getActiveChannel());
        // Index 0 being charge_on shows that USER_PRESENT left nothing in the queue while closed,
        // and with the active channel gone nothing reaches Dart.
        send(Intent.ACTION_USER_PRESENT);
        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(toDart.isEmpty());
        assertEquals("charge_on", new JSONObject(queue().getString(0)).getString("type"));
    }

    @Test
    public void speakWaitsForTheEngineThenSpeaksInTurkishAndStops() {
        args.put("text", "Merhaba");
        // Before onInit reports SUCCESS, speak answers with an error; "null" below is
        // String.valueOf of a success with a null result.
        assertEquals("error unavailable: Ses motoru hazır değil", speech("speak"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("null", speech("speak"));
        assertEquals("Merhaba", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        assertEquals(Locale.forLanguageTag("tr-TR"), tts.getCurrentLanguage());
        assertEquals("null", speech("stop"));
        assertTrue(tts.isStopped());
        assertEquals("not implemented", speech("pause"));
    }

    @Test
    public void pendingSignalsAreListedAndACorruptQueueGivesNone() {
        prefs.edit().putString(SignalReceiver.KEY_PENDING, "[\"{\\\"type\\\":\\\"boot\\\"}\",\"b\"]").commit();
        // The ", " separator comes from List.toString, so the answer is the stored strings as they
        // are, including the non-JSON "b".
        assertEquals("[{\"type\":\"boot\"}, b]", call("getPendingSignals"));
        prefs.edit().putString(SignalReceiver.KEY_PENDING, "{broken").commit();
        assertEquals("[]", call("getPendingSignals"));
    }

    @Test
    public void clearPendingSignalsDropsTheQueue() {
        prefs.edit().putString(SignalReceiver.KEY_PENDING, "[\"a\"]").commit();
        assertEquals("true", call("clearPendingSignals"));
        assertEquals("[]", call("getPendingSignals"));
    }

    @Test
    public void syncConfigStoresAndSchedulesThenClearsTheKeyAndCancels() {
        args.put("device_key", "k1");
        args.put("api_base", "http://api");
        assertEquals("true", call("syncConfig"));
        assertEquals("k1", prefs.getString("device_key", null));
        assertEquals("http://api", prefs.getString("api_base", null));
        assertTrue(jobScheduled());
        // api_base stays in args; dropping only device_key clears the stored key and cancels the
        // pending job.
        args.remove("device_key");
        assertEquals("true", call("syncConfig"));
        assertNull(prefs.getString("device_key", null));
        assertFalse(jobScheduled());
    }

    @Test
    public void batteryPrefersTheStickyBroadcastThenCapacityElseNull() {
        assertEquals("null", call("getBattery"));
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55);
        assertEquals("55", call("getBattery"));
        Console.battery(context, 37, 50);
        // The sticky broadcast wins over the capacity of 55: level 37 of scale 50 is 74 percent.
        assertEquals("74", call("getBattery"));
        assertEquals("null", call("getSteps"));
        assertEquals("not implemented", call("pause"));
    }

    @Test
    public void liveScreenOnAndReceiverSignalsReachDartWhileOpen() {
        Console.battery(context, 80, 100);
        send(Intent.ACTION_USER_PRESENT);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(2, toDart.size());
        assertEquals("onSignal", toDart.get(0).method);
        assertEquals("screen_on", toDart.get(0).argument("type"));
        assertEquals(80, (int) toDart.get(0).<Integer>argument("battery"));
        assertEquals("boot", toDart.get(1).argument("type"));
        // While the app is open, signals go only to Dart and the queue key is never written.
        assertFalse(prefs.contains(SignalReceiver.KEY_PENDING));
    }

    @Test
    public void receiverQueuesOnlyForParentWithItsFieldsKeepingTheNewest500() throws Exception {
        close();
        // Without the parent role, a closed app queues nothing.
        send(Intent.ACTION_POWER_CONNECTED);
        assertFalse(prefs.contains(SignalReceiver.KEY_PENDING));
        JSONArray old = new JSONArray();
        for (int i = 0; i < 500; i++) old.put("e" + i);
        prefs.edit().putString(SignalReceiver.KEY_PENDING, old.toString()).commit();
        closeAsParent();
        Console.battery(context, 37, 50);
        send(Intent.ACTION_POWER_DISCONNECTED);
        // Still 500 after one more event: the oldest, e0, was dropped, so e1 leads and the new
        // event sits at index 499.
        assertEquals(500, queue().length());
        assertEquals("e1", queue().getString(0));
        JSONObject ev = new JSONObject(queue().getString(499));
        assertEquals("charge_off", ev.getString("type"));
        assertEquals(74, ev.getInt("value"));
        // 36 characters is the length of a UUID in its usual text form; occurred_at is UTC with
        // milliseconds.
        assertEquals(36, ev.getString("client_id").length());
        assertTrue(ev.getString("occurred_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertTrue(jobScheduled());
    }

    private String queueEventFor(String apiBase) throws Exception {
        args.put("device_key", "k1");
        args.put("api_base", apiBase);
        call("syncConfig");
        closeAsParent();
        send(Intent.ACTION_POWER_CONNECTED);
        // syncConfig runs while the app is open; then a closed parent app queues a charge_on event
        // and schedules the job, and the newest entry is returned.
        return queue().getString(queue().length() - 1);
    }

    @Test
    public void syncJobUploadsTheQueueToTheServerAndEmptiesIt() throws Exception {
        ApiServer server = new ApiServer();
        String event = queueEventFor(server.base());
        assertEquals("finished", Console.runJob());
        server.stop();
        assertEquals(0, queue().length());
        // The server keeps each signal re-serialized through JSONObject, so the queued string goes
        // the same way before comparing.
        assertEquals(new JSONObject(event).toString(), String.join("", server.signals("k1")));
    }

    @Test
    public void failedSyncKeepsTheQueueAndAsksForRetry() throws Exception {
        ApiServer server = new ApiServer();
        // The base ends in /missing, so the post goes to /missing/signals, outside the server's
        // /signals context, and gets a non-2xx answer.
        queueEventFor(server.base() + "/missing");
        assertEquals("finished, retry asked", Console.runJob());
        server.stop();
        // Reopens the activity that closeAsParent closed; the server is already stopped, so this
        // upload is refused and both events stay queued.
        open();
        queueEventFor(server.base());
        assertEquals("finished, retry asked", Console.runJob());
        assertEquals(2, queue().length());
    }
}
