// Stand-in for the Flutter engine's BinaryMessenger: carries method calls, without encoding them,
// between Android's channels and the Dart side, by channel name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> android = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        android.put(channel, handler);
    }

    /** What a Dart MethodChannel's setMethodCallHandler does: Android's invokeMethod reaches it. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dart.put(channel, handler);
    }

    /** A call from Dart. With no handler on Android's side it is not implemented; a handler that
     *  throws answers the error "error", as the engine does. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = android.get(channel);
        if (handler == null) { result.notImplemented(); return; }
        // The handler runs synchronously on the caller's thread, so its answer is in before send
        // returns; the engine delivers messages asynchronously.
        try { handler.onMethodCall(call, result); }
        catch (RuntimeException e) { result.error("error", e.getMessage(), null); }
    }

    void invoke(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dart.get(channel);
        if (handler != null) handler.onMethodCall(call, null);
    }
}
