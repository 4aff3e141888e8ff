/*
 * Bridges a Flutter engine to Android text-to-speech and to device signals. configureFlutterEngine
 * installs two channels: "halhatir/speech" speaks or stops text, and "halhatir/signals" serves the
 * pending-signal queue, device config, battery and steps. It also registers a runtime receiver
 * that pushes unlock and power events to Dart as onSignal calls carrying a battery percent. The
 * signals channel is published through the static activeChannel so that SignalReceiver can forward
 * events live, and it reads and clears the queue SignalReceiver fills while no channel exists.
 * onDestroy undoes each of these steps.
 */
package com.evvelin.halhatir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

// ─────────────────────────────────────────────────────────────────────────────
// Native TTS köprüsü — metni native Android TTS motoruyla seslendirir.
// Kanal: halhatir/speech  ·  method: speak(text, rate, language) / stop()
// ─────────────────────────────────────────────────────────────────────────────
public final class MainActivity extends FlutterActivity {
    /**
     * Static so that SignalReceiver, a separate receiver instance, can reach the live channel. It
     * is set at the end of configureFlutterEngine and nulled in onDestroy.
     */
    private static MethodChannel activeChannel;
    public static final Companion Companion = new Companion();

    private TextToSpeech tts;
    /**
     * Set asynchronously by the TTS init callback; the speak handler refuses to run until it is
     * true.
     */
    private boolean ttsReady = false;

    // ─────────────────────────────────────────────────────────────────────────
    // Native sinyal köprüsü — kanal: halhatir/signals
    // Uygulama açıkken ekran açılma ve şarj takma/çıkarma sinyalleri bu dinamik
    // alıcıyla yakalanıp anında iletilir. Uygulama açık değilken SignalReceiver
    // sinyalleri SharedPreferences'a biriktirir; lib bunları getPendingSignals ile çeker.
    // ─────────────────────────────────────────────────────────────────────────
    private MethodChannel signalChannel;
    /**
     * Only receives between the registerReceiver call in configureFlutterEngine and onDestroy. It
     * maps three actions to signal types and ignores everything else.
     */
    private final BroadcastReceiver signalReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent ==null || intent.getAction() ==null) return;
            String type = null;
            switch (intent.getAction()) {
                case Intent.ACTION_USER_PRESENT: type = "screen_on"; break;
                case Intent.ACTION_POWER_CONNECTED: type = "charge_on"; break;
                case Intent.ACTION_POWER_DISCONNECTED: type = "charge_off"; break;
            }
            if (type ==null) return;
            // Battery is read before the channel check, so it may be -1 when the level is unknown.
            final int bat = getBatteryLevel();
            // Reads the field once, so the null check and the invoke use the same reference even
            // if onDestroy clears the field.
            MethodChannel channel = signalChannel;
            if (channel ==null) return;
            Map<String, Object> args = new HashMap<>();
            args.put("type", type);
            args.put("battery", bat);
            channel.invokeMethod("onSignal", args);
        }
    };

    /** Güncel pil yüzdesini döner (0–100). Bilinmiyorsa -1.
     *  Önce yapışkan BATTERY_CHANGED yayınından okunur; olmazsa BatteryManager'ın
     *  pil kapasitesi property'sine bakılır. */
    private int getBatteryLevel() {
        // 1) Yapışkan BATTERY_CHANGED yayınından.
        try {
            // Passing a null receiver only returns the last sticky BATTERY_CHANGED intent; nothing
            // stays registered.
            Intent batt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt !=null) {
                int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 37 with scale 50 gives 0.74 × 100 = 74; the cast truncates,
                // so 99.9 becomes 99.
                if (level >=0 && scale >0) return (int)((float) level / scale * 100f);
            }
        } catch (Exception ignored) { /* alttakine düş */ }
        // 2) Yedek: pil kapasitesi property'si.
        Object o = getSystemService(Context.BATTERY_SERVICE);
        if (!(o instanceof BatteryManager)) return -1;
        BatteryManager bm = (BatteryManager) o;
        int p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Any capacity outside 0–100 is reported as -1 (unknown).
        return (p >=0 && p <=100) ? p : -1;
    }

    /** Adım sayısı desteklenmiyor; her zaman null döner. */
    private Integer getDailySteps() {
        return null;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Sistem TTS motorunu başlat; işaretçiyi hazır et.
        tts = new TextToSpeech(this, status -> ttsReady = (status == TextToSpeech.SUCCESS));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "halhatir/speech")
            .setMethodCallHandler((call, result) -> {
                if ("speak".equals(call.method)) {
                    if (tts == null || !ttsReady) {
                        result.error("unavailable", "Ses motoru hazır değil", null);
                        return;
                    }
                    String text = call.argument("text");
                    Double rate = call.argument("rate");
                    String lang = call.argument("language");
                    // A missing language falls back to tr-TR. The result of setLanguage is
                    // ignored, so an unsupported locale does not block speaking.
                    tts.setLanguage(Locale.forLanguageTag(lang != null ? lang : "tr-TR"));
                    // Flutter'daki hız (varsayılan 0.45) → Android ölçeği (x2).
                    tts.setSpeechRate(rate != null ? (float) (rate * 2.0) : 0.9f);
                    // QUEUE_FLUSH cuts off any utterance still playing. Success is returned right
                    // away, before speech ends, and null text speaks an empty string.
                    tts.speak(text != null ? text : "", TextToSpeech.QUEUE_FLUSH, null, "halhatir");
                    result.success(null);
                } else if ("stop".equals(call.method)) {
                    if (tts != null) tts.stop();
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            });

        // Kept in a field so that signalReceiver can invoke it. It also becomes activeChannel.
        signalChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "halhatir/signals");
        signalChannel.setMethodCallHandler((call, result) -> {
            // A switch on a null String throws, so a null method is answered here first.
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "getPendingSignals": {
                    SharedPreferences sp = getSharedPreferences(SignalReceiver.PREFS_SIGNALS, Context.MODE_PRIVATE);
                    // The stored value is a JSON array of strings, each an event object that
                    // SignalReceiver serialised. The strings go to Dart unparsed.
                    String raw = sp.getString(SignalReceiver.KEY_PENDING, null);
                    List<String> list = new ArrayList<>();
                    if (raw !=null) {
                        try {
                            JSONArray arr = new JSONArray(raw);
                            // On malformed JSON, entries read before the failure are kept and the
                            // rest are dropped; the call still succeeds.
                            for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
                        } catch (Exception ignored) {}
                    }
                    result.success(list);
                    break;
                }
                case "clearPendingSignals": {
                    // Removing the key makes the next getPendingSignals return an empty list.
                    getSharedPreferences(SignalReceiver.PREFS_SIGNALS, Context.MODE_PRIVATE)
                        .edit().remove(SignalReceiver.KEY_PENDING).apply();
                    result.success(true);
                    break;
                }
                case "syncConfig": {
                    // Cihaz anahtarı + API tabanı Flutter'dan gelir; sinyal senkron
                    // görevinin kullanabilmesi için native prefs'e yazılır. Anahtar yoksa görevi kapat.
                    String key = call.argument("device_key");
                    String base = call.argument("api_base");
                    SharedPreferences.Editor ed =
                        getSharedPreferences(SignalReceiver.PREFS_SIGNALS, Context.MODE_PRIVATE).edit();
                    // With a key, api_base is overwritten only when sent, and the sync job is
                    // scheduled. Without a key, only device_key is removed, api_base stays, and
                    // the job is cancelled.
                    if (key !=null) {
                        ed.putString("device_key", key);
                        if (base !=null) ed.putString("api_base", base);
                        ed.apply();
                        SignalSyncJobService.Companion.schedule(this, false);
                    } else { ed.remove("device_key").apply(); SignalSyncJobService.Companion.cancel(this); }
                    result.success(true);
                    break;
                }
                case "getBattery":
                    { int b = getBatteryLevel(); result.success(b >=0 ? b : null); break; }
                case "getSteps":
                    result.success(getDailySteps());
                    break;
                default: result.notImplemented();
            }
        });
        // Published only after the handler is installed, so SignalReceiver never forwards to a
        // channel without a handler.
        activeChannel = signalChannel;

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registered at runtime, so these broadcasts arrive only while this activity lives.
        registerReceiver(signalReceiver, f);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws; the exception is swallowed so
        // teardown continues.
        try { unregisterReceiver(signalReceiver); } catch (Exception ignored) {}
        activeChannel = null;
        signalChannel = null;
        // After shutdown the field is nulled; both speech handlers check for null.
        if (tts != null) { tts.shutdown(); tts = null; }
        super.onDestroy();
    }

    /** Etkin sinyal kanalına (uygulama açıkken) statik erişim. */
    public static final class Companion {
        private Companion() {}

        /**
         * Returns null when no engine has been configured or after onDestroy.
         */
        public MethodChannel getActiveChannel() {
            return MainActivity.activeChannel;
        }

        public void setActiveChannel(MethodChannel channel) {
            MainActivity.activeChannel = channel;
        }
    }
}
