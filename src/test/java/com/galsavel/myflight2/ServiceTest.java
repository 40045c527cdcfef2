/*
 * Runs the app's screens under Robolectric against a locally started tracking service and checks
 * what they show from its replies. Before each test, ServiceStandIn.start makes sure the service
 * process answers and the shadowed Bluetooth adapter is set to enabled. Most tests then write
 * settings to the default shared preferences and open LiveMode the way a user does, through
 * MainActivity's drawer, in the helper live. Replies arrive asynchronously, so the tests wait with
 * Flights.waitFor until a view or field reaches a value before asserting. The map is read through
 * the static LiveMode.mapa, and track picks the polyline drawn in ORANGE from it.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsavel.myflight2.Rest.ClienteRestMaps;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs that call the tracking service, against its stand-in and the data of stubs/service.txt. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Exact ARGB value the track is matched against in track(); equality is on the whole int, so
     * the 0xFE alpha must match as well as the color.
     */
    private static final int ORANGE = Color.argb(0xFE, 0xFE, 0xA3, 0);

    /**
     * Runs before each test; start returns at once when it already started the process in this JVM
     * or the host accepts connections, so only the first test waits for start-up.
     */
    @Before
    public void standIn() throws Exception {
        ServiceStandIn.start();
        // The default adapter's shadow reports Bluetooth as on for every screen these tests open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void mainListsTheEvents() {
        // setup takes the activity through create, start and resume before returning it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listaEventos);
        // The adapter is still null until the reply is handled, so the count below would fail
        // without this wait.
        Flights.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Each row is the event name, a newline and its date; the expected date is today plus 12
        // days, so the check holds on whatever day it runs.
        assertEquals("Spring falconry meet\n" + LocalDate.now().plusDays(12), list.getAdapter().getItem(0));
    }

    @Test
    public void gprsPollFillsTheTilesAndDrawsTheOrangeTrack() {
        LiveMode live = live("usuario", "club.halcon");
        Spinner trackers = (Spinner) live.findViewById(R.id.CmbOpciones);
        // Waiting until rtsidudp is 101 means the tracker list has arrived and the first tracker
        // is selected before the count is checked.
        Flights.waitFor(() -> "101".equals(live.rtsidudp));
        assertEquals(2, trackers.getCount());
        // A click on the direction image starts a poll; tv4 reading 120 marks its reply as shown.
        live.findViewById(R.id.imgDireccion).performClick();
        Flights.waitFor(() -> text(live, R.id.tv4).equals("120"));
        assertEquals("36", text(live, R.id.tv1));                  // speed 20 shown x1.8
        assertEquals("SLEEP", text(live, R.id.tiempoGprs));        // the pending command
        // The age depends on the clock, so only its form, whole minutes and "min.", is checked.
        assertTrue(text(live, R.id.horaGprs).matches("\\d+ min\\."));
        assertEquals(live.getResources().getColor(R.color.orange), ((TextView) live.findViewById(R.id.tv4)).getCurrentTextColor());
        Polyline track = track();                                  // the 4 fixes of the last 2 days
        assertEquals(4, track.getPoints().size());
        assertEquals(new LatLng(40.452, -3.748), track.getPoints().get(0));
        live.findViewById(R.id.imgDireccion).performLongClick();   // clears the map
        assertTrue(LiveMode.mapa.getPolylines().isEmpty());
        live.findViewById(R.id.imgDireccion).performClick();
        // Markers come back only once the second poll's reply is drawn, so the size check does not
        // run on the empty map.
        Flights.waitFor(() -> !LiveMode.mapa.getMarkers().isEmpty());
        // track() is looked up again because the long click removed the earlier polyline.
        assertEquals(4, track().getPoints().size());
    }

    @Test
    public void gprsPollShowsAnImperialDistanceInMiles() {
        // metricSwitch set to true selects imperial units, as the miles assertion below shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("metricSwitch", true).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);   // the phone of Flights
        here.setLatitude(Flights.PHONE_LAT);
        here.setLongitude(Flights.PHONE_LON);
        here.setTime(System.currentTimeMillis());
        // The shadowed LocationManager returns this fix as the last known GPS location, the point
        // tv6's distance is measured from.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LiveMode live = live("usuario", "club.halcon");
        Flights.waitFor(() -> "101".equals(live.rtsidudp));
        live.findViewById(R.id.imgDireccion).performClick();
        // SLEEP in tiempoGprs marks the poll reply as shown, so tv6 holds its final value.
        Flights.waitFor(() -> text(live, R.id.tiempoGprs).equals("SLEEP"));
        // 6180 yd divided by 1760 gives 3.51 mi, shown with one decimal as 3.5.
        assertEquals("3.5", text(live, R.id.tv6));                 // 5651 m: 6180 yd
        assertEquals("Mi", text(live, R.id.u6));
    }

    @Test
    public void lostModeIsAcceptedThenPolled() throws Exception {
        LiveMode live = live("usuario", "club.halcon");
        Spinner trackers = (Spinner) live.findViewById(R.id.CmbOpciones);
        Flights.waitFor(() -> trackers.getCount() == 2);
        trackers.setSelection(1);
        // The command is sent only after rtsidudp has become 102, so it goes to the second
        // tracker.
        Flights.waitFor(() -> "102".equals(live.rtsidudp));
        shadowOf(live).clickMenuItem(R.id.cmdgprs);
        Flights.waitFor(() -> "Comando aceptado: Lost".equals(ShadowToast.getTextOfLatestToast()));
        Flights.waitFor(() -> text(live, R.id.tv4).equals("60"));          // the poll that follows
        Thread.sleep(1000);                                        // the window opens after its first second
        live.findViewById(R.id.imgDireccion).performClick();
        // The remaining time is read after the sleep and a second poll, so the pattern accepts 14
        // as well as 15.
        Flights.waitFor(() -> text(live, R.id.tiempoGprs).matches("1[45] min\\."));   // the 15 min window
    }

    @Test
    public void wrongPasswordIsAnsweredWithNoLogin() {
        LiveMode live = live("usuario", "club.gavilan");
        Flights.waitFor(() -> live.getString(R.string.noLogin).equals(ShadowToast.getTextOfLatestToast()));
        // With the login refused, no tracker ever reaches the spinner.
        assertEquals(0, ((Spinner) live.findViewById(R.id.CmbOpciones)).getCount());
    }

    @Test
    public void passwordWithAPlusListsPollsAndCommands() {
        LiveMode live = live("usuario", "club.hal+con");           // '+' also parts the values in the path
        Flights.waitFor(() -> "102".equals(live.rtsidudp));
        shadowOf(live).clickMenuItem(R.id.clearcmd);               // the poll that follows shows it
        Flights.waitFor(() -> text(live, R.id.tv4).equals("60"));
        assertEquals("CLEAR", text(live, R.id.tiempoGprs));
    }

    @Test
    public void backupScreenGetsTheGroundHeight() {
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The request runs on its own against the backup screen, which receives the height in
        // alturaGoogle.
        new ClienteRestMaps(backup, new LatLng(40.45, -3.75)).execute();
        Flights.waitFor(() -> backup.alturaGoogle == 657);         // 655 from the service, plus 2
    }

    @Test
    public void udpModeRefusesMissingSettingsAndDrawsTheTrack() throws Exception {
        LiveMode refused = live("rtsmode", "2", "rtsip", "127.0.0.1", "rtsport", "5005");   // no user set
        assertTrue(ShadowToast.showedToast(refused.getString(R.string.configurationError)));
        // A refused LiveMode finishes and starts MainActivity with OpenDrawer set, so the user
        // lands back in the drawer.
        assertTrue(refused.isFinishing());
        Intent back = shadowOf(refused).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("OpenDrawer", false));

        // The UDP settings from the first call are still in the preferences; adding a user makes
        // this LiveMode pass the check.
        LiveMode live = live("usuario", "club.halcon");
        Flights.waitFor(() -> LiveMode.mapa.getPolylines().size() > 0);   // a PB.1 reply drawn
        Polyline track = track();                                  // newest 10 fixes, whatever their age
        assertEquals(5, track.getPoints().size());
        assertEquals(new LatLng(40.452, -3.748), track.getPoints().get(0));
        ((Spinner) live.findViewById(R.id.CmbOpciones)).setSelection(1);   // tracker 102: a shorter reply
        // The wait is on the same Polyline object, so the new tracker's reply replaces that line's
        // points rather than adding a new line.
        Flights.waitFor(() -> track.getPoints().size() == 2);
        live.finish();                                             // so this round of queries is the last
        assertEquals(new LatLng(40.501, -3.801), track.getPoints().get(0));
        // A task queued on AsyncTask's serial executor runs after the work queued before it, so
        // waiting on the latch lets that work finish, up to 30 seconds, before the test returns.
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(30, TimeUnit.SECONDS);
    }

    @Test
    public void udpModeRefusesAUserWithoutADot() {
        // Address and port are set, yet a user without a dot still fails the check.
        LiveMode refused = live("rtsmode", "2", "rtsip", "127.0.0.1", "rtsport", "5005", "usuario", "club");
        assertTrue(ShadowToast.showedToast(refused.getString(R.string.configurationError)));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void udpModeLetsTheBluetoothLinkGoWhenDestroyed() {
        LiveMode live = live("rtsmode", "2");                      // refused, with the link set up all the same
        // bt is created even though LiveMode refuses to start; onDestroy is called directly to
        // show it releases the service.
        assertTrue(live.bt.isServiceAvailable());
        live.onDestroy();
        assertFalse(live.bt.isServiceAvailable());
    }

    /** Sets the settings, then opens LiveMode from MainActivity's drawer. */
    private static LiveMode live(String... settings) {
        // Settings alternate key and value, so the array must have an even length.
        for (int i = 0; i < settings.length; i += 2) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(settings[i], settings[i + 1]).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_live, 0);
        // LiveMode is built from the intent the drawer actually sent, so it sees the same extras a
        // real start would.
        return Robolectric.buildActivity(LiveMode.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the first polyline whose color is exactly ORANGE; other lines are ignored, and if
     * none matches the test fails.
     */
    private static Polyline track() {
        for (Polyline line : LiveMode.mapa.getPolylines()) {
            if (line.getColor() == ORANGE) return line;
        }
        throw new AssertionError("no orange track");
    }

    private static String text(LiveMode live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }


}
