/*
 * Drives LiveMode through Flights, which starts it from MainActivity's drawer and plays the sample
 * frames on the main looper. The activity tests check what those frames reach: the tiles, the map,
 * the compass, the recording control, the saved Realm rows and export files, the commands sent
 * over the link, the sounds and the dialogs on leaving. The last tests feed frame lines straight
 * into a bare Sesion through record(), with no activity, to check the frame checks, the maxima and
 * the speed bands. Camera and marker state is read from the static LiveMode.mapa.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.Class.Compass;
import com.galsavel.myflight2.Class.Persona;
import com.galsavel.myflight2.Class.Sesion;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveModeTest {

    // Where the sample flight ends (frames 59 to 63).
    static final LatLng LANDED = new LatLng(40.417225, -3.6961684);

    /**
     * After all 64 frames, tv4 under "Height" shows 650, which is also the height after the first
     * frame. tv5 shows 951, the same value Sesion reports as the sample's maximum height. Polyline
     * 1 holds one point for each recorded frame.
     */
    @Test
    public void framesReachTilesMapAndCompass() throws Exception {
        LiveMode live = Flights.startLive();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // This click starts recording so the session keeps points. Tiles update without it, as
        // tileGestures shows.
        live.findViewById(R.id.imControl).performClick();
        Flights.fly(live, 64);
        assertEquals("Height", text(live, R.id.desc4));
        assertEquals("650", text(live, R.id.tv4));
        assertEquals("951", text(live, R.id.tv5));
        assertEquals("102", text(live, R.id.tv3));
        assertEquals("331", text(live, R.id.tv6));
        assertEquals("m", text(live, R.id.u6));
        assertEquals("Sg: -097", text(live, R.id.rdsi2));
        GoogleMap map = LiveMode.mapa;
        assertEquals(LANDED, map.getMarkers().get(0).getPosition());
        assertEquals(64, map.getPolylines().get(1).getPoints().size());
        // compass is private, so reflection reads it. Its angulo after the last frame must be
        // 81.8, within 0.1.
        Field compass = LiveMode.class.getDeclaredField("compass");
        compass.setAccessible(true);
        assertEquals(81.8, ((Compass) compass.get(live)).angulo, 0.1);
    }

    /**
     * Walks the control through its states. The first click records, giving 5 points after 5
     * frames. The second click pauses and shows the play icon, and frames add nothing. The third
     * click resumes and shows the pause icon. A long click discards every point and returns to the
     * rec icon, after which frames are not kept.
     */
    @Test
    public void recordPauseResumeDiscard() {
        LiveMode live = Flights.startLive();
        ImageView control = live.findViewById(R.id.imControl);
        control.performClick();
        Flights.fly(live, 5);
        assertEquals(5, live.sesion.getPuntos().size());
        control.performClick();
        assertEquals(R.drawable.ic_play, icon(control));
        Flights.fly(live, 5);
        assertEquals(5, live.sesion.getPuntos().size());
        control.performClick();
        assertEquals(R.drawable.ic_pause, icon(control));
        Flights.fly(live, 5);
        assertEquals(10, live.sesion.getPuntos().size());
        control.performLongClick();
        assertEquals(R.drawable.ic_rec, icon(control));
        assertTrue(live.sesion.getPuntos().isEmpty());
        Flights.fly(live, 5);
        assertTrue(live.sesion.getPuntos().isEmpty());
    }

    /**
     * The session id that saveFlight returns also names the Realm row and the .kml and .txt files
     * in the external files folder. A duration of 01:03 fits 64 frames one second apart: the first
     * at 0 s and the last at 63 s.
     */
    @Test
    public void savedFlightHoldsPointsFramesUserTrackAndFiles() throws Exception {
        long id = Flights.saveFlight("Morning");
        assertEquals("Session saved", ShadowToast.getTextOfLatestToast());
        assertEquals(150324101603L, id);
        bdSession saved = Realm.getInstance(RuntimeEnvironment.getApplication()).where(bdSession.class).equalTo("id", id).findAll().first();
        assertEquals("Morning", saved.getNombre());
        assertEquals("01:03", saved.getDuration());
        assertEquals(64, saved.getPuntos().size());
        assertEquals(64, saved.getTramasBL().size());
        // getUserGPS holds one phone position for each frame. Flights fixed the phone at
        // PHONE_LAT, so the first entry matches it.
        assertEquals(64, saved.getUserGPS().size());
        assertEquals(Flights.PHONE_LAT, saved.getUserGPS().get(0).getLat(), 1e-6);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        String kml = new String(Files.readAllBytes(new File(dir, id + ".kml").toPath()));
        assertTrue(kml.contains("<name>Vuelo 150324101603</name>"));
        // The first coordinates element holds space-separated lon,lat,height triples, one for each
        // recorded point, so splitting on spaces counts the points.
        assertEquals(64, kml.split("<coordinates>")[1].split("</coordinates>")[0].trim().split(" ").length);
        List<String> txt = Files.readAllLines(new File(dir, id + ".txt").toPath());
        // Only lines that start with "123 " are counted, so other lines in the file do not affect
        // the total.
        assertEquals(5 * 64, txt.stream().filter(l -> l.startsWith("123 ")).count());   // 5 lines a frame
    }

    /**
     * Records 30 frames and saves, then records 14 more and saves again, all in the same LiveMode.
     * The id ends up holding the second session's id. Counts of 14 in Realm, in the KML and in the
     * txt show that the second save carries nothing from the first, which answerName emptied.
     */
    @Test
    public void aSecondFlightSavedInTheSameScreenHoldsOnlyItsOwn() throws Exception {
        LiveMode live = Flights.startLive();
        long id = 0;
        for (int frames : new int[]{30, 14}) {
            live.findViewById(R.id.imControl).performClick();
            Flights.fly(live, frames);
            // Read while the session still holds the flight, before the save empties its points.
            id = live.sesion.getIdentificador();
            shadowOf(live).clickMenuItem(R.id.btSave);
            Flights.answerName(live, "Flight of " + frames);
        }
        bdSession second = Realm.getInstance(live).where(bdSession.class).equalTo("id", id).findAll().first();
        assertEquals(14, second.getPuntos().size());
        assertEquals(14, second.getTramasBL().size());
        assertEquals(14, second.getUserGPS().size());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        String[] track = new String(Files.readAllBytes(new File(dir, id + ".kml").toPath())).split("<coordinates>")[1].trim().split(" ");
        // The KML track must begin at the second session's own first point, not at a point left
        // over from the first flight.
        assertTrue(track[0].startsWith(second.getPuntos().get(0).getLon() + "," + second.getPuntos().get(0).getLat() + ","));
        assertEquals(5 * 14, Files.readAllLines(new File(dir, id + ".txt").toPath()).stream().filter(l -> l.startsWith("123 ")).count());
    }

    /**
     * Turns on check_box_autoinicio and sets rtsid and NumeroDeCanal. With these, LiveMode sends a
     * command by itself after connecting, and a click sends a channel command built from the two
     * values.
     */
    @Test
    public void channelAndDistanceCommandsGoOverTheLink() {
        // commit() writes the preferences synchronously, so LiveMode reads these values when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("check_box_autoinicio", true).putString("rtsid", "123").putString("NumeroDeCanal", "12").commit();
        LiveMode live = Flights.startLive();
        assertEquals("MicroTrainer", live.bt.getConnectedDeviceName());
        Flights.waitFor(() -> live.bt.getSentData() != null);   // auto-start, 2 s after connecting
        // getSentData holds the last command written to the link. This one ends in carriage return
        // and line feed, as the channel command below does.
        assertArrayEquals(new byte[]{'R', 'W', 0, 7, 0, 0, 'F', 's', 'Q', '@', '@', 0, 0, 0, 0, 0, 0, 0, 0, '\r', '\n'}, live.bt.getSentData());
        assertEquals("Distance mode", ShadowToast.getTextOfLatestToast());
        // A click on desc2 sends the channel command. rtsid 123 appears at offsets 6 and 7 as the
        // bytes 0 and 123, high byte first. theHighestIdsSendTheirHighByte checks the same place
        // with a larger id.
        live.findViewById(R.id.desc2).performClick();
        // channel word 12 * 204 + 4505 = 6953: (6953 & 0xff00) / 255 = 27 and 6953 & 0xff = 41
        assertArrayEquals(new byte[]{'F', 'W', 0, 12, (byte) 248, 20, 0, 123, (byte) 248, 8, 27, 41, (byte) 248, 4, 12, 0, 0, 0, 0, '\r', '\n'}, live.bt.getSentData());
        assertEquals("Channel 12 set", ShadowToast.getTextOfLatestToast());
        // Commands do not stop the frames: the next frame still reaches tv4.
        Flights.fly(live, 1);
        assertEquals("650", text(live, R.id.tv4));
    }

    /**
     * Java bytes are signed, so a high byte of 255 is compared as (byte) 255. Only offsets 6 and 7
     * of the channel command are checked.
     */
    @Test
    public void theHighestIdsSendTheirHighByte() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("rtsid", "65300").commit();
        LiveMode live = Flights.startLive();
        live.findViewById(R.id.desc2).performClick();
        assertArrayEquals(new byte[]{(byte) 255, 20}, Arrays.copyOfRange(live.bt.getSentData(), 6, 8));   // 65300 = 255 * 256 + 20
    }

    /**
     * No recording is started, so the gestures act on live values only. A click swaps what a tile
     * shows: tv1 goes from 102 to 151 labelled "Vertical speed", and tv6 shows "Max stoop". A long
     * click on tv6 resets the maxima. A long click on tv4 zeroes the height. A long click on tv3
     * switches its unit to º.
     */
    @Test
    public void tileGestures() {
        LiveMode live = Flights.startLive();
        Flights.fly(live, 45);   // frame 44: stooping at 151 km/h, 856 m, 55 knots
        assertEquals("102", text(live, R.id.tv1));
        live.findViewById(R.id.tv1).performClick();
        assertEquals("151", text(live, R.id.tv1));
        assertEquals("Vertical speed", text(live, R.id.desc1));
        live.findViewById(R.id.tv6).performClick();
        assertEquals("151", text(live, R.id.tv6));
        assertEquals("Max stoop", text(live, R.id.desc6));
        live.findViewById(R.id.tv6).performLongClick();
        assertEquals("Maxima reset", ShadowToast.getTextOfLatestToast());
        assertEquals(0, live.sesion.getMaxStoop());
        live.findViewById(R.id.tv4).performLongClick();
        assertEquals("0", text(live, R.id.tv4));
        Flights.fly(live, 1);   // frame 45: 801 m
        // After the long click, tv4 shows the height relative to frame 44: 801 - 856 = -55.
        assertEquals("-55", text(live, R.id.tv4));
        live.findViewById(R.id.tv3).performLongClick();
        assertEquals("º", text(live, R.id.u3));
        Flights.fly(live, 1);
        String angle = text(live, R.id.tv3);
        // The click turns tv3 red and holds its value, so the next frame leaves the same angle on
        // screen.
        live.findViewById(R.id.tv3).performClick();
        assertEquals(live.getResources().getColor(R.color.red), ((TextView) live.findViewById(R.id.tv3)).getCurrentTextColor());
        Flights.fly(live, 1);
        assertEquals(angle, text(live, R.id.tv3));
        live.findViewById(R.id.imBattery).performClick();
        assertEquals("Battery 71% - 4.06V", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beepAndSpokenHeight() {
        LiveMode live = Flights.startLive();
        // reset clears the tones played during start-up, so only the frames below are counted.
        // Each frame plays one tone while the speaker is on.
        ShadowToneGenerator.reset();
        Flights.fly(live, 2);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        ImageView speaker = live.findViewById(R.id.imgAltavoz);
        speaker.performClick();
        assertEquals(R.drawable.altavoz_0, icon(speaker));
        ShadowToneGenerator.reset();
        Flights.fly(live, 2);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // The long click selects altavoza2. In that mode nothing is spoken for five frames, then
        // the next frame says "710".
        speaker.performLongClick();
        assertEquals(R.drawable.altavoza2, icon(speaker));
        Flights.fly(live, 5);
        // getLastSpokenText stays null while nothing has been spoken.
        assertNull(shadowOf(live.parlante).getLastSpokenText());
        Flights.fly(live, 1);   // the sixth frame speaks the height
        assertEquals("710", shadowOf(live.parlante).getLastSpokenText());
    }

    /**
     * Each Camera click moves to the next mode. After 64 frames the starting mode centres on
     * LANDED, and the map starts as satellite. MapType switches it to normal.
     */
    @Test
    public void cameraModesAndMapType() {
        LiveMode live = Flights.startLive();
        Flights.fly(live, 64);
        GoogleMap map = LiveMode.mapa;
        assertEquals(LANDED, map.getCamera().target);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(live).clickMenuItem(R.id.MapType);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        shadowOf(live).clickMenuItem(R.id.Camera);
        shadowOf(live).clickMenuItem(R.id.Camera);
        // Two clicks give the bird-and-phone box. The bird at 40.417225, -3.6961684 is both north
        // and east of the phone at 40.41667, -3.70000, so it is the box's north-east corner.
        assertEquals(LANDED, map.getCamera().bounds.northeast);
        shadowOf(live).clickMenuItem(R.id.Camera);
        // The next mode centres on the phone's position.
        assertEquals(new LatLng(Flights.PHONE_LAT, Flights.PHONE_LON), map.getCamera().target);
    }

    /**
     * With the phone at (0,0), mode 3 must leave the camera alone. The target read in mode 1 is
     * compared again after two more frames.
     */
    @Test
    public void theBirdAndPhoneCameraWaitsForThePhonesFix() {
        LiveMode live = Flights.startLive();
        live.persona = new Persona();   // the phone's GPS has no fix yet: (0,0)
        Flights.fly(live, 2);
        LatLng bird = LiveMode.mapa.getCamera().target;   // mode 1 follows the bird
        shadowOf(live).clickMenuItem(R.id.Camera);
        shadowOf(live).clickMenuItem(R.id.Camera);   // mode 3: bird and phone
        Flights.fly(live, 2);
        assertEquals(bird, LiveMode.mapa.getCamera().target);   // no box reaching out to (0,0)
    }

    /**
     * With 60 frames played and nothing recorded, btGoto starts navigation to the bird's last
     * position at once. Once frames are recorded, it asks first. The positive button leads to the
     * name dialog, and the navigation intent starts only after the save. Frames 59 to 63 all sit
     * at LANDED, so the destination is unchanged after two more frames.
     */
    @Test
    public void gotoBirdAsksToSaveWhenRecorded() {
        LiveMode live = Flights.startLive();
        Flights.fly(live, 60);
        shadowOf(live).clickMenuItem(R.id.btGoto);
        Intent maps = shadowOf(live).getNextStartedActivity();
        assertEquals("google.navigation:q=40.417225,-3.6961684", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        live.findViewById(R.id.imControl).performClick();
        Flights.fly(live, 2);
        shadowOf(live).clickMenuItem(R.id.btGoto);
        // Null because the ask-to-save dialog opened instead of the navigation intent.
        assertNull(shadowOf(live).getNextStartedActivity());
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        Flights.answerName(live, "Before going");
        assertEquals("google.navigation:q=40.417225,-3.6961684", shadowOf(live).getNextStartedActivity().getDataString());
        assertEquals("Before going", Realm.getInstance(live).allObjects(bdSession.class).first().getNombre());
    }

    /**
     * drawer_recorded starts TrainingMode from LiveMode but leaves LiveMode running. On back with
     * a recording, the dialog's three buttons are checked in turn. Neutral stays on the screen.
     * Positive saves through the name dialog. Negative, pressed after one more recorded frame,
     * starts MainActivity with OpenDrawer and finishes LiveMode.
     */
    @Test
    public void backDialogAndDrawer() {
        LiveMode live = Flights.startLive();
        live.findViewById(R.id.imControl).performClick();
        Flights.fly(live, 2);
        ((DrawerLayout) live.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) live.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        assertEquals(TrainingMode.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertFalse(live.isFinishing());   // the unsaved recording stays behind
        live.onBackPressed();
        Flights.press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(live).getNextStartedActivity());
        live.onBackPressed();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        Flights.answerName(live, "Back");
        // Exactly one row, from the single positive choice.
        assertEquals(1, Realm.getInstance(live).allObjects(bdSession.class).size());
        live.findViewById(R.id.imControl).performClick();
        Flights.fly(live, 1);
        live.onBackPressed();
        Flights.press(DialogInterface.BUTTON_NEGATIVE);
        Intent home = shadowOf(live).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OpenDrawer", false));
        assertTrue(live.isFinishing());
    }

    /**
     * setTrama returns whether it accepted a frame. The sample line lacks the clock field, so
     * ",00:00" is appended. A frame fails if the field after ID123 is changed from 4 to 0.
     */
    @Test
    public void framesFailingTheChecksAreRefused() throws Exception {
        String frame = sample().get(0);
        Sesion sesion = new Sesion();
        assertFalse(sesion.setTrama(frame, 0, 1));   // no clock field: 38 fields
        assertFalse(sesion.setTrama(frame.replace("ID123,4,", "ID123,0,") + ",00:00", 0, 1));
        // An id argument of 124 against the frame's ID123 is refused. 123 is accepted below, and
        // record() passes 0, which is accepted too.
        assertFalse(sesion.setTrama(frame + ",00:00", 124, 1));
        assertTrue(sesion.setTrama(frame + ",00:00", 123, 1));
    }

    /**
     * record() replays the whole sample into a bare Sesion. Grafica's headline shows the same
     * maxima for the saved flight: 951, 102, 223 and 16.
     */
    @Test
    public void sampleFlightMaximaAndSpeedBands() throws Exception {
        Sesion sesion = record(sample());
        assertEquals(64, sesion.getPuntosSize());
        assertEquals(951, sesion.getMaxAltura());
        assertEquals(16, sesion.getMaxClimb());
        assertEquals(223, sesion.getMaxStoop());
        assertEquals(102, sesion.getMaxGPS());
        // The band list must match exactly, in order.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 5, 4), sesion.getTiposLineas());
    }

    /**
     * getmAlturas joins a point's four altimeter readings with underscores. At frame 44 they fall
     * from 888 to 856, which is the 856 m that tileGestures reads on that frame.
     */
    @Test
    public void aSavedPointHoldsItsFourAltimeterReadings() throws Exception {
        Sesion sesion = record(sample().subList(0, 45));
        assertEquals("888_877_866_856", sesion.getBdSession().getPuntos().get(44).getmAlturas());   // frame 44
    }

    /**
     * Builds consecutive frames from frame 40 by rewriting only its pointer and height. The
     * pointer goes 164, 168, 172, growing by 4 a frame as the sequence needs.
     */
    @Test
    public void aStoopSpikeOf160OrMoreIsDropped() throws Exception {
        String first = sample().get(40);   // 951 m, pointer 164
        // 951 - 901 = 50 m in one second, and 50 × 3.6 = 180 km/h. That is kept as the maximum
        // stoop.
        Sesion sesion = record(Arrays.asList(first, first.replace(",164,", ",168,").replace(",951,", ",901,")));
        assertEquals(180, sesion.getMaxStoop());   // 50 m in a second: the first fast stoop, no rise in the 2 s before
        // Fed directly with clock 00:02, so the session keeps its state from the two frames above.
        sesion.setTrama(first.replace(",164,", ",172,").replace(",951,", ",806,") + ",00:02", 0, 1);
        assertEquals(180, sesion.getMaxStoop());   // 95 m in the next second: 342 km/h, 162 above 180
    }

    /**
     * setInit(true) and setPause(false) come before any frame so the session keeps points. Each
     * line gets the ",00:00" clock field the sample lacks, id 0 and 1 as the third argument.
     */
    private static Sesion record(List<String> frames) {
        Sesion sesion = new Sesion();
        sesion.setInit(true);
        sesion.setPause(false);
        for (String frame : frames) sesion.setTrama(frame + ",00:00", 0, 1);
        return sesion;
    }

    /**
     * The path is relative to the test's working directory. Each line is one frame.
     */
    private static List<String> sample() throws Exception {
        return Files.readAllLines(Paths.get("stubs/frames.txt"));
    }

    private static String text(LiveMode live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id the drawable was created from, so icons match by resource rather
     * than by Drawable instance.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
