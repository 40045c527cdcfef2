/*
 * Runs the backup screen, which saves, restores and shares backups and keeps the user from leaving
 * or starting a second operation while one runs. Each button first checks the estadoCarga flag. It
 * then usually confirms with a dialog and checks storage permission before it hands work to
 * CopiaSeguridad with an integer mode; save and restore also pass a document Uri picked in the
 * system file browser. Picker and share results come back through onActivityResult, which starts
 * the matching task and sets or clears the flag and progress views. The public getters expose the
 * progress bar, progress text and last returned Uri to code that is given this activity, as each
 * CopiaSeguridad task is.
 */
package com.galsavel.myflight2;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.galsavel.myflight2.Backup.CopiaSeguridad;
import com.galsavel.myflight2.Class.PathUtils;

import java.io.File;
import java.util.Calendar;

public class BackupActivity extends AppCompatActivity {
    /**
     * Request code for the create-document picker opened by performFileSearchToSave; a result with
     * this code starts CopiaSeguridad mode 4 on the new document.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Request code for the open-document picker opened by performFileSearchToLoad; a result with
     * this code starts CopiaSeguridad mode 5 on the chosen document.
     */
    private static final int WRITE_REQUEST_CODE = 43;

    SharedPreferences pref;
    /**
     * Decides whether opening LiveMode needs Bluetooth: only mode 1 requires the adapter to be
     * enabled first.
     */
    int mode;

    /**
     * Used here only to test and enable the Bluetooth adapter before LiveMode is opened.
     */
    BluetoothSPP bluetooth;

    /***Variables utilizadas para la creacion del menu deslizable***/
    Toolbar toolbar = null;
    android.support.v4.widget.DrawerLayout drawerLayout;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**************************************************************/

    /*** Variables para el ProgressBar ***/

    ProgressBar progressBarBackup;

    /***********************************/


    /*** Variables para conocer el estado del fichero ***/
    boolean estadoCarga = false;
    /*****************************************************/

    /*** Variables para saber la operacion requiere resultado ***/
    int VALOR_RETORNO = 1;
    /**
     * Request codes compared in onActivityResult. They differ from 42 and 43, so a result matches
     * at most one branch there; the share in sendFile is started with VALOR_RETORNO.
     */
    int VALOR_ENVIO = 2;
    /************************************************************/


    /*** Variables para almacenar datos ***/
    int alturaGoogle = 0;
    /********************************************************************/

    /***Conseguir Path del fichero ***/

    Uri uri;


    TextView progressText;

    View vista;
    Button shareFlight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        progressBarBackup = (ProgressBar) findViewById(R.id.progressBarBackup);
        // Progress for the backup tasks is measured on a 0 to 100 scale.
        progressBarBackup.setMax(100);

        progressText = (TextView) findViewById(R.id.progressText);

        //**Para utilizar el bluetooth
        bluetooth = new BluetoothSPP(this);
        //******************************

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference counts as "1"; any other stored string, such as "2" or "0", gives
        // mode 2.
        if (pref.getString("rtsmode", "1").equals("1")) {
            mode = 1;
        } else {
            mode = 2;
        }
        //Aplica el toolbar
        setupToolbar();
        //Aplica el menu deslizante
        setupDrawerLayout();


        final Button save = (Button) findViewById(R.id.saveBackupButton);
        final Button load = (Button) findViewById(R.id.loadBackupButton);
        final Button loadFiles = (Button) findViewById(R.id.loadFilesBackupButton);
        final Button shareFlight = (Button) findViewById(R.id.shareFlight);


        shareFlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // estadoCarga is the busy flag. While it is true, share, save, load, load-files and
                // drawer navigation refuse to start another operation.
                if(!estadoCarga) {
                    // Without write permission the tap does nothing: no permission request is made
                    // and no message is shown.
                    if (checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        estadoCarga=true;
                        progressBarBackup.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText("Start.");
                        // Mode 3 gets no Uri. The flag and the "Start." text are set before the
                        // task is started, so a second tap is already refused.
                        new CopiaSeguridad(BackupActivity.this, 3).execute();
                    }
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While busy, save only shows a toast. The busy flag itself is set later, in
                // onActivityResult, once the user has picked a location.
                if(!estadoCarga) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);

                    alert.setTitle(R.string.backupIn);
                    alert.setMessage(R.string.backupIn2);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only after OK and with write permission does the create-document
                            // picker open; its result arrives under READ_REQUEST_CODE.
                            if (checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                performFileSearchToSave();
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", null);
                    alert.show();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                }
            }
        });

        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as save; here the flag is likewise set only after a file has been
                // picked.
                if(!estadoCarga) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);

                    alert.setTitle(R.string.backupOut1);
                    alert.setMessage(R.string.restart);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // With read permission the open-document picker starts; its result
                            // arrives under WRITE_REQUEST_CODE and leads to mode 5.
                            if (checkCallingOrSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                performFileSearchToLoad();
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", null);
                    alert.show();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                }
            }
        });

        loadFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!estadoCarga) {
                    loadFiles();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reached from its button only after the busy check. On OK, and only if both read and write
     * permission are granted, it marks the screen busy and starts CopiaSeguridad mode 2 with no
     * Uri. Unlike the share path, it shows only the bar and not the progress text.
     */
    public void loadFiles() {
        AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);

        alert.setTitle(R.string.backupOut1);
        alert.setMessage(R.string.restart);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkCallingOrSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    estadoCarga=true;
                    progressBarBackup.setVisibility(View.VISIBLE);
                    new CopiaSeguridad(BackupActivity.this,2).execute();
                }
            }
        });
        alert.setNegativeButton("Cancel",null);
        alert.show();
    }

    /**
     * Each destination starts its activity and finishes this one, so the backup screen does not
     * stay in the back stack. While busy, it instead shows a toast and closes the drawer so the
     * user stays here.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.drawer_user:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.drawer_live:
                if(!estadoCarga) {
                    // In mode 1, LiveMode needs Bluetooth. If the adapter is off, ConfirmDialog
                    // asks to enable it and this screen stays open; mode 2 goes straight to
                    // LiveMode.
                    if (mode == 1) {
                        if (!bluetooth.isBluetoothEnabled()) {
                            ConfirmDialog();
                            // Every branch of the live case ends with its own break, so control
                            // never falls through into drawer_recorded.
                            break;
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                    break;
                }
            case R.id.drawer_recorded:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.drawer_diary:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.drawer_settings:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.drawer_backup:
                // Backup is the current screen, so selecting it only closes the drawer, even while
                // busy.
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_info:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), Info.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            // Unknown item ids are handled like drawer_user and go to MainActivity.
            default:
                if(!estadoCarga) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(),"Actualmente se esta realizando una operación, por favor, espere.",Toast.LENGTH_LONG).show();
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
        }

    }

    /**
     * On yes it enables the adapter and starts LiveMode without finishing this activity, so back
     * returns here; on no nothing happens.
     */
    public void ConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bluetooth.enable();
                        Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing...
                    }
                })
        ;
        builder.show();
    }

    /**
     * Installs the toolbar as the action bar and turns on its home button, which the drawer toggle
     * built in setupDrawerLayout then drives.
     */
    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Must run after setupToolbar, because the toggle is built from the toolbar field, which stays
     * null until then. Every navigation selection goes to selectDrawerItem and is reported as
     * handled.
     */
    private void setupDrawerLayout(){
        drawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Setup drawer view
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });

        // The two string resources are the accessibility descriptions announced when the drawer
        // opens and closes.
        drawerToggle =  new ActionBarDrawerToggle(this, drawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Dispatches on request code. Codes 1 and 2 store the returned Uri, while 42 and 43 start a
     * CopiaSeguridad task on the picked document; the cancel check runs first for every code.
     */
    @TargetApi(21)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel on any request clears the busy flag, as does the end of the share below.
        if(resultCode==RESULT_CANCELED){
            estadoCarga= false;
        }
        // Both VALOR_ENVIO and VALOR_RETORNO results keep the returned Uri, which
        // getUri exposes. VALOR_ENVIO marks the screen busy; VALOR_RETORNO, the end of the share,
        // frees it.
        if (resultCode == RESULT_OK && requestCode == VALOR_ENVIO) {
            uri = data.getData();
            estadoCarga=true;
            progressBarBackup.setVisibility(View.VISIBLE);
            Log.w("Backup","Prueba"+ uri.getPath().toString());

        }

        if (resultCode == RESULT_OK && requestCode == VALOR_RETORNO) {
            // A share target may return no data, so the stored Uri becomes null in that case.
            uri = data != null ? data.getData() : null;
            estadoCarga=false;
            progressBarBackup.setVisibility(View.GONE);
            if (uri != null) PathUtils.getPath(this.getBaseContext(), uri);

        }

        // Save picker result: the Uri of the newly created document goes to CopiaSeguridad mode 4.
        // The busy flag, the bar and the "Start." text are then set on the UI thread.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // The resolved path is only logged; the task itself receives the Uri.
                Log.w("Directorio Uri",getRealPathFromURI(uri));
                new CopiaSeguridad(BackupActivity.this,4,uri).execute();
            }
            estadoCarga=true;
            progressBarBackup.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("Start.");

        }

        // Open picker result: the chosen document goes to mode 5. Only the bar is shown here, and
        // the progress text keeps whatever state it had.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                Log.w("Directorio Uri",getRealPathFromURI(uri));
                new CopiaSeguridad(BackupActivity.this,5,uri).execute();
            }
            estadoCarga=true;
            progressBarBackup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the content provider for the Uri and returns the first column of the first row. When
     * the query yields no cursor, it falls back to the Uri's own path part.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }
    }

    //Override la funcion del boton Atras
    @Override
    public void onBackPressed(){
        // Back always returns to MainActivity with OpenDrawer set to true and finishes this
        // screen, whatever estadoCarga holds.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("OpenDrawer",true);
        startActivity(intent);
        finish();
    }

    /**
     * On yes, it shows msg, starts the share of fichero through sendFile and at once opens the
     * finish dialog, without waiting for the share to return. On no, nothing happens.
     */
    public void showPopup(final File fichero, final String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.shareBackup))
                .setMessage(getResources().getString(R.string.shareBackup))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();

                        sendFile(0,fichero);

                        AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);
                        alert.setTitle(getResources().getString(R.string.finish));
                        alert.setMessage(getResources().getString(R.string.finishbody));
                        alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Restarts the app: its own launch intent is scheduled through
                                // AlarmManager, and then this process is killed.
                                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                AlarmManager mgr = (AlarmManager) getSystemService(BackupActivity.this.ALARM_SERVICE);
                                // RTC with the current time makes the alarm due at once. The
                                // PendingIntent is held by the system, so it still fires after the
                                // process is killed on the next line.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis(), PendingIntent.getActivity(getBaseContext(), 0, launchIntent, 0));
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        alert.show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing...
                    }
                })
        ;
        builder.show();
    }

    /**
     * Returns false when the file does not exist, when FileProvider rejects it or when no Uri
     * results. Otherwise it returns true once the ACTION_SEND activity has been started.
     */
    private boolean sendFile(int valor, File ficheroFlight) {
        Integer requestResult=VALOR_RETORNO;
        File requestFile= ficheroFlight;

        boolean result = true;
        if (requestFile.exists()) {
            Log.w("Liveudp: ",requestFile.getAbsolutePath());
            try {
                Log.w("Liveudp: ", "1");

                // The authority must match a FileProvider declared with that name. getUriForFile
                // throws IllegalArgumentException for a file outside that provider's configured
                // paths, and the catch below turns this into false.
                Uri url = FileProvider.getUriForFile(this, "com.galsavel.myflight2.fileprovider", requestFile);

                Log.w("Liveudp: ", "url"+url.getPath());
                if (url != null) {
                    Log.w("Liveudp: ", "2");
                    Intent mResultIntent = new Intent(Intent.ACTION_SEND);
                    mResultIntent.putExtra(Intent.EXTRA_STREAM, url);
                    // The MIME type comes from the provider, which derives it from the file name's
                    // extension.
                    mResultIntent.setType(getContentResolver().getType(url));
                    // Lets the receiving app read the content Uri without holding storage
                    // permission itself.
                    mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // This share's result arrives in the VALOR_RETORNO branch of onActivityResult.
                    // There it clears estadoCarga.
                    startActivityForResult(mResultIntent, requestResult);
                } else {
                    // Reports a cancelled result, carrying an intent with no data and an empty
                    // type, to whatever started this activity.
                    Intent mResultIntent = new Intent("com.galsavel.menu.ACTION_RETURN_FILE");
                    mResultIntent.setDataAndType(null, "");
                    setResult(RESULT_CANCELED, mResultIntent);
                    result = false;
                }
            } catch (IllegalArgumentException e) {
                Log.w("Liveudp: ", e.getMessage());
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Last Uri stored by onActivityResult for request code 1 or 2. It is null before any such
     * result and after a share that returned no data.
     */
    public Uri getUri() {
        return uri;
    }

    public void setAlturaGoogle(int alturaGoogle) {
        this.alturaGoogle = alturaGoogle;
    }

    public void performFileSearchToLoad() {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Any MIME type
        intent.setType("*/*");

        // The result comes back under WRITE_REQUEST_CODE, which onActivityResult maps to
        // CopiaSeguridad mode 5.
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    public void performFileSearchToSave() {

        // ACTION_CREATE_DOCUMENT lets the user choose where to create the file via
        // the system's file browser.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The suggested name is "MyFlight-", then Date.toString output with its spaces and colons,
        // then ".realm"; the user can edit it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "MyFlight-" + Calendar.getInstance().getTime().toString() + ".realm");

        // Any MIME type
        intent.setType("*/*");

        // The result comes back under READ_REQUEST_CODE, which onActivityResult maps to
        // CopiaSeguridad mode 4.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Gives code that holds this activity access to the bar that onActivityResult, loadFiles and
     * the share button make visible.
     */
    public ProgressBar getProgressBarBackup() {
        return progressBarBackup;
    }

    /**
     * Gives such code access to the progress text that the share button and the save result set to
     * "Start.".
     */
    public TextView getProgressText() {
        return progressText;
    }


}
