/*
 * Robolectric tests drive BackupActivity as MainActivity's drawer opens it. They cover saving the
 * Realm database to a document chosen in the system picker, restoring from one and restarting,
 * regenerating each session's .txt file, sharing through the FileProvider, and refusing a second
 * operation while one runs. Screens are built from the Intents that the previous screen starts
 * (open, drawer, sessions), so extras arrive as they would in the app. Confirmation dialogs are
 * answered with Flights.press, and picker results are fed back with receiveResult. The
 * asynchronous tasks are awaited through their toasts or the progress bar. The @Before storage
 * method must run first so permissions are granted and the folders sit under the moved external
 * root.
 */
package com.galsavel.myflight2;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galsavel.myflight2.Backup.CopiaSeguridad;
import com.galsavel.myflight2.Backup.bdSession;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    // The document the system's picker hands back (where to save, or what to load).
    static final Uri DOCUMENT = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fflights.realm");
    /**
     * The toast that each button and drawer item must show while another backup operation is still
     * running; whileAnOperationRunsTheOthersAndTheDrawerWait compares against it.
     */
    static final String BUSY = "Actualmente se esta realizando una operación, por favor, espere.";

    @Before
    public void storage() throws Exception {
        // Granted for every test; withoutStoragePermissionOkStartsNoPicker denies them again to
        // check that no picker starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // As on a device, the public folders (Documents) lie under the external storage root that
        // the FileProvider's external-path names; Robolectric keeps the two apart.
        ShadowEnvironment.setExternalStorageDirectory(documents().getParentFile().toPath());
        // Called after setExternalStorageDirectory, so any folder it prepares lies under the moved
        // root rather than the default one.
        Flights.newFileProviderFolders();
    }

    // A saved flight, backed up from the Backup screen into that document.
    private BackupActivity backUp(OutputStream document) {
        Flights.saveFlight("Morning");
        BackupActivity backup = open();
        // The stream has to be registered before choose() delivers the picker result naming
        // DOCUMENT, because the save task writes to whatever the resolver returns for that Uri.
        shadowOf(backup.getContentResolver()).registerOutputStream(DOCUMENT, document);
        choose(backup, R.id.saveBackupButton, Intent.ACTION_CREATE_DOCUMENT);
        return backup;
    }

    @Test
    public void j30_saveBackupToChosenDocument() throws Exception {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        BackupActivity backup = backUp(document);
        // The expected toast path is built from documents() plus a fixed file name, not from
        // DOCUMENT. The byte comparison then checks that the whole Realm file reached the stream.
        assertEquals("Backup saved in: " + documents() + "/myFlightV2Backup.realm", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(database(), document.toByteArray());
        assertEquals("Restart the app now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theChosenDocumentIsClosedSoItHoldsTheWholeBackup() throws Exception {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // A 1 << 20 = 1048576 byte buffer passes nothing on until flushed or closed, so the
        // assertion only holds if the backup closes the stream, given a database smaller than that
        // buffer.
        backUp(new BufferedOutputStream(document, 1 << 20));   // keeps the bytes until closed
        assertArrayEquals(database(), document.toByteArray());
    }

    @Test
    public void aDocumentThatCannotBeWrittenIsReportedNotSaved() {
        // OutputStream's bulk write methods fall back to write(int), so every write path the
        // backup might use hits this exception.
        backUp(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        // The toast carries the exception's toString(): its class name, then its message.
        assertEquals("java.io.IOException: No space left on device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestoreWithNoBackupInDocumentsSaysSoAndKeepsTheSessions() {
        Flights.saveFlight("Morning");
        BackupActivity backup = open();
        ShadowToast.reset();
        new CopiaSeguridad(backup, 0).execute();   // the public backup, never saved
        // The task reports its failure asynchronously, so the test waits until any toast has
        // appeared.
        Flights.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        // One row still listed shows that a failed restore leaves the saved session in place.
        assertEquals(1, sessions(backup).getAdapter().getCount());
    }

    @Test
    public void j31_restoreBringsBackTheSessionsOfTheBackupAndRestarts() throws Exception {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        BackupActivity backup = backUp(document);
        ListView sessions = sessions(backup);
        // Deleting the only session through its row's imDelete icon empties the database, so a
        // session seen after the restore can only come from the backup bytes.
        sessions.getAdapter().getView(0, null, sessions).findViewById(R.id.imDelete).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, sessions.getAdapter().getCount());

        backup = open();
        // A supplier hands out a fresh stream of the saved bytes each time the document is opened.
        shadowOf(backup.getContentResolver()).registerInputStreamSupplier(DOCUMENT, () -> new ByteArrayInputStream(document.toByteArray()));
        choose(backup, R.id.loadBackupButton, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        AlarmManager alarms = (AlarmManager) backup.getSystemService(Context.ALARM_SERVICE);
        // The restart is checked through Robolectric's shadows: an alarm whose PendingIntent
        // targets MainActivity, and a recorded kill of this process.
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A new MainActivity reopens the database, then its drawer opens TrainingMode to list what
        // the restore brought back.
        sessions = sessions(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(1, sessions.getAdapter().getCount());
        assertEquals("Morning", ((bdSession) sessions.getAdapter().getItem(0)).getNombre());
    }

    @Test
    public void j32_regenerateTheTxtFileOfEverySession() throws Exception {
        long id = Flights.saveFlight("Morning");
        File txt = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), id + ".txt");
        // The txt file lies in the app's external files directory under the session id; deleting
        // it first proves the regeneration recreates it.
        assertTrue(txt.delete());
        BackupActivity backup = open();
        ProgressBar progress = regenerate(backup);
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
        // A progress of 100 shows the bar was driven to its end, not merely shown.
        assertEquals(100, progress.getProgress());
        List<String> lines = Files.readAllLines(txt.toPath());
        assertEquals("150324,101500,", lines.get(3));
        assertEquals("ID123 5 150324,101500,4025.0100,N,00342.0100,W,0,30,0,18,x", lines.get(8).trim());
        // 5 * 64 = 320 lines starting with ID123, so the saved session must come out as 64 frames.
        assertEquals(5 * 64, lines.stream().filter(l -> l.startsWith("ID123 ")).count());   // 5 lines a frame
    }

    @Test
    public void j33_shareTheDatabaseThroughTheFileProvider() throws Exception {
        Flights.saveFlight("Morning");
        BackupActivity backup = open();
        backup.findViewById(R.id.shareFlight).performClick();
        // The progress bar going back to GONE marks the preparation as done, so the confirmation
        // dialog can be read.
        Flights.waitFor(() -> backup.getProgressBarBackup().getVisibility() == View.GONE);
        assertEquals("Share the backup?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Backup ready to share", ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(shadowOf(backup).getNextStartedActivity());   // one share UI
        // The read grant lets the receiving app open the FileProvider Uri. The test then reads
        // that Uri through the same resolver and compares the bytes with the live database.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galsavel.myflight2.fileprovider", shared.getAuthority());
        try (InputStream in = backup.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(database(), in.readAllBytes());
        }
        // A share ends with the same restart question as a save.
        assertEquals("Restart the app now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aShareEndedWithNoResultFreesTheScreen() {
        BackupActivity backup = open();
        backup.findViewById(R.id.shareFlight).performClick();
        Flights.waitFor(() -> backup.getProgressBarBackup().getVisibility() == View.GONE);
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        // A share target may answer with null data; the screen must still hide the bar and free
        // the buttons. The save click then reaching its explanation dialog, instead of BUSY,
        // confirms this.
        shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(View.GONE, backup.getProgressBarBackup().getVisibility());
        backup.findViewById(R.id.saveBackupButton).performClick();
        assertEquals("Choose where to save the backup.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void whileAnOperationRunsTheOthersAndTheDrawerWait() {
        BackupActivity backup = open();
        backup.findViewById(R.id.shareFlight).performClick();
        // The share started just above is still running, so the save is refused.
        backup.findViewById(R.id.saveBackupButton).performClick();
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        backup.findViewById(R.id.loadBackupButton).performClick();
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The drawer item is refused too, and the final assertion shows it started no
        // TrainingMode, even after the operation ended.
        drawer(backup, R.id.drawer_recorded);
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        Flights.waitFor(() -> backup.getProgressBarBackup().getVisibility() == View.GONE);
        assertNull(shadowOf(backup).getNextStartedActivity());
    }

    @Test
    public void regeneratingWithNoSessionsFinishes() {
        // With an empty database the regeneration still shows its progress bar (checked inside
        // regenerate) and ends with the Finished toast.
        regenerate(open());
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionOkStartsNoPicker() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        BackupActivity backup = open();
        // The permission request made at start counts as a started activity, so it is cleared
        // before checking that OK on each dialog starts nothing.
        shadowOf(backup).clearNextStartedActivities();   // the start's storage request, refused
        backup.findViewById(R.id.saveBackupButton).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        backup.findViewById(R.id.loadBackupButton).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(backup).getNextStartedActivity());
    }

    /** BackupActivity as MainActivity's drawer item drawer_backup opens it. */
    static BackupActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Intent started by MainActivity's drawer item becomes BackupActivity's launch Intent,
        // so its extras are the real ones.
        return Robolectric.buildActivity(BackupActivity.class, drawer(main, R.id.drawer_backup)).setup().get();
    }

    /** Picks that drawer item; returns the activity it starts, if any. */
    static Intent drawer(Activity activity, int item) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Null when the item started nothing, as while an operation is BUSY.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The list of TrainingMode, opened from that screen's drawer. */
    static ListView sessions(Activity from) {
        // TrainingMode is built from the Intent that the drawer_recorded item starts, and its
        // lista view is returned.
        return Robolectric.buildActivity(TrainingMode.class, drawer(from, R.id.drawer_recorded)).setup().get().findViewById(R.id.lista);
    }

    /** Presses the button, answers OK, hands DOCUMENT to the picker it opens and waits for the task. */
    static void choose(BackupActivity backup, int button, String picker) {
        backup.findViewById(button).performClick();
        Flights.press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(backup).getNextStartedActivity();
        // Checks that pressing OK started the expected picker action before answering it.
        assertEquals(picker, request.getAction());
        // The reset makes the wait below stop at the task's own toast, not at an earlier one.
        ShadowToast.reset();
        shadowOf(backup).receiveResult(request, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        Flights.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Regenerates the files (OK in the confirmation), checks the progress shows and waits for the end. */
    static ProgressBar regenerate(BackupActivity backup) {
        ShadowToast.reset();
        backup.findViewById(R.id.loadFilesBackupButton).performClick();
        // Runs queued main-thread work so the confirmation dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();   // the click alone: the task's end waits
        // The bar must be visible between the click and the end; letting the looper idle
        // completely here could run the ending first.
        assertEquals(View.VISIBLE, backup.getProgressBarBackup().getVisibility());
        Flights.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return backup.getProgressBarBackup();
    }

    static File documents() {
        // The public Documents folder, which the @Before setup placed under the external storage
        // root.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    static byte[] database() throws Exception {
        // The live database file's bytes, which every backup or share must reproduce exactly.
        return Files.readAllBytes(Paths.get(Realm.getInstance(RuntimeEnvironment.getApplication()).getPath()));
    }
}
