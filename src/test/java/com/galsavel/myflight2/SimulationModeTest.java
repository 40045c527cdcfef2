/*
 * Replays a saved flight in SimulationMode and checks the frames it shows, its units, speech,
 * tones, recording, map and camera. replay reaches the screen the way a user does, building each
 * activity from the intent the previous one started: MainActivity's drawer, TrainingMode's list of
 * recorded flights, its first row in Grafica, then Grafica's replay button. step advances one
 * frame per long click on the play button and runs the main looper after each, so a frame's work
 * is done before anything is asserted. The map is read through the static SimulationMode.mapa, and
 * PHONE is the phone position of the Flights test data.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SimulationModeTest {

    /**
     * Expected position of the phone marker and of the camera when it is centred on the phone.
     */
    static final LatLng PHONE = new LatLng(Flights.PHONE_LAT, Flights.PHONE_LON);

    @Test
    public void playbackToTheEnd() {
        SimulationMode sim = replay();
        GoogleMap map = SimulationMode.mapa;
        assertEquals(LiveModeTest.LANDED, map.getMarkers().get(1).getPosition());   // the whole flight, drawn at once
        assertEquals("Height", text(sim, R.id.desc4));
        // One click on imageView2 raises the speed to 10x; a second click in
        // speedsAndTheSpokenHeightInterval leaves it there, so 10x is the top.
        sim.findViewById(R.id.imageView2).performClick();
        assertEquals("10x", text(sim, R.id.desc2));
        ImageView play = sim.findViewById(R.id.imgDireccion);
        // Starting playback swaps the icon to playsim and clears the markers drawn for the whole
        // flight.
        play.performClick();
        assertEquals(R.drawable.playsim, icon(play));
        assertTrue(map.getMarkers().isEmpty());
        // Passing frame 40 shows playback is under way before the wait for it to stop.
        Flights.waitFor(() -> sim.contador > 40);   // a frame every 100 ms
        Flights.waitFor(() -> !sim.ejecutando);
        assertEquals(R.drawable.pausesim, icon(play));
        assertEquals("102", text(sim, R.id.tv3));
        assertEquals("301", text(sim, R.id.tv5));   // 951 m less the ground's 650 m
        assertEquals("331", text(sim, R.id.tv6));
        assertEquals("2024-3-15", text(sim, R.id.horaGprs));
        assertEquals("10:16:03", text(sim, R.id.horaBlue));
        // The clock went from 10:15:00 at the first frame to 10:16:03, 63 seconds, shown as 01:03.
        assertEquals("01:03", text(sim, R.id.chronometer));
        assertEquals(PHONE, map.getMarkers().get(0).getPosition());
        assertEquals(LiveModeTest.LANDED, map.getMarkers().get(1).getPosition());
        // The bird marker is compared exactly, with a tolerance of 0, against a rotation of 82
        // degrees.
        assertEquals(82, map.getMarkers().get(1).getRotation(), 0);
        // the stoop segments of speed bands 3, 4, 5, 6, 5, 4
        assertEquals(Arrays.asList("#FBC300", "#FEA200", "#FE5F1F", "#FE3D28", "#FE5F1F", "#FEA200"),
                map.getPolylines().stream().filter(l -> l.getZIndex() > 5).map(SimulationModeTest::color).collect(Collectors.toList()));
        // after the end the replay starts over on a fresh session
        step(sim, 1);
        // The next step after the end starts again from frame one, so the chronometer and height
        // are back at zero.
        assertEquals("00:00", text(sim, R.id.chronometer));
        assertEquals("0", text(sim, R.id.tv5));
        assertEquals(2, map.getMarkers().size());   // the old phone and bird are gone
    }

    @Test
    public void singleStepShowsTheFrameDateAndClock() {
        SimulationMode sim = replay();
        step(sim, 1);
        assertEquals("2024-3-15", text(sim, R.id.horaGprs));   // frame date 150324
        assertEquals("10:15:00", text(sim, R.id.horaBlue));
        // The chronometer counts from the first frame: 00:00 there and 00:01 one frame later, one
        // second of flight per frame.
        assertEquals("00:00", text(sim, R.id.chronometer));
        step(sim, 1);
        assertEquals("10:15:01", text(sim, R.id.horaBlue));
        assertEquals("00:01", text(sim, R.id.chronometer));
        // Stepping does not start playback, so the play button keeps its pausesim icon.
        assertEquals(R.drawable.pausesim, icon(sim.findViewById(R.id.imgDireccion)));
    }

    @Test
    public void imperialReplayStartsOnTheFistAndShowsTheMaxSpeed() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("metricSwitch", true).commit();
        SimulationMode sim = replay();
        step(sim, 1);
        assertEquals("0", text(sim, R.id.tv4));   // 650 m = 2133 ft, the zero
        // Four more steps reach the fifth frame, where the speed in mph is also the highest so
        // far.
        step(sim, 4);
        assertEquals("16", text(sim, R.id.tv1));   // mph
        assertEquals("16", text(sim, R.id.tv3));   // max speed, this frame's included
    }

    @Test
    public void speedsAndTheSpokenHeightInterval() {
        SimulationMode sim = replay();
        sim.findViewById(R.id.imageView2).performClick();
        sim.findViewById(R.id.imageView2).performClick();
        assertEquals("10x", text(sim, R.id.desc2));
        // Each click on imageView3 lowers the speed one step, from 10x through 5x and 2x to 1x.
        String[] slower = {"5x", "2x", "1x"};
        for (String label : slower) {
            sim.findViewById(R.id.imageView3).performClick();
            assertEquals(label, text(sim, R.id.desc2));
        }
        step(sim, 10);
        sim.findViewById(R.id.imgAltavoz).performLongClick();
        step(sim, 5);
        // Five frames after the long click, nothing has been spoken yet.
        assertNull(shadowOf(sim.parlante).getLastSpokenText());
        step(sim, 1);   // at 1x the sixth frame speaks (intervalTTS 5), at 5x the 26th
        // The text spoken at that frame is the height 147.
        assertEquals("147", shadowOf(sim.parlante).getLastSpokenText());
    }

    @Test
    public void recordsTheReplayToMp4() {
        SimulationMode sim = replay();
        ImageView rec = sim.findViewById(R.id.imgRec);
        // pausesimrec shows when not recording; the click switches it to playsimrec while the
        // capture permission is asked.
        assertEquals(R.drawable.pausesimrec, icon(rec));
        rec.performClick();
        assertEquals(R.drawable.playsimrec, icon(rec));
        ShadowActivity.IntentForResult request = shadowOf(sim).getNextStartedActivityForResult();
        MediaProjectionManager manager = (MediaProjectionManager) sim.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Recording first asks for screen capture, with the intent MediaProjectionManager builds
        // for that.
        assertEquals(manager.createScreenCaptureIntent().getComponent(), request.intent.getComponent());
        // the permission screen answers with the projection's token
        Bundle token = new Bundle();
        // The result carries a Binder under EXTRA_MEDIA_PROJECTION, the extra the projection token
        // is read from.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // Android 14's rule that a projection needs a callback (change 269849258) holds from target
        // 34 on; Robolectric applies it at every target, so it is set off as a phone has it at 23.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        shadowOf(sim).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(token));
        // The override is cleared right after the result is delivered, so it does not carry over
        // into later tests.
        Compatibility.clearOverrides();
        File[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // Accepting the capture creates exactly one file in the public Movies folder, named
        // MyFlight-..._video.mp4.
        assertEquals(1, movies.length);
        assertTrue(movies[0].getName().matches("MyFlight-.*_video\\.mp4"));
        step(sim, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the encoder is drained every 10 ms
        rec.performClick();
        // A second click stops recording and puts back the pausesimrec icon; the file is still
        // there after the encoder is drained.
        assertEquals(R.drawable.pausesimrec, icon(rec));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(movies[0].exists());
    }

    @Test
    public void leavingThroughTheDrawerWhileRecordingReleasesTheRecorder() {
        SimulationMode sim = replay();
        sim.findViewById(R.id.imgRec).performClick();
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // Same permission answer as in recordsTheReplayToMp4, so the recorder is running when the
        // drawer is used.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        shadowOf(sim).receiveResult(shadowOf(sim).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(token));
        Compatibility.clearOverrides();
        ((DrawerLayout) sim.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) sim.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        // Choosing recorded flights in the drawer finishes SimulationMode.
        assertTrue(sim.isFinishing());
        // the system then pauses, stops and destroys the finished screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(sim);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(sim);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(sim);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());   // no encoder drain left
    }

    @Test
    public void replayTools() {
        SimulationMode sim = replay();
        // Tones played so far are cleared, so the count below covers only this test.
        ShadowToneGenerator.reset();
        step(sim, 1);
        ImageView speaker = sim.findViewById(R.id.imgAltavoz);
        speaker.performClick();
        // The click turns the tone on with the altavoz_0 icon; the long click later switches to
        // altavoza2.
        assertEquals(R.drawable.altavoz_0, icon(speaker));
        step(sim, 44);   // frame 44: stooping at 856 m
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());   // the first frame and the click
        speaker.performLongClick();
        assertEquals(R.drawable.altavoza2, icon(speaker));

        // A click on tv1 switches it to vertical speed; clicks on tv6 go from Distance to Max
        // stoop and back.
        sim.findViewById(R.id.tv1).performClick();
        assertEquals("151", text(sim, R.id.tv1));
        assertEquals("Vertical speed", text(sim, R.id.desc1));
        sim.findViewById(R.id.tv6).performClick();
        assertEquals("Max stoop", text(sim, R.id.desc6));
        sim.findViewById(R.id.tv6).performClick();
        assertEquals("Distance", text(sim, R.id.desc6));

        assertEquals("206", text(sim, R.id.tv4));
        // A long click on tv4 takes the current height as zero: 206 becomes 0, and the next frame
        // reads -55, 55 m lower.
        sim.findViewById(R.id.tv4).performLongClick();
        assertEquals("0", text(sim, R.id.tv4));
        step(sim, 1);
        assertEquals("-55", text(sim, R.id.tv4));

        // A long click on tv3 switches it to an angle in degrees.
        sim.findViewById(R.id.tv3).performLongClick();
        assertEquals("º", text(sim, R.id.u3));
        step(sim, 1);
        String angle = text(sim, R.id.tv3);
        // A click freezes the angle in red, and tv5 shows the height at that moment; the next step
        // leaves the angle as it was.
        sim.findViewById(R.id.tv3).performClick();
        assertEquals(sim.getResources().getColor(R.color.red), ((TextView) sim.findViewById(R.id.tv3)).getCurrentTextColor());
        assertEquals("-117", text(sim, R.id.tv5));   // the height when frozen
        step(sim, 1);
        assertEquals(angle, text(sim, R.id.tv3));
        sim.findViewById(R.id.tv5).performClick();
        assertEquals("95", text(sim, R.id.tv5));   // max height over the new zero
        sim.findViewById(R.id.tv3).performLongClick();
        // A second long click on tv3 brings back max speed.
        assertEquals("Max speed", text(sim, R.id.desc3));

        GoogleMap map = SimulationMode.mapa;
        shadowOf(sim).clickMenuItem(R.id.MapType);
        // One MapType click leaves the map at MAP_TYPE_NORMAL.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        shadowOf(sim).clickMenuItem(R.id.Camera);
        shadowOf(sim).clickMenuItem(R.id.Camera);
        // Two Camera clicks move the camera to the mode that centres it on the phone.
        assertEquals(PHONE, map.getCamera().target);

        sim.onBackPressed();
        // Back starts MainActivity with OpenDrawer set and finishes the replay.
        Intent home = shadowOf(sim).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OpenDrawer", false));
        assertTrue(sim.isFinishing());
    }

    @Test
    public void theBirdAndPhoneCameraWaitsForThePhonesFix() {
        SimulationMode sim = replay();
        Collections.fill(sim.userGPS, new LatLng(0, 0));   // recorded while the phone had no fix
        shadowOf(sim).clickMenuItem(R.id.Camera);   // mode 3: bird and phone
        // Two frames give the bird-and-phone camera a box to fit; the phone's (0,0) fixes are kept
        // out of it.
        step(sim, 2);
        assertEquals(40.417, SimulationMode.mapa.getCamera().bounds.southwest.latitude, 0.01);   // still the flight's box, none from (0,0)
    }

    /** A saved flight, replayed the app's way: drawer, recorded flights, its row, Grafica's replay button. */
    static SimulationMode replay() {
        // Flights.saveFlight provides the recorded flight that TrainingMode lists in its first
        // row.
        Flights.saveFlight("Replay");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        TrainingMode list = Robolectric.buildActivity(TrainingMode.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.lista);
        // populateItems makes the ListView build its rows, so row 0 can be clicked.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        Grafica grafica = Robolectric.buildActivity(Grafica.class, shadowOf(list).getNextStartedActivity()).setup().get();
        grafica.findViewById(R.id.imSimulation).performClick();
        SimulationMode sim = Robolectric.buildActivity(SimulationMode.class, shadowOf(grafica).getNextStartedActivity()).setup().get();
        // Work posted during setup is run so the replay is ready before the test steps it.
        shadowOf(Looper.getMainLooper()).idle();
        return sim;
    }

    /** Single steps (long clicks on the play button), one frame each. */
    private static void step(SimulationMode sim, int frames) {
        for (int i = 0; i < frames; i++) {
            sim.findViewById(R.id.imgDireccion).performLongClick();
            // The looper is run after each long click, so every frame finishes before the next
            // click.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String color(Polyline line) {
        // The alpha byte is masked off and six hex digits kept, so 0xFFFBC300 prints as #FBC300.
        return String.format("#%06X", line.getColor() & 0xFFFFFF);
    }

    private static String text(SimulationMode sim, int id) {
        return ((TextView) sim.findViewById(id)).getText().toString();
    }

    private static int icon(ImageView view) {
        // Icons are compared by the resource id the drawable's shadow records it was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
