package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Stand-in for the BluetoothSPP library, the serial link to the tracker (a device, not rebuilt).
// Bluetooth on/off is the phone's adapter. autoConnect(name) connects to a stand-in tracker of that
// name, which plays the lines of a text file (system property bluetooth.frames, default
// stubs/frames.txt), one frame a second on the main thread; what the app sends is logged and kept.
public class BluetoothSPP {

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private static final String TAG = "BluetoothSPP";
    private static final long FRAME_INTERVAL_MS = 1000;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothStateListener stateListener;
    private OnDataReceivedListener dataListener;
    private boolean service;
    private int state = BluetoothState.STATE_NONE;
    private String device;
    private byte[] sent;

    public BluetoothSPP(Context context) {
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void enable() {
        if (adapter != null) adapter.enable();
    }

    public boolean isServiceAvailable() {
        return service;
    }

    public void setupService() {
        service = true;
    }

    // The stand-in tracker never calls in, so there is nothing to listen for.
    public void startService(boolean android) {
    }

    public void stopService() {
        disconnect();
        service = false;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public int getServiceState() {
        return state;
    }

    public String getConnectedDeviceName() {
        return state == BluetoothState.STATE_CONNECTED ? device : null;
    }

    // States are posted, as the app sets its listeners after asking to connect.
    public void autoConnect(String name) {
        if (!isBluetoothEnabled() || device != null) return;
        device = name;
        handler.post(() -> setState(BluetoothState.STATE_CONNECTING));
        handler.post(() -> {
            setState(BluetoothState.STATE_CONNECTED);
            play(readFrames(), 0);
        });
    }

    public void stopAutoConnect() {
        if (state != BluetoothState.STATE_CONNECTED) disconnect();
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        device = null;
        if (state != BluetoothState.STATE_NONE) setState(BluetoothState.STATE_NONE);
    }

    public void send(byte[] data, boolean crlf) {
        sent = Arrays.copyOf(data, data.length + (crlf ? 2 : 0));
        if (crlf) {
            sent[data.length] = '\r';
            sent[data.length + 1] = '\n';
        }
        Log.i(TAG, "send to " + device + ": " + Arrays.toString(sent));
    }

    public byte[] getSentData() {
        return sent;
    }

    private void setState(int state) {
        this.state = state;
        if (stateListener != null) stateListener.onServiceStateChanged(state);
    }

    private static List<String> readFrames() {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("bluetooth.frames", "stubs/frames.txt")));
        } catch (IOException e) {
            Log.w(TAG, "no frames: " + e);
            return Collections.emptyList();
        }
    }

    private void play(final List<String> frames, final int next) {
        if (next >= frames.size()) return;
        handler.postDelayed(() -> {
            String frame = frames.get(next);
            if (dataListener != null) dataListener.onDataReceived(frame.getBytes(), frame);
            play(frames, next + 1);
        }, FRAME_INTERVAL_MS);
    }
}
