/*
 * Saves the sample flight through LiveMode, then opens it as the app does: from the drawer into
 * TrainingMode's list, then a row tap into Grafica. Each of Grafica's jobs is checked there: the
 * list rows, deleting, the maxima and charts in metric and imperial units, and KML building with
 * the ground height lookup and the pitch offset. It also checks the Earth and share intents
 * through the FileProvider, and the replay handoff to SimulationMode. Grafica does its KML work in
 * the AsyncTask held by asincrono, so tests wait on that task's status, or on the file, with
 * Flights.waitFor.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** TrainingMode's list and Grafica's jobs, on the sample flight saved as LiveMode saves it. */
@RunWith(RobolectricTestRunner.class)
public class RecordedFlightsTest {

    /**
     * The id that saveFlight returns for the sample. It also names the .kml, .txt and .zip files.
     */
    static final long ID = 150324101603L;

    /**
     * Runs before each test, so every test gets the same ground height answer.
     */
    @Before
    public void standIn() throws Exception {
        ServiceStandIn.start();   // ground height 655 at 40.45,-3.75, the nearest to the first point
    }

    @Test
    public void listOpensTheFlightAndLeads() {
        Flights.saveFlight("Morning");
        TrainingMode list = training();
        ListView rows = list.findViewById(R.id.lista);
        assertEquals("Morning", text(rows.getChildAt(0), R.id.nombre));
        assertEquals("01:03", text(rows.getChildAt(0), R.id.duration));
        // The date is checked only by its pattern, ending in a year, not by its value.
        assertTrue(text(rows.getChildAt(0), R.id.fecha).matches(".+ 20\\d\\d"));   // Date.toString
        // A row tap starts Grafica with the row's session id in the "id" extra and finishes the
        // list.
        shadowOf(rows).performItemClick(0);
        Intent grafica = shadowOf(list).getNextStartedActivity();
        assertEquals(Grafica.class.getName(), grafica.getComponent().getClassName());
        assertEquals(ID, grafica.getLongExtra("id", 0));
        assertTrue(list.isFinishing());

        // A fresh TrainingMode for each check, since the one above is finishing.
        list = training();
        list.onBackPressed();
        assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("OpenDrawer", false));
        list = training();
        ((NavigationView) list.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_diary, 0);
        assertEquals(DiarioPajaroActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The negative button keeps the row. The positive button removes it from the adapter and
     * deletes both export files. The toast text has two spaces after "Session".
     */
    @Test
    public void deleteAsksThenRemovesTheRowAndItsFiles() {
        Flights.saveFlight("Morning");
        TrainingMode list = training();
        ListView rows = list.findViewById(R.id.lista);
        // Read before deleting; these are the files the deletion must remove.
        File dir = list.getExternalFilesDir(null);
        rows.getChildAt(0).findViewById(R.id.imDelete).performClick();
        Flights.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows.getAdapter().getCount());
        rows.getChildAt(0).findViewById(R.id.imDelete).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(new File(dir, ID + ".kml").exists());
        assertFalse(new File(dir, ID + ".txt").exists());
        assertEquals("Session  " + ID + " has been deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two dialogs are opened for one row before either is answered. Confirming the older one and
     * then the newer one must leave the list empty without failing.
     */
    @Test
    public void deleteConfirmedTwiceForOneRow() {
        Flights.saveFlight("Morning");
        ListView rows = training().findViewById(R.id.lista);
        rows.getChildAt(0).findViewById(R.id.imDelete).performClick();
        // Kept because getLatestAlertDialog will return the second dialog once it opens.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        rows.getChildAt(0).findViewById(R.id.imDelete).performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);   // the second finds the session gone
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void maximaWithUnitsHeightChartWithOffsetToggleAndAccelerometer() {
        Grafica grafica = open();
        // The headline shows the Sesion maxima of the sample with metric units attached.
        assertEquals("951m", text(grafica, R.id.tvMaxPitch));
        assertEquals("102Km/h", text(grafica, R.id.tvMaxSpeed));
        assertEquals("223Km/h", text(grafica, R.id.tvMaxStoop));
        assertEquals("16m/s", text(grafica, R.id.tvMaxClimbing));
        List<Entry> heights = series(grafica, R.id.chartPitch, 0);
        assertEquals(1 + 63 * 4, heights.size());   // the first frame's last reading, then 4 a frame
        // 650 is frame 0's last altimeter reading, the same height tv4 shows after the first
        // frame.
        assertEquals(650, heights.get(0).getVal(), 0);
        assertEquals(951, max(heights), 0);
        assertEquals("Height(m)", ((LineChart) grafica.findViewById(R.id.chartPitch)).getData().getDataSets().get(0).getLabel());
        // The first click labels the value "Max height" and the second "Max height (with offset)".
        // The series keeps its 1 + 63 × 4 = 253 entries either way.
        grafica.findViewById(R.id.tvMaxPitch).performClick();
        assertEquals("Max height", text(grafica, R.id.tvDescMaxPitch));
        grafica.findViewById(R.id.tvMaxPitch).performClick();
        assertEquals("Max height (with offset)", text(grafica, R.id.tvDescMaxPitch));
        assertEquals(1 + 63 * 4, series(grafica, R.id.chartPitch, 0).size());
        for (int axis = 0; axis < 3; axis++) {
            assertEquals(1 + 63 * 4, series(grafica, R.id.chartAcelerometro, axis).size());
        }
        assertEquals(2, series(grafica, R.id.chartAcelerometro, 0).get(0).getVal(), 0);   // x of the last triple
        assertEquals(-6, series(grafica, R.id.chartAcelerometro, 1).get(0).getVal(), 0);  // y: byte 250, "2--6-64"
        for (int sample = 0; sample <= 63 * 4; sample++) {   // x, y and z of a sample share its index and label
            for (int axis = 0; axis < 3; axis++) assertEquals(sample, series(grafica, R.id.chartAcelerometro, axis).get(sample).getXIndex());
        }
        // The chart has one x label for each of the 253 samples.
        assertEquals(1 + 63 * 4, ((LineChart) grafica.findViewById(R.id.chartAcelerometro)).getData().getXVals().size());
    }

    @Test
    public void imperialSessionShowsFeetAndTheToggleKeepsThem() {
        // metricSwitch set to true gives imperial units: ft, Mi/h and ft/s.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("metricSwitch", true).commit();
        Grafica grafica = open();
        // 951 m × 3.28084 = 3120.08, shown as 3120ft. The chart's peak matches.
        assertEquals("3120ft", text(grafica, R.id.tvMaxPitch));
        // Digits are stripped, so only the speed unit is checked.
        assertEquals("Mi/h", text(grafica, R.id.tvMaxSpeed).replaceAll("\\d", ""));
        assertEquals("53ft/s", text(grafica, R.id.tvMaxClimbing));   // 16 m/s
        assertEquals(3120, max(series(grafica, R.id.chartPitch, 0)), 0);
        // In imperial units, the click on tvMaxPitch leaves both the value and the chart in feet.
        grafica.findViewById(R.id.tvMaxPitch).performClick();
        assertEquals("3120ft", text(grafica, R.id.tvMaxPitch));
        assertEquals(3120, max(series(grafica, R.id.chartPitch, 0)), 0);
    }

    @Test
    public void imperialSessionKmlsAreInMetresLikeAMetricOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("metricSwitch", true).commit();
        Grafica grafica = open();
        File kml = new File(grafica.getExternalFilesDir(null), ID + ".kml");
        assertTrue(firstCoordinate(kml).endsWith(",657"));   // LiveMode's, as a metric session's: 650 - (650 - 657)
        String live = new String(Files.readAllBytes(kml.toPath()));   // its marks at 951 and 739 m
        assertTrue(live.contains(",951</coordinates>") && live.contains(",739</coordinates>"));
        // The dialog's 7 is the gap between the ground height 657 and the first point's 650.
        assertEquals("La altura de la primera posiciones es 7", shadowOf(offsetDialog(grafica)).getMessage().toString());
        assertTrue(kml.delete());
        grafica.findViewById(R.id.imEarth).performClick();   // abrirMapa, regenKml
        // asincrono is null until Grafica starts its task, so the wait checks both that it exists
        // and that it finished.
        Flights.waitFor(() -> grafica.asincrono != null && grafica.asincrono.getStatus() == AsyncTask.Status.FINISHED);
        // The abrirMapa path must write the same metre values as LiveMode's file, even in an
        // imperial session.
        assertInMetres(kml);
        assertTrue(kml.delete());
        // Deleted again so the share path must build the file itself.
        share(grafica, 0);   // generarFicheroKML
        Flights.waitFor(kml::exists);
        assertInMetres(kml);
    }

    @Test
    public void earthMakesTheMissingKmlWithTheGroundHeightThenOpensIt() throws Exception {
        Grafica grafica = open();
        File kml = new File(grafica.getExternalFilesDir(null), ID + ".kml");
        // Without the KML, the first imEarth tap builds it instead of opening it.
        assertTrue(kml.delete());
        grafica.findViewById(R.id.imEarth).performClick();
        Flights.waitFor(() -> grafica.asincrono != null && grafica.asincrono.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(657, grafica.alturaGoogle);      // 655 from the service, plus 2
        assertTrue(firstCoordinate(kml).endsWith(",657"));   // 650 + |650 - 657|
        // The building tap starts nothing. Only the second tap, with the file present, sends the
        // view intent.
        assertNull(shadowOf(grafica).getNextStartedActivity());
        grafica.findViewById(R.id.imEarth).performClick();
        Intent earth = shadowOf(grafica).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, earth.getAction());
        assertEquals(Uri.fromFile(kml), earth.getData());
        assertEquals("application/vnd.google-earth.kml+xml", earth.getType());
        // The extra carries the session id as text.
        assertEquals(String.valueOf(ID), earth.getStringExtra("com.google.earth.EXTRA.tour_feature_id"));
    }

    @Test
    public void offsetDialogShowsTheGroundHeightAndRegeneratesTheKml() throws Exception {
        Grafica grafica = open();
        AlertDialog dialog = offsetDialog(grafica);
        assertEquals(657, grafica.alturaGoogle);      // 655 from the service, plus 2
        assertEquals("La altura de la primera posiciones es 7", shadowOf(dialog).getMessage().toString());
        // The 10 adds to the 7 already applied, so the first point becomes 650 + 7 + 10 = 667.
        typeOffset(grafica, dialog, "10");
        assertEquals("Kml Pitch Changed!", ShadowToast.getTextOfLatestToast());
        assertTrue(firstCoordinate(new File(grafica.getExternalFilesDir(null), ID + ".kml")).endsWith(",667"));
    }

    @Test
    public void offsetMustBeANumberAndItsSignTurnsTheWholeOffset() throws Exception {
        Grafica grafica = open();
        File kml = new File(grafica.getExternalFilesDir(null), ID + ".kml");
        String saved = new String(Files.readAllBytes(kml.toPath()));
        // "1O" ends in the letter O, so it does not parse. The result is a toast, no task, and a
        // KML identical to the saved one.
        typeOffset(grafica, offsetDialog(grafica), "1O");
        assertEquals("That was not a number", ShadowToast.getTextOfLatestToast());
        assertNull(grafica.asincrono);
        assertEquals(saved, new String(Files.readAllBytes(kml.toPath())));
        typeOffset(grafica, offsetDialog(grafica), "-10");
        assertTrue(firstCoordinate(kml).endsWith(",633"));   // 650 - (7 + 10)
        // An empty offset counts as none: back to 650 + 7 = 657.
        typeOffset(grafica, offsetDialog(grafica), "");
        assertTrue(firstCoordinate(kml).endsWith(",657"));
    }

    @Test
    public void shareKmlTxtOrBothThroughTheFileProvider() throws Exception {
        // Called before open() so the URIs below resolve against this test's files folders.
        Flights.newFileProviderFolders();
        Grafica grafica = open();
        File dir = grafica.getExternalFilesDir(null);
        assertTrue(new File(dir, ID + ".kml").delete());
        assertTrue(new File(dir, ID + ".txt").delete());

        share(grafica, 1);   // TXT: made again at once
        assertEquals("content://com.galsavel.myflight2.fileprovider/external_files/" + ID + ".txt", uri(sent(grafica)));

        share(grafica, 0);   // KML: made after the ground height lookup
        // The KML share starts only after the lookup task finishes. peek waits for it without
        // taking it, so sent() can still read it.
        Flights.waitFor(() -> shadowOf(grafica).peekNextStartedActivity() != null);
        assertEquals("content://com.galsavel.myflight2.fileprovider/external_files/" + ID + ".kml", uri(sent(grafica)));
        assertTrue(firstCoordinate(new File(dir, ID + ".kml")).endsWith(",657"));

        share(grafica, 2);   // both, zipped
        Intent send = sent(grafica);
        // The zip is placed in the internal files folder, unlike the two external exports.
        assertEquals("content://com.galsavel.myflight2.fileprovider/files/" + ID + ".zip", uri(send));
        assertEquals(List.of(ID + ".kml", ID + ".txt"), zipped(grafica, send));
        // A RESULT_OK answer to the share removes the zip from internal storage.
        shadowOf(grafica).receiveResult(send, Activity.RESULT_OK, null);
        assertFalse(new File(grafica.getFilesDir(), ID + ".zip").exists());
    }

    @Test
    public void bothWithNoKmlSharesOneZipOnceTheKmlIsMade() throws Exception {
        Flights.newFileProviderFolders();
        Grafica grafica = open();
        assertTrue(new File(grafica.getExternalFilesDir(null), ID + ".kml").delete());
        share(grafica, 2);
        assertNull(shadowOf(grafica).peekNextStartedActivity());   // not before the KML
        Flights.waitFor(() -> shadowOf(grafica).peekNextStartedActivity() != null);
        assertEquals(List.of(ID + ".kml", ID + ".txt"), zipped(grafica, sent(grafica)));
    }

    @Test
    public void replayHandsTheSessionsFramesToSimulationMode() throws Exception {
        Grafica grafica = open();
        grafica.findViewById(R.id.imSimulation).performClick();
        Intent replay = shadowOf(grafica).getNextStartedActivity();
        assertEquals(SimulationMode.class.getName(), replay.getComponent().getClassName());
        List<String> frames = Files.readAllLines(Paths.get("stubs/frames.txt"));
        String[] tramas = replay.getStringArrayExtra("tramas");
        assertEquals(64, tramas.length);
        // Frames travel as the sample's own lines; the last equals the 64th line.
        assertEquals(frames.get(63), tramas[63]);
        assertEquals(ID, replay.getLongExtra("id", 0));
        assertEquals(1, replay.getIntExtra("formato", 0));
        assertEquals(new File(grafica.getExternalFilesDir(null), ID + ".txt").toString(), replay.getStringExtra("file"));
        assertEquals(Flights.PHONE_LAT, replay.getDoubleArrayExtra("posicionesLat")[0], 1e-6);
        assertEquals(40.416832, replay.getDoubleArrayExtra("inicioLat")[0], 1e-6);      // 4025.0100 N
        assertEquals(-3.700167, replay.getDoubleArrayExtra("inicioLon")[0], 1e-6);      // 00342.0100 W
        // direccion is field 10 of the last frame, parsed as a float.
        assertEquals(Float.parseFloat(frames.get(63).split(",")[10]), replay.getFloatExtra("direccion", -1), 0);
        // Grafica finishes once it has handed the session off.
        assertTrue(grafica.isFinishing());
    }

    /** TrainingMode as MainActivity's drawer item drawer_recorded starts it. */
    private static TrainingMode training() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        // Building TrainingMode from the intent the drawer started gives it the same extras.
        return Robolectric.buildActivity(TrainingMode.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The sample flight, saved, then opened as the app does: drawer, TrainingMode, row tap. */
    private static Grafica open() {
        Flights.saveFlight("Morning");
        TrainingMode list = training();
        // Item 0 is the only flight saved in a fresh test.
        shadowOf((ListView) list.findViewById(R.id.lista)).performItemClick(0);
        return Robolectric.buildActivity(Grafica.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Taps imEdit and waits for the dialog the ground height lookup opens. */
    private static AlertDialog offsetDialog(Grafica grafica) {
        // Kept to tell the new dialog apart, since the dialog opens only after the lookup posts
        // back to the main looper.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        grafica.findViewById(R.id.imEdit).performClick();
        Flights.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the offset, presses Ok and waits for the KML, if it is rewritten. */
    private static void typeOffset(Grafica grafica, AlertDialog dialog, String offset) {
        ((EditText) dialog.findViewById(R.id.etPitchOffset)).setText(offset);
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        // asincrono stays null when the offset is rejected, so the wait ends at once in that case.
        Flights.waitFor(() -> grafica.asincrono == null || grafica.asincrono.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Taps imShare and picks that item of the popup (0 KML, 1 TXT, 2 both). */
    private static void share(Grafica grafica, int item) {
        grafica.findViewById(R.id.imShare).performClick();
        // The share choices appear in a popup window whose content is a ListView. The item is
        // clicked with its own index as position and id.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(item), item, item);
    }

    /** The one activity a share starts: the share with the FileProvider's URI and read grant. */
    private static Intent sent(Grafica grafica) {
        Intent send = shadowOf(grafica).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Any second started activity fails here, so each share must start exactly one.
        assertNull(shadowOf(grafica).getNextStartedActivity());
        return send;
    }

    private static String uri(Intent send) {
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    private static List<String> zipped(Grafica grafica, Intent send) throws Exception {
        List<String> names = new ArrayList<>();
        // The zip is read back through the content resolver with the URI from EXTRA_STREAM, as a
        // receiving app would read it.
        try (InputStream in = grafica.getContentResolver().openInputStream(Uri.parse(uri(send))); ZipInputStream entries = new ZipInputStream(in)) {
            // Only entry names are collected, in the order they are stored.
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }

    /** Grafica's KML of the sample flight, in metres: from the ground (657), marks at 951 and 739 m, each plus 7. */
    private static void assertInMetres(File kml) throws Exception {
        String text = new String(Files.readAllBytes(kml.toPath()));
        assertTrue(firstCoordinate(kml).endsWith(",657"));
        assertTrue(text.contains(",958</coordinates>") && text.contains(",746</coordinates>"));
    }

    private static String firstCoordinate(File kml) throws Exception {
        String text = new String(Files.readAllBytes(kml.toPath()));
        // Takes the text after the first coordinates tag and its first space-separated token, the
        // first point's lon,lat,height. Callers check its ending height.
        return text.split("<coordinates>")[1].trim().split(" ")[0];
    }

    private static List<Entry> series(Grafica grafica, int chart, int index) {
        LineDataSet set = ((LineChart) grafica.findViewById(chart)).getData().getDataSets().get(index);
        // Index 0 of chartPitch is the height series. Indexes 0 to 2 of chartAcelerometro are the
        // three axes.
        return set.getYVals();
    }

    private static float max(List<Entry> entries) {
        float max = Float.NEGATIVE_INFINITY;
        // Starts at negative infinity so a series of only negative values still returns its
        // largest.
        for (Entry entry : entries) max = Math.max(max, entry.getVal());
        return max;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overload for list rows, whose TextViews are looked up inside the row view.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
