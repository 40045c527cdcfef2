package app.akexorcist.bluetotohspp.library;

// Stand-in for the BluetoothSPP library's link states, the ones LiveMode tells apart.
public class BluetoothState {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
}
