/*
 * Runs one database job off the UI thread for a backup screen, chosen by an operation code. The
 * jobs copy the Realm database out to the public Documents directory or to a chosen Uri, copy a
 * backup back over the app's internal database file, write a shareable timestamped copy, or
 * generate one text file per stored session. doInBackground opens the Realm where the job needs it
 * and dispatches; each job leaves its result text in msg, and generarFicheros also sets progreso
 * and textoProgreso before publishProgress so onProgressUpdate can show them. onPostExecute closes
 * the Realm, hides the progress views, and either hands the shared file to the activity's popup or
 * shows msg and offers to restart the app.
 */
package com.galsavel.myflight2.Backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.BackupActivity;
import com.galsavel.myflight2.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * No parameters, progress values or result pass through the generic types; everything travels
 * through the fields below.
 */
public class CopiaSeguridad extends AsyncTask<Void , Void , Void> {

    private static final String TAG = "CopiaSeguridad";
    /**
     * Opened in doInBackground for operations 1 to 4 and closed in onPostExecute; it stays null
     * for the two restore operations, which only copy files.
     */
    private Realm realm;

    private BackupActivity activity;
    /**
     * Selects the job in doInBackground: 0 restores from Documents, 1 backs up to Documents, 2
     * writes session files, 3 makes a share copy, 4 backs up to the Uri and 5 restores from the
     * Uri; any other value does nothing.
     */
    private int operacion;
    /**
     * Set by generarFicheros just before each publishProgress and read by onProgressUpdate on the
     * UI thread.
     */
    private String textoProgreso;
    /**
     * Percent value for the progress bar, reset to 0 at the start of generarFicheros.
     */
    private int progreso;
    /**
     * Only share sets it; onPostExecute shows the popup only when operation 3 produced it.
     */
    private File fileToSend;


    /* ----------------------------------
     * The backup file name and location
     * ----------------------------------
     */
    private File EXPORT_REALM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Fixed name that backup and backupToFile overwrite on every run and that restore reads back;
     * the timestamped copies are extra and nothing in this class reads them.
     */
    private String EXPORT_REALM_FILE_NAME = "myFlightV2Backup.realm";

    /* ---------------------------------------------------------
     * The name to be used for your Realm file.
     * ---------------------------------------------------------
     */
    private String IMPORT_REALM_FILE_NAME = "default.realm";

    /* --------------------------------------------
     * Stuffs which are needed to check permission
     * --------------------------------------------
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together whenever the write permission is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Result text shown by onPostExecute; each job sets it to a success string or to an
     * exception's text, and it remains null if nothing set it.
     */
    private String msg;

    /**
     * Destination for operation 4 and source for operation 5; null when the two-argument
     * constructor was used.
     */
    private Uri uri;

    // Asks for both storage permissions when they are not granted (called once, at the start).
    public static void verifyStoragePermissions(Activity activity) {
        // REQUEST_EXTERNAL_STORAGE comes back as the request code in the activity's permission
        // callback.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Leaves uri null, so it suits operations 0 to 3; operations 4 and 5 need the three-argument
     * form.
     */
    public CopiaSeguridad(BackupActivity activity , int operacion) {
        this.activity = activity;
        this.operacion = operacion;
    }

    /**
     * Use for operations 4 and 5, which write to or read from this Uri through the activity's
     * ContentResolver.
     */
    public CopiaSeguridad(BackupActivity activity , int operacion, Uri uri ) {
        this.activity = activity;
        this.operacion = operacion;
        this.uri = uri;
    }



    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // For operations 0 and 5 realm was never opened, so close throws NullPointerException and
        // the null check in the handler then skips the second attempt.
        try {
            realm.close();
        } catch ( NullPointerException e) {
            if( realm != null ) {
                realm.close();
            }
        }

        // A share that failed leaves fileToSend null and falls through to the toast and restart
        // dialog, with the exception text as msg.
        if(operacion == 3 && fileToSend != null){
            activity.getProgressBarBackup().setVisibility(View.GONE);
            activity.getProgressText().setVisibility(View.GONE);
            activity.getProgressText().setText("Finish.");
            activity.showPopup(fileToSend, msg);
        }else {
            activity.getProgressBarBackup().setVisibility(View.GONE);
            activity.getProgressText().setVisibility(View.GONE);
            activity.getProgressText().setText("Finish.");
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();

            // Offered after every other operation, including a failed one; answering yes restarts
            // the app, so a new process opens the database file afresh.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getResources().getString(R.string.finish));
            alert.setMessage(activity.getResources().getString(R.string.finishbody));
            alert.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds the app's own launch intent from the package manager.
                    Intent i = activity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                    AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                    // Schedules that intent to fire at the current wall-clock time, so it starts
                    // the app again right after the process below is killed.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(),
                            PendingIntent.getActivity (activity.getBaseContext(), 0, i,
                                    0));
                    // Ends the current process at once; the alarm above is what brings the app
                    // back.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

            alert.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only operations 1 to 4 open the Realm first; the two restore cases copy bytes over the
        // database file without opening it.
        switch (operacion){
            case 0: //restore
                restore(activity.getApplicationContext());
                break;
            case 1: //backup
                realm = getRealm();
                backup(activity.getApplicationContext());
                break;
            case 2: //ficheros
                realm = getRealm();
                generarFicheros();
                break;
            case 3: //enviar ficheros
                realm = getRealm();
                share(activity.getApplicationContext());
                break;
            case 4: //backup
                realm = getRealm();
                Log.w("Backup", "BackupToFile");
                backupToFile(activity.getApplicationContext());
                break;
            case 5: //restore
                restoreFromFile(activity.getApplicationContext());
                break;
            default:
                break;
        }
        // Results reach onPostExecute through msg and fileToSend, not through the return value.
        return null;
    }

    /**
     * Opens the Realm with the default configuration built from the activity. If the stored schema
     * needs a migration, the whole file is deleted and reopened empty, so the data in it is
     * dropped rather than migrated; a failure on that second try propagates to the caller.
     */
    public Realm getRealm() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(activity).build();

        Realm instance;
        try {
            instance = Realm.getInstance(realmConfiguration);
        } catch (RealmMigrationNeededException e){
            try {
                Realm.deleteRealm(realmConfiguration);
                instance = Realm.getInstance(realmConfiguration);
            } catch (Exception ex){
                throw ex;
            }
        }

        return  instance;

    }

    /**
     * Writes a copy of the open database to a new file in the public Documents directory, named
     * MyFlight- plus the current time from Date.toString(), and keeps it in fileToSend for the
     * popup. On IOException fileToSend stays null and msg carries the error.
     */
    private void share(Context contexto) {
        /* Save a backup file in the public directory */
        try {
            File exportRealmFile = new File(EXPORT_REALM_PATH, "MyFlight-"+ Calendar.getInstance().getTime().toString()+".realm");
            realm.writeCopyTo(exportRealmFile);
            fileToSend = exportRealmFile;
            msg = activity.getResources().getString(R.string.preparedBackup);

        } catch (IOException e) {
            e.printStackTrace();
            msg = e.toString();
        }
    }


    /* ----------------------------------------------------------------------------------------
     * Make a backup file into the public directory(Documents).
     * ----------------------------------------------------------------------------------------
     */
    public void backup(Context contexto) {
        Log.d(TAG, "Realm DB Path = " + realm.getPath());

        /* Save a backup file in the public directory */
        try {
            // Creates the Documents directory if absent so the copies below have a parent.
            EXPORT_REALM_PATH.mkdirs();
            File exportRealmFile = new File(EXPORT_REALM_PATH, EXPORT_REALM_FILE_NAME);
            // Removes the previous fixed-name copy so this run's copy replaces it.
            exportRealmFile.delete();
            realm.writeCopyTo(exportRealmFile);

            // A second, timestamped copy is kept alongside; its name changes every second, so
            // copies from earlier runs accumulate.
            exportRealmFile = new File(EXPORT_REALM_PATH, "MyFlight-"+ Calendar.getInstance().getTime().toString()+".realm");
            exportRealmFile.delete();
            realm.writeCopyTo(exportRealmFile);
            msg = activity.getResources().getString(R.string.savedBackup);

        } catch (IOException e) {
            e.printStackTrace();
            msg = e.toString();
            // Returning skips the suffix below, so msg holds only the exception text.
            return;
        }

        // On success msg becomes the savedBackup text, then the backupInto text, then the
        // Documents path followed by /myFlightV2Backup.realm.
        msg += activity.getResources().getString(R.string.backupInto) + EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, msg);
    }

    /**
     * Like backup, but the fixed-name copy is made through a CustomFile whose getSerialData bytes
     * are then written to uri, followed by the timestamped copy. Any exception, including one from
     * a null uri at the first log call, is caught, logged and put in msg.
     */
    public void backupToFile(Context contexto) {
        Log.d(TAG, "Realm DB Path = " + realm.getPath());

        /* Save a backup file in the public directory and copy it to the chosen Uri */
        try {
            CustomFile exportRealmFile;

            EXPORT_REALM_PATH.mkdirs();
            exportRealmFile = new CustomFile(EXPORT_REALM_PATH, EXPORT_REALM_FILE_NAME);
            Log.w("Directorio File", uri.getPath());
            Log.w("Directorio File", exportRealmFile.getAbsolutePath());
            // Deletes the previous fixed-name copy; the log line records whether a file was there
            // to delete.
            Log.w("Directorio File", Boolean.toString(exportRealmFile.delete()));
            realm.writeCopyTo(exportRealmFile);
            // try-with-resources closes the Uri stream even when the write throws; the whole file
            // goes out in one write call.
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                os.write(exportRealmFile.getSerialData());
            }

            File exportRealmFile2 = new File(EXPORT_REALM_PATH, "MyFlight-"+ Calendar.getInstance().getTime().toString()+".realm");
            exportRealmFile2.delete();
            realm.writeCopyTo(exportRealmFile2);
            msg = activity.getResources().getString(R.string.savedBackup);

        } catch (Exception e) {
            Log.w("error backup", e.toString());
            msg = e.toString();
            return;
        }
        // The success message names the local Documents copy, not the Uri.
        msg += activity.getResources().getString(R.string.backupInto) + EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, msg);
    }

    /* ------------------------------------------------------------------------
     * Restore data from the backup file which is made in the public directory
     * ------------------------------------------------------------------------
     */
    public void restore(Context contexto) {
        // Reads the fixed-name backup from Documents; the timestamped copies are not considered.
        String restoreFilePath = EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, "oldFilePath = " + restoreFilePath);

        /* Copy the file to your internal storage */
        if (copyBundledRealmFile(restoreFilePath, IMPORT_REALM_FILE_NAME) != null) {
            // msg is set only on success; on failure copyBundledRealmFile has already put the
            // exception text there.
            msg = activity.getResources().getString(R.string.restoredBackup);
        }
        // Logged whether or not the copy succeeded.
        Log.d(TAG, "Data restore is done");
    }

    /* -----------------------------------------------------------------------------------------------------
     * Restore data from the backup file at the chosen Uri
     * -----------------------------------------------------------------------------------------------------
     */
    public void restoreFromFile(Context contexto) {
        String restoreFilePath = EXPORT_REALM_PATH + "/" + EXPORT_REALM_FILE_NAME;
        Log.d(TAG, "oldFilePath = " + restoreFilePath);

        /* Copy the file to your internal storage */
        if (copyBundledRealmFileFromFile(restoreFilePath, IMPORT_REALM_FILE_NAME) != null) {
            // As in restore, a failed copy leaves the copy method's exception text in msg.
            msg = activity.getResources().getString(R.string.restoredBackup);
        }
        Log.d(TAG, "Data restore is done");
    }

    /* ------------------------------------------------
     * Copy the restore file to app's internal storage
     * ------------------------------------------------
     */
    private String copyBundledRealmFile(String oldFilePath, String outFileName) {
        try {
            // Target is the file named outFileName (default.realm when called from restore) in the
            // app's internal files directory; opening a FileOutputStream on it truncates the
            // current database file.
            File file = new File(activity.getApplicationContext().getFilesDir(), outFileName);

            // The source is opened before the target, so a missing backup throws
            // FileNotFoundException before the current database file is touched.
            FileInputStream inputStream = new FileInputStream(new File(oldFilePath));
            FileOutputStream outputStream = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int bytesRead;
            // Copies in 1 KB chunks; read returns -1 at end of file, ending the loop. A 2,500-byte
            // file goes out as writes of 1024, 1024 and 452 bytes.
            while ((bytesRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // Returns the absolute internal path; callers only test it against null.
            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the exception text becomes msg and null is returned.
            msg = e.toString();
        }
        return null;
    }

    /**
     * Copies the bytes behind uri over the internal database file named outFileName and returns
     * its path, or null after putting the exception text in msg.
     */
    private String copyBundledRealmFileFromFile(String oldFilePath, String outFileName) {
        try {
            //si el archivo existe lo borro

            File file = new File(activity.getApplicationContext().getFilesDir(), outFileName);
            // The Uri is opened before the existing file is deleted, so a Uri that cannot be
            // opened throws FileNotFoundException and leaves the current database in place.
            InputStream is = activity.getContentResolver().openInputStream(uri);
            // Deletes and recreates the target so the copy starts from an empty file.
            if (file.exists()) file.delete();
            if (!file.exists()) file.createNewFile();


            FileOutputStream outputStream = new FileOutputStream(file);


            byte[] buf = new byte[1024];
            int bytesRead;
            // Same 1 KB chunk loop as copyBundledRealmFile.
            while ((bytesRead = is.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            outputStream.close();
            is.close();

            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return null;
    }

    /* -------------------------------------------------------------
     * Get the path where the Realm file is stored.
     * -------------------------------------------------------------
     */
    private String dbPath() {
        // Requires realm to be open; for the restore operations it is null.
        return realm.getPath();
    }

    /**
     * Writes one text file per stored session into the app's external files directory and reports
     * progress after each file. A session is skipped when external storage is not mounted
     * writable, and an exception in one session is logged before the loop moves on to the next.
     */
    private void generarFicheros() {

        RealmResults<bdSession> resBdSession = realm.allObjects(bdSession.class);

        // Integer percent per session, 0 when there are none so the division is avoided; with 3
        // sessions each adds 33 and the bar ends at 99, and with 150 sessions each adds 0.
        int valorPaso = resBdSession.size() == 0 ? 0 : 100 / resBdSession.size();
        int contador = 0;
        progreso = 0;

        for (Iterator<bdSession> iter = resBdSession.iterator(); iter.hasNext();) {
            bdSession insertar = iter.next();
            Ficheros fich = new Ficheros();

            //work with a local file sdcard/Android/data/archivo
            boolean sdDisponible;
            boolean sdAccesoEscritura;
            String estado = Environment.getExternalStorageState();

            // Storage state is checked again for every session; only MEDIA_MOUNTED allows writing.
            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                sdDisponible = true;
                sdAccesoEscritura = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sdDisponible = true;
                sdAccesoEscritura = false;
            } else {
                sdDisponible = false;
                sdAccesoEscritura = false;
            }
            //Si tenemos permiso de escritura
            if (sdDisponible && sdAccesoEscritura) {
                OutputStreamWriter gout = null;
                try {
                    String kmlData = "";
                    String kmlDataCero = "";

                    //Variables para fichero .txt
                    ArrayList<String> txtData = new ArrayList<>();
                    // Output name is the session id plus .txt, e.g. id 12 gives 12.txt,
                    // overwritten on each run.
                    String graficaname = insertar.getId() + ".txt";

                    File f;

                    String filename = insertar.getId() + ".kml";

                    File ruta_sd = activity.getExternalFilesDir(null);
                    File graficaFile = new File(activity.getExternalFilesDir(null), graficaname);
                    f = new File(ruta_sd, filename);

                    /**
                     * Generar fichero IGC
                     */
                    String cabecera = "";
                    // Row number written in each line; it rises by five per frame, so frame i
                    // (counting from 0) uses rows 5i+1 to 5i+5.
                    int contadorTXT = 1;
                    int minuto = 0;

                    // Each entry's name is one comma-separated frame, and each frame yields five
                    // text rows.
                    RealmList<bdString> tramas = insertar.getTramasBL();

                    /**
                     * Build KML coordinates of the track
                     */
                    for (Iterator<bdPunto> iterPunto = insertar.getPuntos().iterator(); iterPunto.hasNext(); ) {
                        bdPunto puntobd = iterPunto.next();

                        kmlData += puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - insertar.getOffsetAltura()) + " ";
                        kmlDataCero += puntobd.getLon() + "," + puntobd.getLat() + "," + "0" + " ";

                    }

                    // Clock for the rows: it starts at 00:01 and advances one second per frame. At
                    // the 60th frame segundo reaches 60, so minuto becomes 1 and segundo 0,
                    // printing 01:00; the next frame prints 01:01.
                    int segundo = 1;
                    for(int i = 0; i < tramas.size(); i++ ) {
                        // Fields land at their position in a 40-slot array; fields missing from a
                        // shorter frame stay null and print as null, while a frame with more than
                        // 40 fields throws, and no file is written for that session in this run.
                        String[] btdata = new String[40];

                        StringTokenizer tokenizer = new StringTokenizer(tramas.get(i).getName(), ",");
                        int nElem = tokenizer.countTokens();
                        for (int j = 0; j < nElem; j++) {
                            btdata[j] = tokenizer.nextToken();
                        }

                        if (segundo >= 60) {
                            minuto += 1;
                            segundo = 0;
                        }

                        // The header comes from fields 3 and 4 of the first frame and is added
                        // once, before any rows.
                        if (cabecera.isEmpty()) {
                            cabecera = btdata[3] + "," + btdata[4] + ",";
                            txtData.add(cabecera + "\r\n");
                        }

                        /**
                         * Prepare row values
                         */
                        String reloj = String.format("%02d",minuto) + ":" +  String.format("%02d",segundo);

                        // Four rows share this shape, using field groups 17–21, 22–26, 27–31 and
                        // 32–36; each starts with field 0 and the row number and ends with the
                        // clock.
                        txtData.add("" + btdata[0] + " " + contadorTXT + " " + btdata[17] + "\u00ba " + btdata[18] + "m " + btdata[19] + " " + btdata[20] +
                                " " + btdata[21] + " " + reloj + " \r\n");
                        contadorTXT++;

                        txtData.add("" + btdata[0] + " " + contadorTXT + " " + btdata[22] + "\u00ba " + btdata[23] + "m " + btdata[24] + " " + btdata[25] +
                                " " + btdata[26] + " " + reloj + " \r\n");
                        contadorTXT++;

                        txtData.add("" + btdata[0] + " " + contadorTXT + " " + btdata[27] + "\u00ba " + btdata[28] + "m " + btdata[29] + " " + btdata[30] +
                                " " + btdata[31] + " " + reloj + " \r\n");
                        contadorTXT++;

                        txtData.add("" + btdata[0] + " " + contadorTXT + " " + btdata[32] + "\u00ba " + btdata[33] + "m " + btdata[34] + " " + btdata[35] +
                                " " + btdata[36] + " " + reloj + " \r\n");
                        contadorTXT++;

                        // The fifth row lists fields 3 to 11 with 9 and 11 swapped, then field 17,
                        // ending in x.
                        txtData.add("" + btdata[0] + " " + contadorTXT + " " +
                                btdata[3] + "," + btdata[4] + "," + btdata[5] + "," +
                                btdata[6] + "," +btdata[7] + "," + btdata[8] + "," +
                                btdata[11] + "," + btdata[10] + "," +
                                btdata[9] + "," + btdata[17] + ",x\r\n");
                        contadorTXT++;
                        segundo += 1;
                    }

                    /**
                     * Write IGC file content (GPS)
                     */
                    gout = new OutputStreamWriter(new FileOutputStream(graficaFile));
                    // The two Ficheros header texts go first, then the header line and all rows in
                    // order.
                    gout.write(fich.getTxt1());
                    gout.write(fich.getTxt2());

                    for (int i = 0; i < txtData.size(); i++) {
                        gout.write(txtData.get(i));

                    }

                    /**
                     * Close IGC file
                     */
                    gout.close();
                    // Counters advance only after a file is fully written, so a failed session
                    // shows in neither progreso nor the count.
                    contador++;
                    progreso += valorPaso;
                    textoProgreso = activity.getResources().getString(R.string.generateFile) + insertar.getNombre() + ", " + contador + "/" + resBdSession.size();
                    // Hands textoProgreso and progreso to onProgressUpdate on the UI thread.
                    publishProgress();

                    Log.w("Backup", "Fichero regenerado");


                } catch (Exception ex) {
                    Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
                    // Closes the TXT file the error left open.
                    try {
                        if (gout != null) gout.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Set to the finish text even if some sessions failed or were skipped.
        msg = activity.getResources().getString(R.string.finish);

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        activity.getProgressText().setText(textoProgreso);
        activity.getProgressBarBackup().setProgress(progreso);
    }
    /**
     * Older variant that opens its own Realm instance instead of using the field, and for each
     * session writes both a .kml track file and a .txt file whose rows are built from the stored
     * points rather than raw frames.
     */
    @Deprecated
    private void generarFicherosOld() {

        Realm realm = Realm.getInstance(activity.getApplicationContext());
        RealmResults<bdSession> resBdSession = realm.allObjects(bdSession.class);

        int valorPaso = 100 / resBdSession.size();
        int contador = 0;
        progreso = 0;

        for (Iterator<bdSession> iter = resBdSession.iterator(); iter.hasNext();) {
            bdSession insertar = iter.next();
            Ficheros fich = new Ficheros();

            //work with a local file sdcard/Android/data/archivo
            boolean sdDisponible;
            boolean sdAccesoEscritura;
            String estado = Environment.getExternalStorageState();

            if (estado.equals(Environment.MEDIA_MOUNTED)) {
                sdDisponible = true;
                sdAccesoEscritura = true;
            } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sdDisponible = true;
                sdAccesoEscritura = false;
            } else {
                sdDisponible = false;
                sdAccesoEscritura = false;
            }
            //Si tenemos permiso de escritura
            if (sdDisponible && sdAccesoEscritura) {
                try {
                    String kmlData = "";
                    String kmlDataCero = "";

                    //Variables para fichero .txt
                    String txtData = "";
                    String graficaname = insertar.getId() + ".txt";

                    File f;

                    String filename = insertar.getId() + ".kml";

                    File ruta_sd = activity.getExternalFilesDir(null);
                    File graficaFile = new File(activity.getExternalFilesDir(null), graficaname);
                    f = new File(ruta_sd, filename);

                    /**
                     * Write KML file header
                     */
                    OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
                    // The KML head is three fixed fragments with the session id inserted twice
                    // between them.
                    fout.write(fich.getKml1());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml2());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml3());

                    /**
                     * Generar fichero IGC
                     */
                    String cabecera = "";
                    int contadorTXT = 1;
                    /**
                     * Register recorded data as IGC
                     */
                    for (Iterator<bdPunto> iterPunto = insertar.getPuntos().iterator(); iterPunto.hasNext(); ) {
                        bdPunto puntobd = iterPunto.next();

                        // kmlData gets lon,lat and the height minus the session's offset, and
                        // kmlDataCero the same points at altitude 0, each followed by a space; a
                        // height of 120 with an offset of 20 contributes altitude 100.
                        kmlData += puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - insertar.getOffsetAltura()) + " ";
                        kmlDataCero += puntobd.getLon() + "," + puntobd.getLat() + "," + "0" + " ";

                        // Point heights are split on underscores and sensor values on hyphens; the
                        // rows below read four heights and twelve sensor values, indexes 0–3 and
                        // 0–11.
                        String[] alturas = puntobd.getmAlturas().split("_");
                        String[] sensores = puntobd.getmSensores().split("-");
                        /**
                         * Set time and coordinates
                         */
                        DateFormat formatFecha = new SimpleDateFormat("ddMMyy");
                        DateFormat formatHora = new SimpleDateFormat("hhmmss");

                        Calendar calendario = Calendar.getInstance();
                        // Each point's timestamp is the session date plus contadorTXT seconds; the
                        // counter rises by five per point, so successive points are five seconds
                        // apart, starting one second in.
                        calendario.setTimeInMillis(insertar.getFecha().getTime());

                        calendario.add(Calendar.SECOND, contadorTXT);

                        Date fechaInsertar = calendario.getTime();

                        DecimalFormat df = new DecimalFormat("#.####");
                        DecimalFormat df1 = new DecimalFormat("0000.0000");
                        DecimalFormat df2 = new DecimalFormat("#.####");
                        DecimalFormat df3 = new DecimalFormat("00000.0000");

                        String fecha = formatFecha.format(fechaInsertar);
                        String hora = formatHora.format(fechaInsertar);

                        if (cabecera.isEmpty()) {
                            cabecera = fecha + "," + hora + ",";
                        }

                        double latitudN = puntobd.getLat();
                        double longitudN = puntobd.getLon();

                        // Converts decimal degrees to a degrees-minutes string. For 40.4567 the
                        // fraction times 100 is 45.67, its integer part 45 times 60 / 100 gives
                        // minutes 27, and the remaining 0.67 times 60 / 100 gives about 0.402;
                        // joining 40, 27 and .402 gives 4027.402, formatted as 4027.4020.
                        String grado = Integer.toString(Math.abs((int) latitudN));
                        String minuto = Integer.toString(Math.abs((int) (latitudN % 1 * 100) * 60 / 100));
                        String segundo = df.format(Math.abs(((latitudN % 1 * 100) - (int) (latitudN % 1 * 100)) * 60 / 100));
                        // DecimalFormat uses the default locale's separator, so commas become dots
                        // before parsing and again after formatting.
                        segundo = segundo.replace(",", ".");
                        // substring(1) drops the leading 0 of the seconds string; when the seconds
                        // format as plain 0, nothing is appended.
                        String latitud = df1.format(Float.parseFloat(grado + minuto + segundo.substring(1)));
                        latitud = latitud.replace(",", ".");

                        String simLat;
                        // The sign picks the hemisphere letter; the magnitude parts above use
                        // absolute values.
                        if (latitudN >= 0) simLat = "N";
                        else simLat = "S";

                        // Same conversion for longitude, padded to five integer digits by df3.
                        grado = Integer.toString(Math.abs((int) longitudN));
                        minuto = Integer.toString(Math.abs((int) (longitudN % 1 * 100) * 60 / 100));
                        segundo = df2.format(Math.abs(((longitudN % 1 * 100) - (int) (longitudN % 1 * 100)) * 60 / 100));
                        segundo = segundo.replace(",", ".");
                        String longitud = df3.format(Float.parseFloat(grado + minuto + segundo.substring(1)));
                        longitud = longitud.replace(",", ".");

                        String simLng;
                        if (longitudN >= 0) simLng = "E";
                        else simLng = "W";


                        /**
                         * Prepare row values
                         */
                        txtData += "" + insertar.getIdRTS() + " "+ contadorTXT + " " + "0\u00ba " + alturas[0] + "m " + sensores[0] + " " + sensores[1] +
                                " " + sensores[2] + " " + puntobd.getTiempo() + " \r\n";
                        contadorTXT++;

                        txtData +=  "" + insertar.getIdRTS() + " "+ contadorTXT + " " + "0\u00ba " + alturas[1] + "m " + sensores[3] + " " + sensores[4] +
                                " " + sensores[5] + " " + puntobd.getTiempo() + " \r\n";
                        contadorTXT++;

                        txtData += "" + insertar.getIdRTS() + " "+ contadorTXT + " " + "0\u00ba " + alturas[2] + "m " + sensores[6] + " " + sensores[7] +
                                " " + sensores[8] + " " + puntobd.getTiempo() + " \r\n";
                        contadorTXT++;

                        txtData += "" + insertar.getIdRTS() + " "+ contadorTXT + " " + "0\u00ba " + alturas[3] + "m " + sensores[9] + " " + sensores[10] +
                                " " + sensores[11] + " " + puntobd.getTiempo() + " \r\n";
                        contadorTXT++;

                        // The fifth row carries the point's date, time, converted latitude and
                        // longitude with hemisphere letters, and height, followed by empty fields
                        // and x.
                        txtData += "" + insertar.getIdRTS() + " "+ contadorTXT + " " +
                                fecha + "," + hora + "," + latitud + "," +
                                simLat + "," + longitud + "," + simLng + "," +
                                puntobd.getAltura() + "," + "," + "," + "x \r\n";
                        contadorTXT++;
                    }

                    // The header line is prepended only after all rows are built, since it comes
                    // from the first point's time.
                    txtData = cabecera + "\r\n" + txtData;

                    // The KML body is the altitude track, a fragment, the ground track, another
                    // fragment, then the two labels and the closing fragment.
                    fout.write(kmlData);
                    fout.write(fich.getKml4());
                    fout.write(kmlDataCero);
                    fout.write(fich.getKml5());
                    /**
                     * Include max altitude coordinates
                     */
                    fout.write(fich.getEtiquetaAltura(new LatLng(insertar.getLatMaxAltura(), insertar.getLonMaxAltura()), insertar.getMaxAltura() + Math.abs(insertar.getOffsetAltura()), insertar.getFormato(), insertar.getMaxAltura() - Math.abs(insertar.getOffsetAltura())));
                    fout.write(fich.getEtiquetaStoop(new LatLng(insertar.getLatMaxStoop(), insertar.getLonMaxStoop()), insertar.getMaxStoopSpeed(), insertar.getAlturaMaxStoop(), insertar.getFormato()));
                    fout.write(fich.getKml6());
                    fout.close();

                    /**
                     * Write IGC file content (GPS)
                     */
                    OutputStreamWriter gout = new OutputStreamWriter(new FileOutputStream(graficaFile));
                    gout.write(fich.getTxt1());
                    gout.write(fich.getTxt2());
                    gout.write(txtData);
                    /**
                     * Close IGC file
                     */
                    gout.close();
                    // Progress text here is fixed English, unlike the resource string in
                    // generarFicheros.
                    contador++;
                    progreso += valorPaso;
                    textoProgreso = "File generate " + insertar.getNombre() + ", " + contador + "/" + resBdSession.size();
                    publishProgress();

                    Log.w("Backup", "Fichero regenerado");


                } catch (Exception ex) {
                    // A failure is logged and the loop moves on to the next session.
                    Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
                }
            }
        }
    }
}
