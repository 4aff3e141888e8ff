/*
 * Reacts to power connect and disconnect, boot and package-replacement broadcasts, tagging each
 * event with the battery percent. When MainActivity has published a signals channel, the event is
 * sent at once as onSignal. Otherwise the event is kept only when the Flutter-stored role is
 * "parent": it is appended as JSON to a capped queue in PREFS_SIGNALS, and SignalSyncJobService is
 * scheduled. MainActivity reads and clears that queue and reuses these constants.
 */
package com.evvelin.halhatir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import io.flutter.plugin.common.MethodChannel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Şarj takma-çıkarma ve açılış/güncelleme sinyallerini native yakalayan alıcı.
 *
 * Sinyali şöyle iletir:
 *  • Uygulama açıksa → MainActivity.Companion.getActiveChannel() üzerinden anında
 *    onSignal çağrısı.
 *  • Değilse → FlutterSharedPreferences'taki rol 'parent' ise olay pending_signals
 *    dizisine biriktirilir ve SignalSyncJobService ile senkron planlanır; lib kuyruğu
 *    getPendingSignals üzerinden de çekebilir.
 */
public final class SignalReceiver extends BroadcastReceiver {
    /**
     * The same prefs file holds device_key and api_base, written by MainActivity's syncConfig.
     */
    public static final String PREFS_SIGNALS = "halhatir_native_signals";
    public static final String KEY_PENDING = "pending_signals";
    private static final String FLUTTER_PREFS = "FlutterSharedPreferences";
    /**
     * Flutter's shared_preferences plugin stores keys with the "flutter." prefix, so this reads
     * the Dart-side "role".
     */
    private static final String KEY_ROLE = "flutter.role";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        final String type;
        switch (action) {
            case Intent.ACTION_POWER_CONNECTED: type = "charge_on"; break;
            case Intent.ACTION_POWER_DISCONNECTED: type = "charge_off"; break;
            // Boot completion and app replacement are both reported as "boot".
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                type = "boot"; break;
            // Any other action, including screen unlock, is dropped; unlock is reported only by
            // MainActivity's receiver.
            default: return;
        }
        // Read before branching so that both delivery paths carry it; it may be -1.
        int battery = Companion.getBatteryLevel(context);

        // Uygulama açıksa → anında ilet.
        MethodChannel ch = MainActivity.Companion.getActiveChannel();
        if (ch != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("type", type);
            args.put("battery", battery);
            // The live path skips the role check and writes nothing to the queue.
            ch.invokeMethod("onSignal", args);
            return;
        }
        // Uygulama kapalı → yalnızca veli rolündeyse kuyruğa yaz.
        try {
            SharedPreferences flutterPrefs = context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE);
            // A missing role, or any role other than "parent", discards the event.
            if (!"parent".equals(flutterPrefs.getString(KEY_ROLE, null))) return;

            // Produces UTC time with milliseconds and a literal Z, such as
            // 2000-01-01T00:00:00.000Z.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String occurredAt = format.format(new Date());
            JSONObject ev = new JSONObject();
            ev.put("type", type);
            // An unknown battery level (-1) leaves out "value" rather than storing -1.
            if (battery >= 0 && battery <= 100) ev.put("value", battery);
            // Each event gets a fresh random UUID.
            ev.put("client_id", UUID.randomUUID().toString());
            ev.put("occurred_at", occurredAt);

            SharedPreferences sp = context.getSharedPreferences(PREFS_SIGNALS, Context.MODE_PRIVATE);
            String raw = sp.getString(KEY_PENDING, null);
            JSONArray arr;
            // An unreadable stored queue is replaced by an empty array, so its old contents are
            // lost.
            try { arr = raw != null ? new JSONArray(raw) : new JSONArray(); }
            catch (Exception e) { arr = new JSONArray(); }
            // Stored as a string, not an object, so MainActivity's getString(i) returns each
            // event's JSON text.
            arr.put(ev.toString());
            // Sınırla (kuyruk büyürse en eskiler düşer) — sınırsız şişmesin.
            JSONArray cap = new JSONArray();
            // Keeps the newest 500 events. For example, 501 entries give start 1, so only the
            // oldest is dropped.
            int start = Math.max(0, arr.length() - 500);
            for (int i = start; i < arr.length(); i++) cap.put(arr.get(i));
            sp.edit().putString(KEY_PENDING, cap.toString()).apply();
            // Toplu senkron görevini planla.
            SignalSyncJobService.Companion.schedule(context, true);
        } catch (Exception ignored) {}
    }

    /** Pil yüzdesi (0–100); bilinmiyorsa -1. Önce sticky BATTERY_CHANGED yayını,
     *  sonra BatteryManager'ın pil kapasitesi property'si kullanılır. */
    public static final class Companion {
        private Companion() {}

        /**
         * Same two-step lookup as MainActivity.getBatteryLevel, but it takes a Context because a
         * receiver is not one.
         */
        public int getBatteryLevel(Context context) {
            try {
                Intent b = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (b !=null) {
                    int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The cast truncates; for example, 37/50 gives 74.
                    if (level >=0 && scale >0) return (int)((float) level / scale * 100f);
                }
            } catch (Exception ignored) {}
            Object o = context.getSystemService(Context.BATTERY_SERVICE);
            if (!(o instanceof BatteryManager)) return -1;
            int p = ((BatteryManager) o).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Capacity values outside 0–100 become -1.
            return (p >=0 && p <=100) ? p : -1;
        }
    }
}
