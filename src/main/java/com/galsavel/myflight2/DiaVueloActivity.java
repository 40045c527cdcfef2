/*
 * Shows a form for creating or editing one flight-journal entry for a bird, and saves it as
 * pretty-printed JSON under the app's external files directory. onCreate fills the form with the
 * current date and time, and loadBundle then overwrites those values when the intent's extras
 * carry a stored entry. The user edits text fields, sets the date and time through picker dialogs
 * and picks a photo through an image chooser. A shared TextWatcher and the image result set the
 * unsaved-change flag and enable the save button; leaving with that flag set opens a dialog that
 * can save before returning to DiarioActivity. The calendar, fecha and the year, month, day, hour
 * and min fields are shared by onCreate, loadBundle, the pickers and the save handler, so they
 * must be initialized before loadBundle runs.
 */
package com.galsavel.myflight2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galsavel.myflight2.Class.DiaVuelo;
import com.galsavel.myflight2.Class.ImagePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Form state is kept in fields rather than locals because the anonymous listeners, picker
 * callbacks and onActivityResult run later and read or change it.
 */
public class DiaVueloActivity extends AppCompatActivity{

    /**
     * Request code sent with startActivityForResult and matched in onActivityResult; the two
     * places only need to agree on the same value.
     */
    private static final int PICK_IMAGE_ID = 234;

    /**
     * pajaro is the bird name from the "pajaro" extra; it names the journal subfolder and is
     * passed back to DiarioActivity. mode equal to 1 makes the live-mode drawer item check
     * Bluetooth first.
     */
    SharedPreferences pref; String pajaro; int mode;
    Toolbar toolbar=null; DrawerLayout drawerLayout; ActionBarDrawerToggle drawerToggle;

    /**
     * Read and enabled only on the live-mode drawer path and in ConfirmDialog.
     */
    BluetoothSPP bluetooth;
    /**
     * Unsaved-change flag: set by the TextWatcher and by a newly picked photo, and cleared by the
     * save handler. Back and up navigation open dialogExit only while it is true.
     */
    boolean cambio=false;

    /**
     * Entry built by loadBundle from the extras or by the save handler from the form; its getters
     * supply the parts of the file name.
     */
    private DiaVuelo actual;
    /**
     * File of the entry on disk. loadBundle sets it from the "fichero" extra, and each save
     * deletes it before pointing it at the newly written file, so a changed date, id or name
     * leaves no stale copy.
     */
    private File fichero;

    // Nuevas variables para la foto
    ImageView addPhoto;
    /**
     * Photo for the entry: decoded from temp.png, the default drawable, or the image chooser
     * result.
     */
    private Bitmap bitmap;
    /**
     * When true, the save handler passes bitmap into DiaVuelo; when false it passes null.
     */
    boolean cambioFoto = false;

    //Fecha seleccionada
    Calendar calendar;
    /**
     * Index 0 is Sunday because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, which
     * is why lookups subtract 1; a Wednesday gives 4, so index 3 (miercoles).
     */
    String[] diasSemana;
    /**
     * Moment of the flight; the save handler refreshes it from calendar and stores its
     * milliseconds in the entry.
     */
    Date fecha;
    private String diaSemana = "";
    //Formato fecha
    private int min = 0; private int hour=0; private int day = 1; private int month = 0; private int year = 2000;

    /**
     * Date and time are TextViews that open pickers on click. Their text is only ever set in code,
     * and the watcher still sees those changes.
     */
    TextView vFechaSel, vTimeSel;
    EditText vNomSel, vPreySel, vComSel, vFoodSel, vIDSel, vClimSel, vDirSel, vVelSel, vAlturaSel,vMinSel,vSecSel,
            vPIniSel, vPFinSel, vLatSel, vLonSel, vPicaSel, vVelhorSel, vTempSel, vBarSel;
    Button vGPSbutton;
    Button vSaveButton;

    // Métodos para un nuevo diario de vuelo.
    // TimePickerDialog
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        // The date fields are written as well as the time, so calendar holds the full chosen
        // moment even if the date picker was never used.
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            min = selectedMinute;
            // set current time into output textview
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH,month);
            calendar.set(Calendar.DAY_OF_MONTH,day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            fecha = calendar.getTime();
            // Pads to two digits, so 9:05 shows as "09:05". This setText goes through changeText
            // and enables save.
            vTimeSel.setText(String.format("%02d", hour)+ ":" +String.format("%02d", min));
        }
    };

    //DatePickerDialog
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // The picker's month is zero-based: selectedMonth 2 is March and is shown as 3. Hour and
        // minute are reapplied so that changing the date keeps the chosen time.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            day = selectedDay;
            month = selectedMonth;
            year = selectedYear;
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH,month);
            calendar.set(Calendar.DAY_OF_MONTH,day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            fecha = calendar.getTime();
            // The weekday name is looked up again only after calendar holds the new date.
            diaSemana = diasSemana[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            vFechaSel.setText( diaSemana + ", " +selectedDay + " / " + (selectedMonth + 1) + " / " + selectedYear);
        }
    };

    // TextWatcher que indica cuando se ha producido un cambio en algunos valores
    private TextWatcher changeText = new TextWatcher(){

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {;};
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Fires for every watched view, including text set in code by the pickers and the focus
        // listeners. The listeners are attached only after loadBundle, so prefilling a stored
        // entry does not count as a change.
        public void afterTextChanged(Editable s) {
            cambio=true; vSaveButton.setEnabled(true);
            Log.w("Diario","Valor cambiado");
        }
    };

    // Texto de un campo numérico; vacío cuenta como 0, el valor por defecto del layout
    private static String numero(EditText campo) {
        // Only an empty string is replaced. Spaces or other non-numeric text pass through
        // unchanged, and the caller's parse call decides what happens with them.
        String texto = campo.getText().toString();
        return texto.isEmpty() ? "0" : texto;
    }

    /**
     * The order of steps matters. Views are looked up first, then calendar is set to now and
     * shown. loadBundle may then replace those values with a stored entry. Watchers are attached
     * only after that, and the save button starts disabled.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dia_vuelo);
        setupDrawerLayout(); // before the toolbar: its up button stays with onOptionsItemSelected
        setupToolbar();

        // Desactivamos la opción de rotar la pantalla.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // GUARDAMOS LOS DIAS DE LA SEMANA EN UN ARRAY
        diasSemana=new String[] {
                getResources().getString(R.string.domingo),
                getResources().getString(R.string.lunes),
                getResources().getString(R.string.martes),
                getResources().getString(R.string.miercoles),
                getResources().getString(R.string.jueves),
                getResources().getString(R.string.viernes),
                getResources().getString(R.string.sabado)};
        // Cargamos todos los botones que se pueden clickar
        vSaveButton = (Button) findViewById(R.id.vSaveButton);
        // Its click handler only shows a message; it does not read a location.
        vGPSbutton = (Button) findViewById(R.id.vGPSbutton);

        // Cargamos las tablas con datos
        vFechaSel= (TextView) findViewById(R.id.vFechaSel);
        vTimeSel= (TextView) findViewById(R.id.vTimeSel);
        vNomSel= (EditText) findViewById(R.id.vNomSel);
        vPIniSel= (EditText) findViewById(R.id.vPIniSel);
        vPFinSel= (EditText) findViewById(R.id.vPFinSel);
        vAlturaSel= (EditText) findViewById(R.id.vAlturaSel);
        vMinSel= (EditText) findViewById(R.id.vMinSel);
        vSecSel= (EditText) findViewById(R.id.vSecSel);
        vPreySel= (EditText) findViewById(R.id.vPreySel);
        vComSel= (EditText) findViewById(R.id.vComSel);
        vFoodSel= (EditText) findViewById(R.id.vFoodSel);
        vIDSel= (EditText) findViewById(R.id.vIDSel);
        vClimSel= (EditText) findViewById(R.id.vClimSel);
        vDirSel= (EditText) findViewById(R.id.vDirSel);
        vVelSel= (EditText) findViewById(R.id.vVelSel);
        vPicaSel= (EditText) findViewById(R.id.vPicaSel);
        vVelhorSel= (EditText) findViewById(R.id.vVelhorSel);
        vTempSel= (EditText) findViewById(R.id.vTempSel);
        vBarSel= (EditText) findViewById(R.id.vBarSel);
        vLatSel= (EditText) findViewById(R.id.vLatSel);
        vLonSel= (EditText) findViewById(R.id.vLonSel);
        // Añadimos la imagen
        addPhoto = (ImageView) findViewById(R.id.addPhoto);
        // Método para seleccionar todo el texto que hay en la tabla
        vNomSel.setSelectAllOnFocus(true);
        vPIniSel.setSelectAllOnFocus(true);
        vPFinSel.setSelectAllOnFocus(true);
        vAlturaSel.setSelectAllOnFocus(true);
        vMinSel.setSelectAllOnFocus(true);
        vSecSel.setSelectAllOnFocus(true);
        vPreySel.setSelectAllOnFocus(true);
        vComSel.setSelectAllOnFocus(true);
        vFoodSel.setSelectAllOnFocus(true);
        vIDSel.setSelectAllOnFocus(true);
        vClimSel.setSelectAllOnFocus(true);
        vDirSel.setSelectAllOnFocus(true);
        vVelSel.setSelectAllOnFocus(true);
        vPicaSel.setSelectAllOnFocus(true);
        vTempSel.setSelectAllOnFocus(true);
        vVelhorSel.setSelectAllOnFocus(true);
        vLatSel.setSelectAllOnFocus(true);
        vLonSel.setSelectAllOnFocus(true);
        vBarSel.setSelectAllOnFocus(true);

        // calendar and fecha must be non-null before loadBundle, which calls fecha.setTime and
        // calendar.setTime when editing an entry.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        diaSemana=diasSemana[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        fecha = calendar.getTime();
        // hour and min also seed the time picker in onCreateDialog.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        vTimeSel.setText(String.format("%02d", hour)+ ":" +
                String.format("%02d", min));
        // Month is shown one-based, for the same zero-based reason as in onDateSet.
        vFechaSel.setText( diaSemana + ", " +day + " / " + (month + 1) + " / " + year);
        //Cargar la información (Actualizar datos existentes)
        loadBundle();

        // Activación del textChanged para nuevos elementos
        vNomSel.addTextChangedListener(changeText);
        // The two TextViews are watched so that picker changes also enable save.
        vFechaSel.addTextChangedListener(changeText);
        vTimeSel.addTextChangedListener(changeText);
        vPIniSel.addTextChangedListener(changeText);
        vPFinSel.addTextChangedListener(changeText);
        vAlturaSel.addTextChangedListener(changeText);
        vMinSel.addTextChangedListener(changeText);
        vSecSel.addTextChangedListener(changeText);
        vPreySel.addTextChangedListener(changeText);
        vComSel.addTextChangedListener(changeText);
        vFoodSel.addTextChangedListener(changeText);
        vIDSel.addTextChangedListener(changeText);
        vClimSel.addTextChangedListener(changeText);
        vDirSel.addTextChangedListener(changeText);
        vVelSel.addTextChangedListener(changeText);
        vPicaSel.addTextChangedListener(changeText);
        vTempSel.addTextChangedListener(changeText);
        vVelhorSel.addTextChangedListener(changeText);
        vLatSel.addTextChangedListener(changeText);
        vLonSel.addTextChangedListener(changeText);
        vBarSel.addTextChangedListener(changeText);

        vGPSbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),  getResources().getString(R.string.newFunctionPhoto), Toast.LENGTH_LONG).show();
            }
        });


        // Starts disabled, so a form that has not been touched cannot be saved. It is enabled by
        // changeText or by a new photo.
        vSaveButton.setEnabled(false);
        /* Pulsar el botón de "GUARDAR".
        Muestra información de la tabla, la guarda y establece un nuevo fichero con los datos
        */
        vSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before any writing, whatever the outcome of the storage steps below.
                cambio=false;
                vSaveButton.setEnabled(false);

                // Carga los valores de la tabla
                String nombre=vNomSel.getText().toString();
                String presa=vPreySel.getText().toString();
                String lance=vComSel.getText().toString();
                String alimentacion=vFoodSel.getText().toString();
                String clima=vClimSel.getText().toString();
                String direccionViento=vDirSel.getText().toString();
                // An empty numeric field is read as 0 (numero), the default of the layout and of
                // the model.
                int velocidadViento=Integer.parseInt(numero(vVelSel));
                int id=Integer.parseInt(numero(vIDSel));
                int altura=Integer.parseInt(numero(vAlturaSel));
                int velocidadHorizontal=Integer.parseInt(numero(vVelhorSel));
                int temperatura=Integer.parseInt(numero(vTempSel));
                int barometro=Integer.parseInt(numero(vBarSel));
                double latitud=Double.parseDouble(numero(vLatSel));
                double longitud=Double.parseDouble(numero(vLonSel));
                float pesoInicial=Float.parseFloat(numero(vPIniSel));
                float pesoFinal=Float.parseFloat(numero(vPFinSel));
                // Flight time is stored in seconds: 2 min and 15 s give 2 * 60 + 15 = 135.
                int tiempoVuelo= (Integer.parseInt(numero(vMinSel)) *60) + Integer.parseInt(numero(vSecSel));
                int velocidadPicado=Integer.parseInt(numero(vPicaSel));

                //Recibimos la fecha.
                fecha = calendar.getTime();

                //Creamos modelo del vuelo con los datos si existe foto
                if (cambioFoto){
                    actual = new DiaVuelo(nombre, bitmap, alimentacion, presa, lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal,
                            temperatura, barometro, altura, id, tiempoVuelo, pesoInicial, pesoFinal, fecha.getTime(), latitud, longitud);
                }
                else{
                    // Crea un vuelo en blanco sin una foto
                    actual = new DiaVuelo(nombre, null, alimentacion, presa, lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal,
                            temperatura, barometro, altura, id, tiempoVuelo, pesoInicial, pesoFinal, fecha.getTime(), latitud, longitud);
                }
                // Writing happens only with the storage permission and a MEDIA_MOUNTED state.
                // Read-only or other states, a missing permission and an IOException all end in
                // the same noPermission toast.
                if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                    String estado = Environment.getExternalStorageState();
                    boolean sdDisponible = false;
                    boolean sdAccesoEscritura = false;
                    // Verificamos que la memoria externa(Sdcard) este
                    //montada y podamos escribir en ella
                    if (estado.equals(Environment.MEDIA_MOUNTED)) {
                        sdDisponible = true;
                        sdAccesoEscritura = true;
                    } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        sdDisponible = true;
                        sdAccesoEscritura = false;
                    } else {
                        //resto de estados...
                        sdDisponible = false;
                        sdAccesoEscritura = false;
                    }

                    if (sdDisponible && sdAccesoEscritura) {
                        File ruta_sd = getExternalFilesDir(null);
                        File nuevoFichero = new File(ruta_sd, "journals" + File.separator + pajaro + File.separator + actual.getFecha() + "@" + actual.getId() + "@" + actual.getNombre() + ".json");
                        try {
                            // For a new entry fichero is null and nothing is deleted. Afterwards
                            // fichero points at the new file, so a second save in the same session
                            // replaces it rather than adding another.
                            if (fichero != null) fichero.delete(); // the edited entry's old file
                            fichero = nuevoFichero;
                            if (!nuevoFichero.exists()) {
                                nuevoFichero.createNewFile();
                            }
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            String json = gson.toJson(actual);
                            // FileWriter truncates the file, so the JSON replaces any earlier
                            // content.
                            FileWriter fw = new FileWriter(nuevoFichero);
                            fw.write(json);
                            fw.flush();
                            fw.close();
                            // camera is the flag returned with the picked bitmap. Only when it is
                            // set is a JPEG copy with the same base name written to the shared
                            // Pictures directory.
                            if (camera){
                                FileOutputStream out = null;
                                try {
                                    File image = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + File.separator + actual.getFecha() + "@" + actual.getId() + "@" + actual.getNombre() + ".jpeg");
                                    if(!image.exists()){
                                        image.createNewFile();
                                    }
                                    out = new FileOutputStream(image);
                                    // Quality 100 is the highest JPEG quality setting.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (Exception e) {
                                    // A failure while writing the image is only printed; the JSON
                                    // written above stays on disk.
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                }
                // Logged even when nothing was written; actual was built before any storage check.
                Log.w("Actual", actual.toString());
            }
        });

        // Ventana flotante que permite seleccionar la hora.
        vTimeSel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Id 1 is handled in onCreateDialog as the time picker.
                showDialog(1);
            }
        });

        // Ventana flotante que permite seleccionar la fecha.
        vFechaSel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Id 2 is handled in onCreateDialog as the date picker.
                showDialog(2);
            }
        });

        // Pasa los segundos que sobran de 59 a los minutos y formatea con dos dígitos
        vSecSel.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                // The setText calls here go through changeText, so leaving this field enables save
                // even when its value is unchanged.
                if(!hasFocus){
                    // Seconds of 60 or more are carried into minutes: 75 s with 1 min becomes 15 s
                    // and 2 min. An empty field counts as 0 and is shown as 00.
                    int seg = Integer.parseInt(numero(vSecSel));
                    if (seg >= 60){
                        int minExtra = seg / 60;
                        seg = seg % 60;
                        vSecSel.setText(String.format("%02d", seg));
                        vMinSel.setText(String.format("%02d", Integer.parseInt(numero(vMinSel)) + minExtra));
                    } else{
                        vSecSel.setText(String.format("%02d", Integer.parseInt(numero(vSecSel))));
                        vMinSel.setText(String.format("%02d", Integer.parseInt(numero(vMinSel))));
                    }
                }
            }
        });

        // Formatea minutos y segundos con dos dígitos
        vMinSel.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                // As with the seconds field, these setText calls mark the entry as changed.
                if(!hasFocus){
                    // Pads both fields to two digits, so 5 becomes 05 and an empty field 00.
                    vSecSel.setText(String.format("%02d", Integer.parseInt(numero(vSecSel))));
                    vMinSel.setText(String.format("%02d", Integer.parseInt(numero(vMinSel))));
                }
            }
        });
        // Abrimos el selector de imagen para una nueva foto
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back in onActivityResult under PICK_IMAGE_ID.
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(getBaseContext());
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
            }
        });
    }

    // Carga los valores de la mochila del intent en un nuevo vuelo
    private void loadBundle(){
        // Cargar datos del intent
        Bundle b =getIntent().getExtras();
        // The intent must carry extras: "pajaro" always, and "nombre" plus the other entry fields
        // when an existing entry is being edited.
        pajaro = b.getString("pajaro");
        boolean cargoFoto = true;
        // A true "bitmap" extra means the photo is read from temp.png in the external files
        // directory. If the permission or mount check fails, bitmap stays null and cargoFoto stays
        // true.
        if (b.getBoolean("bitmap")) {
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                String estado = Environment.getExternalStorageState();
                boolean sdDisponible = false;
                boolean sdAccesoEscritura = false;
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

                if (sdDisponible && sdAccesoEscritura) {
                    File ruta_sd = getExternalFilesDir(null);
                    File f = new File(ruta_sd, "temp.png");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 decodes the image at full 32-bit colour.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try (FileInputStream in = new FileInputStream(f)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        cambioFoto = true; // the entry keeps its photo when saved again
                    } catch (FileNotFoundException e) {
                        // A missing temp.png falls back to the default drawable and leaves
                        // cambioFoto false, so a later save stores no photo.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo);
                    } catch (IOException e) {
                        e.printStackTrace(); // only closing failed: the photo was read
                    }
                }
            }
        } else {
            // Without a stored photo, the default drawable is shown, and cargoFoto false makes the
            // form display this bitmap rather than the entry's.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo);
            cargoFoto = false;
        }

        vNomSel.setText(pajaro);

        // A non-null "nombre" extra marks an existing entry. A NullPointerException anywhere in
        // this block is logged, and the rest of the prefill is skipped.
        try {
            if (b.getString("nombre") != null) {
                String nombre = b.getString("nombre");
                String presa = b.getString("presa");
                String lance = b.getString("lance");
                String alimentacion = b.getString("alimentacion");
                String clima = b.getString("clima");
                String direccionViento = b.getString("direccionViento");
                int velocidadViento = b.getInt("velocidadViento");
                int id = b.getInt("id");
                int altura = b.getInt("altura");
                // Weights arrive as double extras and are narrowed to float to match the model.
                float pesoInicial = (float) b.getDouble("pesoInicial");
                float pesoFinal = (float) b.getDouble("pesoFinal");
                int tiempoVuelo = b.getInt("tiempoVuelo");
                int velocidadPicado = b.getInt("velocidadPicado");
                int temperatura = b.getInt("temperatura");
                int velocidadHorizontal = b.getInt("velocidadHorizontal");
                int barometro = b.getInt("barometro");
                double latitud = b.getDouble("latitud");
                double longitud = b.getDouble("longitud");
                // Reuses the fecha object created in onCreate and sets it to the stored
                // milliseconds.
                fecha.setTime(b.getLong("fecha"));
                // bitmap here is the temp.png photo, the default drawable, or null, depending on
                // the branch taken above.
                actual = new DiaVuelo(nombre, bitmap, alimentacion, presa, lance, clima, direccionViento, velocidadViento, velocidadPicado, velocidadHorizontal,
                        temperatura, barometro, altura, id, tiempoVuelo, pesoInicial, pesoFinal, fecha.getTime(), latitud, longitud);
                if (actual != null) {
                    // Splits the stored seconds: 135 gives 2 min and 15 s. The values are shown
                    // without padding until a focus listener formats them.
                    int min = actual.getTiempoVuelo() / 60;
                    int seg = actual.getTiempoVuelo() % 60;
                    vNomSel.setText(actual.getNombre());
                    vPIniSel.setText(Float.toString(actual.getPesoInicial()));
                    vPFinSel.setText(Float.toString(actual.getPesoFinal()));
                    vAlturaSel.setText(Integer.toString(actual.getAltura()));
                    vMinSel.setText(Integer.toString(min));
                    vSecSel.setText(Integer.toString(seg));
                    vPreySel.setText(actual.getPresa());
                    vComSel.setText(actual.getLance());
                    vFoodSel.setText(actual.getAlimentacion());
                    vIDSel.setText(Integer.toString(actual.getId()));
                    vClimSel.setText(actual.getClima());
                    vDirSel.setText(actual.getDireccionViento());
                    vVelSel.setText(Integer.toString(actual.getVelocidadViento()));
                    vPicaSel.setText(Integer.toString(actual.getVelocidadPicado()));
                    vTempSel.setText(Integer.toString(actual.getTemperatura()));
                    vVelhorSel.setText(Integer.toString(actual.getVelocidadHorizontal()));
                    vBarSel.setText(Integer.toString(actual.getBarometro()));
                    vLatSel.setText(Double.toString(actual.getLatitud()));
                    vLonSel.setText(Double.toString(actual.getLongitud()));
                    if (cargoFoto) {
                        addPhoto.setImageBitmap(actual.getImageBitmap());
                    } else {
                        addPhoto.setImageBitmap(bitmap);
                    }
                    // calendar and the date fields are reset to the stored moment so the pickers
                    // open on it and an unchanged save keeps it.
                    calendar.setTime(fecha);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    diaSemana = diasSemana[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                    fecha = calendar.getTime();
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    // this.min is needed because the local min declared above hides the field.
                    this.min = calendar.get(Calendar.MINUTE);
                    vTimeSel.setText(String.format("%02d", hour) + ":" + String.format("%02d", this.min));
                    vFechaSel.setText(diaSemana + ", " + day + " / " + (month + 1) + " / " + year);
                }
                // Rebuilds the path of the stored file in the same folder the save handler writes
                // to, so the next save deletes it. Without writable storage fichero stays null and
                // nothing is deleted on save.
                if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String estado = Environment.getExternalStorageState();
                    boolean sdDisponible = false;
                    boolean sdAccesoEscritura = false;
                    if (estado.equals(Environment.MEDIA_MOUNTED)) {
                        sdDisponible = true;
                        sdAccesoEscritura = true;
                    } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        sdDisponible = true;
                        sdAccesoEscritura = false;
                    } else {
                        //resto de estados...
                        sdDisponible = false;
                        sdAccesoEscritura = false;
                    }

                    if (sdDisponible && sdAccesoEscritura) {
                        File ruta_sd = getExternalFilesDir(null);
                        fichero = new File(ruta_sd, "journals" + File.separator + pajaro + File.separator + b.getString("fichero"));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noPermission), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        catch (NullPointerException e) {
            Log.w("Error", e.getMessage());
        }
    }

    // Creamos la barra de herramientas.
    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.re_toolbar);
        // The home-as-up arrow set below arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Configura los parametros del drawer
    private void setupDrawerLayout(){
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Every drawer item is passed to selectDrawerItem; returning true marks the item as
        // selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

    }

    //Controla los eventos del boton atras respecto a los elementos del ActionBar y del Drawer
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With unsaved changes, up asks through dialogExit. Otherwise it reopens DiarioActivity
        // for the same bird with its drawer open and finishes this screen so it leaves the back
        // stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(cambio){
                    dialogExit();
                } else {
                    Intent intent = new Intent(getApplicationContext(),DiarioActivity.class);
                    Bundle b = new Bundle();
                    b.putString("pajaro", pajaro);
                    b.putBoolean("OpenDrawer",true);
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Controlan los eventos del Drawer
    private void selectDrawerItem(MenuItem menuItem) {
        // Most items open another screen and finish this one. The diary item only closes the
        // drawer, and unmatched ids go to MainActivity.
        switch(menuItem.getItemId()) {
            case R.id.drawer_user:
                Intent intent0 = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent0);
                finish();
                break;
            case R.id.drawer_live:
                // With mode 1, Bluetooth must be enabled before LiveMode opens; otherwise
                // ConfirmDialog asks first.
                if (mode == 1) {
                    if (!bluetooth.isBluetoothEnabled()){
                        ConfirmDialog();

                    } else {
                        Intent intent = new Intent(getApplicationContext(),LiveMode.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(),LiveMode.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.drawer_recorded:
                Intent intent2 = new Intent(getApplicationContext(),TrainingMode.class);
                startActivity(intent2);
                finish();
                break;
            case R.id.drawer_diary:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_settings:
                Intent intent4 = new Intent(getApplicationContext(),Settings.class);
                startActivity(intent4);
                finish();
                break;
            case R.id.drawer_backup:
                Intent intent5 = new Intent(getApplicationContext(),BackupActivity.class);
                startActivity(intent5);
                finish();
                break;
            case R.id.drawer_info:
                Intent intent6 = new Intent(getApplicationContext(),Info.class);
                startActivity(intent6);
                finish();
                break;
            default:
                Intent intent7 = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent7);
                finish();
                break;
        }
    }

    // Cuando se sale de un vuelo con cambios sin salvar.
    public void dialogExit(){
        // Yes saves and then leaves, No leaves without saving, and the neutral button closes the
        // dialog and keeps editing. The title is the literal text "Exit", not a string resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit")
                .setMessage(R.string.leaveDiaryMode)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // performClick runs the save handler synchronously, so the file is written
                        // before the activity finishes.
                        vSaveButton.performClick();
                        Intent intent = new Intent(getApplicationContext(), DiarioActivity.class);
                        Bundle b = new Bundle();
                        b.putString("pajaro", pajaro);
                        b.putBoolean("OpenDrawer",true);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), DiarioActivity.class);
                        Bundle b = new Bundle();
                        b.putString("pajaro", pajaro);
                        b.putBoolean("OpenDrawer",true);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNeutralButton(R.string.keepApp, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    //Acción del boton Atras sobre el layout activo
    @Override
    public void onBackPressed(){
        // Same routing as the toolbar's up button in onOptionsItemSelected.
        if(cambio){
            dialogExit();
        } else {
            Intent intent = new Intent(getApplicationContext(),DiarioActivity.class);
            Bundle b = new Bundle();
            b.putString("pajaro", pajaro);
            b.putBoolean("OpenDrawer",true);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
    }

    //Pide activar el bluetooth
    public void ConfirmDialog(){
        // Yes enables Bluetooth and starts LiveMode without finishing this activity, unlike the
        // drawer path that opens LiveMode directly. No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bluetooth.enable();
                        Intent intent = new Intent(getApplicationContext(),LiveMode.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }
    // Creamos pop-up para el calendario
    @Override
    protected Dialog onCreateDialog(int id) {
        // The ids match the showDialog calls in onCreate. The time picker uses 24-hour mode and
        // the date picker a zero-based month, and any other id returns null.
        switch (id) {
            case 1:
                // set time picker as current time
                return new TimePickerDialog(this, timePickerListener, hour, min,true);
            case 2:
                return new DatePickerDialog(this, datePickerListener, year, month,day );
        }

        return null;
    }
    /**
     * Set from the chooser result and read by the save handler to decide whether to write the
     * JSON-named JPEG copy.
     */
    private Boolean camera = false;
    // Al hacer click para obtener una nueva imagen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE_ID:
                // When the pair's first value is null, state stays as it was. A picked image
                // replaces bitmap, marks the entry changed and sets cambioFoto so the next save
                // stores it.
                Pair<Bitmap, Boolean> par = ImagePicker.getImageFromResult(this, resultCode, data);
                if (par.first!=null) {
                    bitmap = par.first; camera = par.second;
                    addPhoto.setImageBitmap(bitmap);
                    cambioFoto = true;
                    cambio = true;
                    vSaveButton.setEnabled(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
