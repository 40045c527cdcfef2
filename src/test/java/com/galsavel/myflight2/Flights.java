package com.galsavel.myflight2;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper (for tests run with RobolectricTestRunner): a flight recorded and saved the way the
 * app does it, from MainActivity's drawer through LiveMode and its save dialog, on the sample
 * frames of stubs/frames.txt (64 frames, one a second) played by the Bluetooth stand-in.
 */
public class Flights {

    /** Where the phone is (the map's my-location layer), about 330 m from the bird's landing. */
    static final double PHONE_LAT = 40.41667, PHONE_LON = -3.70000;

    /** Records the whole sample flight and saves it under that name; returns the session's id. */
    public static long saveFlight(String name) {
        LiveMode live = startLive();
        live.findViewById(R.id.imControl).performClick();
        fly(live, 64);
        long id = live.sesion.getIdentificador();
        shadowOf(live).clickMenuItem(R.id.btSave);
        answerName(live, name);
        return id;
    }

    /**
     * LiveMode as the drawer item drawer_live starts it: Bluetooth is off, MainActivity asks to
     * turn it on and the answer is yes; storage was granted before. The phone stands at PHONE_LAT,
     * PHONE_LON and the tracker is connected; its first frame comes a second later.
     */
    static LiveMode startLive() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(PHONE_LAT);
        here.setLongitude(PHONE_LON);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_live, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        LiveMode live = Robolectric.buildActivity(LiveMode.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Robolectric leaves the window's visibility GONE, which keeps the chronometer still.
        live.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return live;
    }

    /** Lets the tracker play that many more frames (fewer when the flight ends first). */
    static void fly(LiveMode live, int frames) {
        int target = received(live) + frames;
        for (int i = 0; i < 10 * frames + 20 && received(live) < target; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // Frames received so far: the sample's pointer grows by 4 a frame.
    private static int received(LiveMode live) {
        return live.sesion.getPunto().getPuntero() / 4;
    }

    /** Types the name into the open name dialog, saves and waits for the background save. */
    static void answerName(LiveMode live, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etnombresesion)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> live.sesion.getPuntos().isEmpty());
    }

    /** Presses that button of the latest dialog; the dialog handles it on the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps the folders of the first test that used it; each test has new ones. */
    static void newFileProviderFolders() throws Exception {
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (background tasks post to it); 30 s at most. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
