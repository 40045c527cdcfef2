/*
 * Displays one stored flight session, looked up in Realm by the long "id" extra, as summary
 * maxima, an altitude chart and an X/Y/Z accelerometer chart. Each series is parsed from the
 * per-point text fields getmAlturas and getmSensores. It also writes per-session TXT and KML files
 * into the external files directory, zips them into internal storage and shares them through a
 * FileProvider; a missing KML leads to a ClienteRestMaps request instead. abrirMapa, sendKml and
 * showEdit take an altitude, keep it in alturaGoogle and derive kmlOffset from the first point's
 * altitude before the KML is written, either directly by generarFicheroKML or by the background
 * task regenKml. Fields set in onCreate (sesion, puntos, files, sessionOffset, alturaPorMetro, the
 * unit strings) are read by every later handler, so onCreate must run first.
 */
package com.galsavel.myflight2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.Backup.Ficheros;
import com.galsavel.myflight2.Backup.bdPunto;
import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.Backup.bdString;
import com.galsavel.myflight2.Backup.bdUserGPS;
import com.galsavel.myflight2.Rest.ClienteRestMaps;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Grafica extends AppCompatActivity implements Serializable {
    TextView tvMaxClimbing;
    TextView tvMaxPitch;
    TextView tvDescMaxPitch;
    TextView tvMaxSpeed;
    TextView tvMaxStoop;
    ImageView imEarth;
    ImageView imEdit, imShare;
    ImageView imSimulation;
    /**
     * Two absolute paths set in onCreate: index 0 is the session's KML file and index 1 its TXT
     * file, both in the external files directory; showPopup, sendFile and the simulation button
     * index into it.
     */
    String[] files;
    /**
     * Zip path in internal storage (getFilesDir), rebuilt on every sendFile call and deleted in
     * onActivityResult.
     */
    String zipAbsoluto;
    /**
     * Most recent regenKml task, started by DialogOffset or abrirMapa.
     */
    regenKml asincrono;

    Long id;
    String strID;
    bdSession sesion;
    RealmList<bdPunto> puntos;
    ArrayList<Entry> entries;
    float vMax, aMax;
    LineDataSet lineaAltura;
    LineData data;
    ArrayList<String> labelx; //eje de abcisas
    ArrayList<String> labelPitch;
    /**
     * Altitude handed in through abrirMapa, showEdit or generarFicheroKML and compared with the
     * first point's altitude to get kmlOffset; zero until one of them runs.
     */
    int alturaGoogle = 0;
    EditText edittext, etPitchOffset;
    /**
     * Text from the offset dialog, with any leading minus sign stripped off before parsing.
     */
    String YouEditTextValue;
    AlertDialog.Builder alert;
    public ProgressDialog pDialog;
    String uAltura, uVelocidad, uAscenso;
    /**
     * Session altitude offset subtracted from the charted altitudes and from the maximum shown in
     * tvMaxPitch while viewOffest is true.
     */
    Integer sessionOffset;
    /**
     * Set when the offset dialog input fails to parse, which skips the KML rewrite.
     */
    boolean error = false;
    /**
     * True while the altitude chart shows offset-corrected values; each tap on tvMaxPitch flips it
     * and calls UpdatePitch.
     */
    boolean viewOffest = true;
    /**
     * Altitude added to every KML coordinate and label height; set by DialogOffset, abrirMapa and
     * generarFicheroKML and read by regenKml on its worker thread.
     */
    Integer kmlOffset = 0;
    /**
     * Divisor applied to stored altitudes before they go into KML: 3.28084 when the session format
     * is 2, otherwise 1, so a stored 328 in format 2 becomes round(328 / 3.28084) = 100.
     */
    float alturaPorMetro = 1;
    /**
     * Chosen by the share popup before a map request: sendKml shares the zip of both files when
     * true and the KML alone when false.
     */
    public boolean both;


    /**
     * Opens the share menu. The KML and both choices start a ClienteRestMaps request for the first
     * point's coordinates when the KML file does not exist yet, and nothing is sent from here in
     * that case; sendKml later reads both to decide what to send. Otherwise the file or zip goes
     * straight to sendFile. The session must have at least one point.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menushare, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_kml:
                        File kml = new File(files[0]);
                        if (!kml.exists()) {
                            ClienteRestMaps clienteMaps = new ClienteRestMaps(Grafica.this, sesion.getPuntos().get(0).getLat(), sesion.getPuntos().get(0).getLon(), false);
                            clienteMaps.execute();
                            both = false;
                        } else {
                            sendFile(1, zipAbsoluto, files);
                        }
                        return true;
                    case R.id.menu_txt:
                        File txt = new File(files[1]);
                        if (!txt.exists()) {
                            // The TXT is written synchronously, so sendFile below finds it unless
                            // external storage was not writable, in which case nothing is shared.
                            generarFicheroTXT();
                        }
                        sendFile(2, zipAbsoluto, files);
                        return true;
                    case R.id.menu_both:
                        File kml2 = new File(files[0]);
                        File txt2 = new File(files[1]);
                        if (!txt2.exists()) {
                            // The TXT is made first so that the zip packs both files, whether it
                            // is sent right away or later from sendKml.
                            generarFicheroTXT();
                        }
                        if (!kml2.exists()) {
                            ClienteRestMaps clienteMaps = new ClienteRestMaps(Grafica.this, sesion.getPuntos().get(0).getLat(), sesion.getPuntos().get(0).getLon(), false);
                            clienteMaps.execute();
                            both = true;
                        } else {
                            // Type 0 shares the zip that sendFile rebuilds from both paths.
                            sendFile(0, zipAbsoluto, files);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }


    /**
     * Sends the files as they are and does not generate missing ones, unlike the showPopup
     * listener; unknown items fall through to onOptionsItemSelected.
     */
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_kml:
                sendFile(1, zipAbsoluto, files);
                break;
            case R.id.menu_txt:
                sendFile(2, zipAbsoluto, files);
                break;
            case R.id.menu_both:
                sendFile(0, zipAbsoluto, files);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Loads the session, fixes file paths and units, fills the maxima texts, parses every point
     * into the two charts, and wires the image buttons and the tvMaxPitch toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grafica);

        tvMaxClimbing = (TextView) findViewById(R.id.tvMaxClimbing);
        tvMaxPitch = (TextView) findViewById(R.id.tvMaxPitch);
        tvMaxSpeed = (TextView) findViewById(R.id.tvMaxSpeed);
        tvMaxStoop = (TextView) findViewById(R.id.tvMaxStoop);
        tvDescMaxPitch = (TextView) findViewById(R.id.tvDescMaxPitch);

        imEarth = (ImageView) findViewById(R.id.imEarth);
        imEdit = (ImageView) findViewById(R.id.imEdit);
        imShare = (ImageView) findViewById(R.id.imShare);
        imSimulation = (ImageView) findViewById(R.id.imSimulation);

        final LineChart chartPitch = (LineChart) findViewById(R.id.chartPitch);
        final LineChart chartAcelerometro = (LineChart) findViewById(R.id.chartAcelerometro);

        // getSupportActionBar can return null when the theme has no action bar; the resulting
        // exception is ignored and the layout shows as is.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        Intent intent = getIntent();
        // A missing extra yields id 0; the query below expects a session with the given id to
        // exist.
        id = intent.getLongExtra("id", 0L);
        strID = id.toString();

        Realm realm = getRealm();
        // Filters on the id field; first() takes the single expected match.
        RealmResults<bdSession> resultado = realm.where(bdSession.class).equalTo("id", id.longValue()).findAll();
        sesion = resultado.first();
        puntos = sesion.getPuntos();
        // KML and TXT go to the app's external files directory, while the zip goes to internal
        // storage.
        String rutaAbsoluta = getExternalFilesDir(null).toString() + "/";

        final String nombreKML = strID + ".kml";
        String nombreTXT = strID + ".txt";


        files = new String[2];
        zipAbsoluto = getFilesDir().toString() + "/" + strID + ".zip";

        files[0] = rutaAbsoluta + nombreKML;
        files[1] = rutaAbsoluta + nombreTXT;

        sessionOffset = sesion.getOffsetAltura();

        final Integer formato = sesion.getFormato();
        // Format 2 switches the labels to feet, miles per hour and feet per second and sets the
        // KML divisor; every other value keeps metric labels and divisor 1.
        if (formato == 2) {
            uAltura = "ft";
            uVelocidad = "Mi/h";
            uAscenso = "ft/s";
            alturaPorMetro = 3.28084f;
        } else {
            uAltura = "m";
            uVelocidad = "Km/h";
            uAscenso = "m/s";
        }

        // The integer subtraction happens before concatenation: a maximum of 1523.6 with offset 24
        // gives 1524 - 24 = 1500, shown as "1500m".
        tvMaxPitch.setText(Math.round(sesion.getMaxAltura()) - sessionOffset + uAltura);
        tvMaxStoop.setText(Math.round(sesion.getMaxStoopSpeed()) + uVelocidad);
        tvMaxSpeed.setText(Math.round(sesion.getMaxSpeed()) + uVelocidad);
        tvMaxClimbing.setText(Math.round(sesion.getMaxClimbingRate()) + uAscenso);

        entries = new ArrayList<>();
        ArrayList<Entry> x = new ArrayList<>();
        ArrayList<Entry> y = new ArrayList<>();
        ArrayList<Entry> z = new ArrayList<>();
        labelx = new ArrayList<>();
        labelPitch = new ArrayList<>();

        // contadorLabel counts completed x/y/z triples for labelling; control picks which axis the
        // next sensor token feeds (1 = x, 2 = y, 3 = z); contadorControl is the accelerometer
        // x-index; startOffset stays false only while the first point is handled.
        int contadorLabel = 1;
        int control = 1;
        int contadorControl = 0;
        boolean startOffset = false;

        // LabelAltimetros cycles for the altitude labels and contadorAltimetro is the altitude
        // x-index; both carry across points.
        int LabelAltimetros = 1;
        int contadorAltimetro = 0;

        // The first point adds only its last altimeter reading and its last sensor triple; each
        // later point adds all of its readings and triples, so chart length depends on how many
        // samples each point holds.
        for (int i = 0; i < puntos.size(); i++) {
            String altimetro = puntos.get(i).getmAlturas();
            // Readings are underscore-separated floats: "101.5_102.0_102.4" gives three values. A
            // non-numeric reading throws from parseFloat, which is not caught here.
            StringTokenizer altimetrizer = new StringTokenizer(altimetro, "_");
            int sizeAltimetrizer = altimetrizer.countTokens();
            Float[] altimetros = new Float[sizeAltimetrizer];
            for (int k = 0; k < sizeAltimetrizer; k++) {
                altimetros[k] = Float.parseFloat(altimetrizer.nextToken());
            }

            String sensores = puntos.get(i).getmSensores();
            // A dash right after a digit becomes a space, so dashes act as separators while a
            // minus sign after a space or another dash stays with its number: "12-34--5" becomes
            // "12 34 -5".
            StringTokenizer tokenizer = new StringTokenizer(sensores.replaceAll("(\\d)-", "$1 "), " ");
            int size = tokenizer.countTokens();
            Integer valor;
            String[] axis = new String[size];


            if (startOffset) {
                for (int k = 0; k < sizeAltimetrizer; k++) { //Altimetros
                    entries.add(new Entry(altimetros[k] - sessionOffset, contadorAltimetro));
                    // Pre-incrementing from 1 labels every fourth reading with the point's time
                    // and leaves the others blank, which keeps labelPitch the same length as
                    // entries.
                    if (++LabelAltimetros == 5) {
                        labelPitch.add(puntos.get(i).getTiempo());
                        LabelAltimetros = 1;
                    } else {
                        labelPitch.add("");
                    }
                    contadorAltimetro++;
                }
                for (int j = 0; j < size; j++) { //acelerometro
                    axis[j] = tokenizer.nextToken();
                    // A token that does not parse is charted as 0 instead of aborting the screen.
                    try {
                        valor = Integer.parseInt(axis[j]);
                    } catch (NumberFormatException e) {
                        valor = 0;
                    }

                    // Tokens feed x, y and z in turn. control and contadorControl persist across
                    // points, so a point whose token count is not a multiple of three leaves a
                    // partial triple that the next point completes.
                    if (control == 1) {
                        x.add(new Entry(valor, contadorControl));
                        control++;
                    } else if (control == 2) {
                        y.add(new Entry(valor, contadorControl));
                        control++;
                    } else if (control == 3) {
                        z.add(new Entry(valor, contadorControl));
                        contadorControl++;
                        control = 1;
                        // contadorLabel rises once per full triple, so with the check below every
                        // fourth triple gets the point's time.
                        contadorLabel++;
                    }

                    // Each x, y, z sample takes one index and one label, added once its z is in.
                    if (control == 1 && contadorLabel == 5) {
                        labelx.add(puntos.get(i).getTiempo());
                        contadorLabel = 1;
                    } else if (control == 1) {
                        labelx.add("");
                    }
                }

            } else {
                // Only the newest reading of the first point is charted. At least one reading is
                // needed, since index sizeAltimetrizer - 1 would otherwise be -1.
                entries.add(new Entry(altimetros[sizeAltimetrizer - 1] - sessionOffset, contadorAltimetro));
                contadorAltimetro++;
                labelPitch.add(puntos.get(i).getTiempo());
                LabelAltimetros = 1;


                for (int j = 0; j < size; j++) {
                    axis[j] = tokenizer.nextToken();
                }
                // The last three tokens are the first point's x, y and z. At least three tokens
                // are required, and unlike later points a non-numeric token here throws.
                valor = Integer.parseInt(axis[size - 3]);
                x.add(new Entry(valor, contadorControl));
                valor = Integer.parseInt(axis[size - 2]);
                y.add(new Entry(valor, contadorControl));
                valor = Integer.parseInt(axis[size - 1]);
                z.add(new Entry(valor, contadorControl));

                // The first point always gets its time as a label, and the counters reset so the
                // next point starts a fresh x/y/z cycle and label count.
                labelx.add(puntos.get(i).getTiempo());
                contadorControl++;
                control = 1;
                contadorLabel = 1;
                startOffset = true;
            }

        }
        // The legend text comes from a string resource plus the unit in brackets, for example
        // "(ft)" in format 2.
        lineaAltura = new LineDataSet(entries, getString(R.string.live_tv_desc_4a) + "(" + uAltura + ")");
        lineaAltura.setDrawCircles(false);
        lineaAltura.setDrawValues(false);
        LineDataSet xData = new LineDataSet(x, "X");
        LineDataSet yData = new LineDataSet(y, "Y");
        LineDataSet zData = new LineDataSet(z, "Z");
        lineaAltura.setColor(ColorTemplate.getHoloBlue());

        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineaAltura);

        ArrayList<LineDataSet> AxisSet = new ArrayList<>();
        AxisSet.add(xData);
        AxisSet.add(yData);
        AxisSet.add(zData);

        // This local shadows the field data, which only UpdatePitch assigns.
        LineData data = new LineData(labelPitch, lineaAltura);

        XAxis xAxis = chartPitch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        YAxis leftAxis = chartPitch.getAxisLeft();
        YAxis rightAxis = chartPitch.getAxisRight();

        rightAxis.setEnabled(false);
        // Not starting at zero lets the axis fit the flight's altitude range, including values
        // below zero after the offset.
        leftAxis.setStartAtZero(false);
        leftAxis.setSpaceTop(5);
        leftAxis.setDrawGridLines(false);
        leftAxis.setValueFormatter(new MyValueFormatter());


        chartPitch.setPinchZoom(false);
        chartPitch.setDescription("");
        chartPitch.setDragEnabled(true);
        chartPitch.setScaleEnabled(true);
        chartPitch.setDrawGridBackground(false);
        chartPitch.setHighlightPerDragEnabled(true);
        chartPitch.setPinchZoom(false);
        chartPitch.setData(data);
        chartPitch.animateX(1000);
        chartPitch.invalidate();


        xData.setColor(ColorTemplate.COLORFUL_COLORS[1]);
        xData.setDrawCircles(false);
        xData.setDrawValues(false);
        yData.setColor(ColorTemplate.getHoloBlue());
        yData.setDrawCircles(false);
        yData.setDrawValues(false);
        zData.setColor(ColorTemplate.COLORFUL_COLORS[3]);
        zData.setDrawCircles(false);
        zData.setDrawValues(false);
        // labelx supplies the x labels; all three axes share the indices from contadorControl, so
        // their points line up.
        LineData AxisData = new LineData(labelx, xData);
        AxisData.addDataSet(yData);
        AxisData.addDataSet(zData);

        chartAcelerometro.setData(AxisData);
        chartAcelerometro.setPinchZoom(false);
        chartAcelerometro.setDescription("");
        chartAcelerometro.setDragEnabled(true);
        chartAcelerometro.setScaleEnabled(true);
        chartAcelerometro.setDrawGridBackground(false);

        YAxis leftAcelerometro = chartAcelerometro.getAxisLeft();
        YAxis rightAcelerometro = chartAcelerometro.getAxisRight();
        XAxis xAxisAcelerometro = chartAcelerometro.getXAxis();

        rightAcelerometro.setEnabled(false);
        leftAcelerometro.setDrawGridLines(false);
        xAxisAcelerometro.setDrawGridLines(false);
        xAxisAcelerometro.setPosition(XAxis.XAxisPosition.BOTTOM);
        leftAcelerometro.setStartAtZero(false);
        leftAcelerometro.setValueFormatter(new MyValueFormatter());

        chartAcelerometro.animateY(1500);
        chartAcelerometro.invalidate();


        // Without a KML file, a ClienteRestMaps request is started for the first point's
        // coordinates. With one, the file is made readable by everyone because it is handed out as
        // a file URI, then opened with the KML MIME type and the session id as the tour feature
        // id.
        imEarth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File ruta = getExternalFilesDir(null);
                try {
                    File kmlFile = new File(ruta, nombreKML);
                    if (!kmlFile.exists()) {
                        ClienteRestMaps clienteMaps = new ClienteRestMaps(Grafica.this, sesion.getPuntos().get(0).getLat(), sesion.getPuntos().get(0).getLon(), true);
                        clienteMaps.execute();
                    } else {
                        kmlFile.setReadable(true, false);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(kmlFile), "application/vnd.google-earth.kml+xml");
                        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", strID);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles the KML view intent.
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.noEarthApp), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Starts SimulationMode with the TXT path, the format, the session id and data drawn from
        // each stored frame, then finishes this activity.
        imSimulation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), SimulationMode.class);
                Bundle b = new Bundle();
                b.putString("file", files[1]);
                b.putInt("formato", formato);
                b.putLong("id", id);

                String[] tramas = new String[sesion.getTramasBL().size()];
                double[] posicionesLat = new double[sesion.getUserGPS().size()];
                double[] posicionesLon = new double[sesion.getUserGPS().size()];
                double[] inicioLat = new double[sesion.getTramasBL().size()];
                double[] inicioLon = new double[sesion.getTramasBL().size()];
                float direccion = 0;
                // Fields 5 to 8 of each comma-separated frame go to calcLat and calcLon as value
                // and hemisphere pairs, and field 10 sets direccion, so only the last frame's
                // value is sent. The loop also indexes getUserGPS by frame index, so it needs at
                // least as many GPS entries as frames.
                for (int i = 0; i < tramas.length; i++) {
                    tramas[i] = sesion.getTramasBL().get(i).getName();
                    posicionesLat[i] = sesion.getUserGPS().get(i).getLat();
                    posicionesLon[i] = sesion.getUserGPS().get(i).getLng();
                    inicioLat[i] = calcLat(sesion.getTramasBL().get(i).getName().split(",")[5], sesion.getTramasBL().get(i).getName().split(",")[6]);
                    inicioLon[i] = calcLon(sesion.getTramasBL().get(i).getName().split(",")[7], sesion.getTramasBL().get(i).getName().split(",")[8]);
                    direccion = Float.parseFloat(sesion.getTramasBL().get(i).getName().split(",")[10]);
                }
                b.putStringArray("tramas", tramas);
                b.putDoubleArray("posicionesLat", posicionesLat);
                b.putDoubleArray("posicionesLon", posicionesLon);
                b.putDoubleArray("inicioLat", inicioLat);
                b.putDoubleArray("inicioLon", inicioLon);
                b.putFloat("direccion", direccion);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });

        imEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the three-argument ClienteRestMaps constructor, while the share and Earth
                // paths pass an extra boolean.
                ClienteRestMaps clienteMaps = new ClienteRestMaps(Grafica.this, sesion.getPuntos().get(0).getLat(), sesion.getPuntos().get(0).getLon());
                clienteMaps.execute();
            }
        });

        tvMaxPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewOffest) {
                    viewOffest = false;
                } else {
                    viewOffest = true;
                }
                // Rebuilds the altitude chart with or without the offset after the flip.
                UpdatePitch(chartPitch, id, sessionOffset, sesion, puntos, viewOffest, sesion.getFormato());
            }
        });

        imShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

    }


    /**
     * Deletes the previous zip and rebuilds it from both paths on every call, even when only one
     * file is sent, then shares the chosen file as a content URI. Returns true only when the share
     * intent was started. A missing file, or an IllegalArgumentException from getUriForFile when
     * the authority or file location is not configured for a provider, returns false.
     */
    private boolean sendFile(int type, String zipAbsoluto, String[] files) { //1kml 2txt 0 zip
        File chekFile = new File(zipAbsoluto);
        if (chekFile.exists())
            chekFile.delete();
        ZipManager zip = new ZipManager();
        zip.zip(files, zipAbsoluto);
        File requestFile;
        if (type == 1) {
            requestFile = new File(files[0]);
        } else if (type == 2) {
            requestFile = new File(files[1]);
        } else {
            requestFile = new File(zipAbsoluto);
        }

        // Started for a result so that onActivityResult can delete the zip once the share screen
        // returns.
        Integer requestCode = 1;
        if (requestFile.exists()) {
            Log.w("Liveudp: ", requestFile.getAbsolutePath());
            try {


                Log.w("Liveudp: ", "1");
                Uri fileUri = FileProvider.getUriForFile(this, "com.galsavel.myflight2.fileprovider", requestFile);


                Log.w("Liveudp: ", "url" + fileUri.getPath());

                if (fileUri != null) {
                    Log.w("Liveudp: ", "2");
                    Intent mResultIntent = new Intent(Intent.ACTION_SEND);
                    mResultIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // FileProvider derives the MIME type from the file extension.
                    mResultIntent.setType(getContentResolver().getType(fileUri));
                    // Grants the receiving app read access to this content URI.
                    mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(mResultIntent, requestCode);
                    return true;
                } else {
                    // With no URI, a cancelled result is set for whichever activity started this
                    // one, and nothing is shared.
                    Intent mResultIntent = new Intent("com.galsavel.menu.ACTION_RETURN_FILE");
                    mResultIntent.setDataAndType(null, "");
                    setResult(RESULT_CANCELED, mResultIntent);
                    return false;
                }
            } catch (IllegalArgumentException e) {
                Log.w("Liveudp: ", e.getMessage());
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * Truncates toward zero for axis labels: 12.9 shows as "12" and -3.7 as "-3".
     */
    public class MyValueFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return "" + (int) value;
        }
    }


    /**
     * Writes each path that exists and is readable as one entry and skips the rest, so the zip can
     * hold two, one or no entries. Any exception is printed and the method returns normally,
     * leaving whatever was already written.
     */
    public class ZipManager {

        public void zip(String[] _files, String zipFileName) {
            try {

                int BUFFER = 2048;

                BufferedInputStream origin;
                FileOutputStream dest = new FileOutputStream(zipFileName);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER];

                for (int i = 0; i < _files.length; i++) {
                    Log.v("Compress", "Adding: " + _files[i]);
                    File check = new File(_files[i]);
                    if (check.exists() && check.canRead()) {
                        FileInputStream fi = new FileInputStream(_files[i]);
                        origin = new BufferedInputStream(fi, BUFFER);

                        // Only the base name is stored, so "/x/123.kml" becomes the entry
                        // "123.kml".
                        ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                        out.putNextEntry(entry);
                        int count;

                        // Copies in 2048-byte chunks until read returns -1 at end of file.
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                    }
                }

                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Returns the session's points as a raw RealmList.
     */
    private RealmList getPuntos(bdSession sesion) {
        return sesion.getPuntos();
    }

    /**
     * Opens the default Realm. If the stored schema needs migration, the whole database file is
     * deleted and reopened empty, so every stored session is lost in that case; a failure on the
     * retry is rethrown.
     */
    public Realm getRealm() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(this).build();
        Realm realm;
        try {
            realm = Realm.getInstance(realmConfiguration);
        } catch (RealmMigrationNeededException e) {
            try {
                Realm.deleteRealm(realmConfiguration);
                realm = Realm.getInstance(realmConfiguration);
            } catch (Exception ex) {
                throw ex;
            }
        }
        return realm;
    }

    /**
     * Shows the offset dialog. The base offset is the absolute gap between the first point's
     * altitude, divided by alturaPorMetro and rounded, and alturaGoogle: 1200 in format 2 gives
     * round(365.76) = 366, so alturaGoogle 350 gives 16 and 400 gives 34. It reads puntos, so
     * onCreate must have run and the session needs at least one point.
     */
    public void DialogOffset() {
        int offsetPreciso;
        if (Math.round(puntos.get(0).getAltura() / alturaPorMetro) > alturaGoogle) {
            offsetPreciso = Math.round(puntos.get(0).getAltura() / alturaPorMetro) - alturaGoogle;
        } else {
            offsetPreciso = alturaGoogle - Math.round(puntos.get(0).getAltura() / alturaPorMetro);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.customalert, null);
        final int finalOffsetPreciso = offsetPreciso;
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        builder.setView(dialogView)
                .setTitle("Kml Pitch Offset")
                .setMessage("La altura de la primera posiciones es " + offsetPreciso)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // The typed value is added to the base offset, and a leading minus negates the
                    // sum rather than the typed value: base 16 with "-5" gives -(16 + 5) = -21,
                    // and with "5" it gives 21. Empty input makes charAt throw, the catch
                    // substitutes "0", and kmlOffset becomes the base offset.
                    public void onClick(DialogInterface dialog, int id) {
                        boolean negative = false;
                        //Getting Edit View and its value in the String
                        etPitchOffset = (EditText) dialogView.findViewById(R.id.etPitchOffset);
                        YouEditTextValue = etPitchOffset.getText().toString();

                        String aux;
                        try {
                            if (YouEditTextValue.charAt(0) == '-') {
                                negative = true;
                                aux = YouEditTextValue.substring(1, YouEditTextValue.length());
                                YouEditTextValue = aux;
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            YouEditTextValue = "0";
                            if (YouEditTextValue.charAt(0) == '-') {
                                negative = true;
                                aux = YouEditTextValue.substring(1, YouEditTextValue.length());
                                YouEditTextValue = aux;
                            }
                        }
                        // Cleared on each press so that an earlier bad entry does not block this
                        // one.
                        error = false;
                        try {
                            kmlOffset = finalOffsetPreciso + Integer.parseInt(YouEditTextValue);
                        } catch (NumberFormatException nfe) {
                            // On a parse failure kmlOffset keeps its previous value and no rewrite
                            // starts.
                            error = true;
                        }


                        if (error) {
                            Toast toast = Toast.makeText(getApplicationContext(), "That was not a number", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (negative) {
                                kmlOffset = kmlOffset * -1;
                            }
                            // The progress dialog must exist before execute, because onPreExecute
                            // of regenKml shows it and onPostExecute dismisses it.
                            pDialog = new ProgressDialog(Grafica.this);
                            pDialog.setMessage("Changing KML Pitch Offset");
                            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pDialog.setCancelable(false);
                            asincrono = new regenKml();
                            asincrono.execute();
                        }
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Stores the altitude, sets kmlOffset to the same absolute gap DialogOffset computes but with
     * no user adjustment, and rewrites the KML in the background. No progress dialog is created
     * here, so regenKml shows and dismisses only one left over from DialogOffset, if any.
     */
    public void abrirMapa(int altura) {
        alturaGoogle = altura;
        int offsetPreciso;
        if (Math.round(puntos.get(0).getAltura() / alturaPorMetro) > alturaGoogle) {
            offsetPreciso = Math.round(puntos.get(0).getAltura() / alturaPorMetro) - alturaGoogle;
        } else {
            offsetPreciso = alturaGoogle - Math.round(puntos.get(0).getAltura() / alturaPorMetro);
        }
        kmlOffset = offsetPreciso;
        Log.w("Altura", Integer.toString(kmlOffset));
        asincrono = new regenKml();
        asincrono.execute();
    }

    /**
     * Writes the KML synchronously on the calling thread, then shares the zip when the share popup
     * set both, or the KML alone otherwise.
     */
    public void sendKml(int altura) {
        generarFicheroKML(altura);
        if (both) {
            sendFile(0, zipAbsoluto, files);
        } else {
            sendFile(1, zipAbsoluto, files);
        }
    }

    /**
     * Deletes the zip whatever the request or result code, so a shared zip lasts only until the
     * share screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File borrar = new File(getFilesDir().toString() + "/" + strID + ".zip");
        if (borrar.exists())
            borrar.delete();
    }

    /**
     * Rebuilds the altitude series from puntos with the same labelling as onCreate, either
     * offset-corrected or raw, and replaces the chart data. The entries subtract the field
     * sessionOffset while the text uses offsetAltura; the tvMaxPitch handler passes the same value
     * for both.
     */
    public void UpdatePitch(LineChart chartPitch, Long id, Integer offsetAltura, bdSession sesion, RealmList<bdPunto> puntos, boolean viewOffest, int formato) {

        // The shared lists are cleared first because the new data set is built from the same
        // entries and labelPitch objects.
        labelPitch.clear();
        lineaAltura.clear();
        entries.clear();

        int LabelAltimetros = 1;
        int contadorAltimetro = 0;
        boolean startOffset = false;

        // The stored readings are already in the session's units (feet for formato 2), as onCreate charts them.
        float multiplicador = 1;
        // The offset view uses description grafica_tv1_a and subtracts the offset; the raw view
        // uses grafica_tv1_b and charts the stored values unchanged.
        if (viewOffest) { //offset
            tvDescMaxPitch.setText(R.string.grafica_tv1_a);
            tvMaxPitch.setText(Math.round(sesion.getMaxAltura()) - offsetAltura + uAltura);

            for (int i = 0; i < puntos.size(); i++) {
                String altimetro = puntos.get(i).getmAlturas();
                StringTokenizer altimetrizer = new StringTokenizer(altimetro, "_");
                int sizeAltimetrizer = altimetrizer.countTokens();
                Float[] altimetros = new Float[sizeAltimetrizer];
                for (int k = 0; k < sizeAltimetrizer; k++) {
                    altimetros[k] = Float.parseFloat(altimetrizer.nextToken());
                }

                if (startOffset) {
                    for (int k = 0; k < sizeAltimetrizer; k++) { //Altimetros
                        entries.add(new Entry((altimetros[k] * multiplicador) - sessionOffset, contadorAltimetro));
                        if (++LabelAltimetros == 5) {
                            labelPitch.add(puntos.get(i).getTiempo());
                            LabelAltimetros = 1;
                        } else {
                            labelPitch.add("");
                        }
                        contadorAltimetro++;
                    }
                } else {
                    entries.add(new Entry((altimetros[sizeAltimetrizer - 1] * multiplicador) - sessionOffset, contadorAltimetro));
                    contadorAltimetro++;
                    labelPitch.add(puntos.get(i).getTiempo());
                    LabelAltimetros = 1;
                    startOffset = true;
                }
            }
            lineaAltura = new LineDataSet(entries, getString(R.string.live_tv_desc_4a) + "(" + uAltura + ")");
            data = new LineData(labelPitch, lineaAltura);
            lineaAltura.setColor(ColorTemplate.getHoloBlue());
            lineaAltura.setDrawCircles(false);
            lineaAltura.setDrawValues(false);

            chartPitch.setData(data);
            chartPitch.animateX(1000);
            chartPitch.invalidate();
        } else { //no offset
            tvDescMaxPitch.setText(R.string.grafica_tv1_b);
            tvMaxPitch.setText(Math.round(sesion.getMaxAltura()) + uAltura);
            for (int i = 0; i < puntos.size(); i++) {
                String altimetro = puntos.get(i).getmAlturas();
                StringTokenizer altimetrizer = new StringTokenizer(altimetro, "_");
                int sizeAltimetrizer = altimetrizer.countTokens();
                Float[] altimetros = new Float[sizeAltimetrizer];
                for (int k = 0; k < sizeAltimetrizer; k++) {
                    altimetros[k] = Float.parseFloat(altimetrizer.nextToken());
                }
                if (startOffset) {
                    for (int k = 0; k < sizeAltimetrizer; k++) { //Altimetros
                        entries.add(new Entry(altimetros[k] * multiplicador, contadorAltimetro));
                        if (++LabelAltimetros == 5) {
                            labelPitch.add(puntos.get(i).getTiempo());
                            LabelAltimetros = 1;
                        } else {
                            labelPitch.add("");
                        }
                        contadorAltimetro++;
                    }
                } else {
                    entries.add(new Entry((altimetros[sizeAltimetrizer - 1] * multiplicador), contadorAltimetro));
                    contadorAltimetro++;
                    labelPitch.add(puntos.get(i).getTiempo());
                    LabelAltimetros = 1;
                    startOffset = true;
                }
            }
            lineaAltura = new LineDataSet(entries, getString(R.string.live_tv_desc_4a) + "(" + uAltura + ")");
            data = new LineData(labelPitch, lineaAltura);
            lineaAltura.setColor(ColorTemplate.getHoloBlue());
            lineaAltura.setDrawCircles(false);
            lineaAltura.setDrawValues(false);
            chartPitch.setData(data);
            chartPitch.animateX(1000);
            chartPitch.invalidate();

        }
    }

    /**
     * Back returns to TrainingMode with OpenDrawer false and removes this screen from the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
        intent.putExtra("OpenDrawer", false);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the altitude before DialogOffset reads it for the base offset.
     */
    public void showEdit(int altura) {
        alturaGoogle = altura;
        DialogOffset();
    }


    /**
     * Parses a 9-character degrees-and-minutes latitude made of two degree digits followed by
     * decimal minutes. "4023.4560" with "N" gives 40 + 23.456 / 60 ≈ 40.3909, and "S" negates it.
     * Any other length returns 0, and digits that do not parse give 0 before the sign is applied.
     */
    public double calcLat(String lat, String modifier) {
        Double grados_lat = 0.0;
        String lat_min;
        String lat_grad;
        Float lat_final;
        if (lat.length() == 9) {
            lat_grad = lat.substring(0, 2);
            lat_min = lat.substring(2, lat.length());
            try {
                lat_final = Float.parseFloat(lat_min) / 60;
                lat_final = Float.parseFloat(lat_grad) + lat_final;
            } catch (NumberFormatException e) {
                lat_final = (float) 0;
            }
            if (modifier.contentEquals("S")) {
                // Going through Float.toString keeps the float's printed decimal value instead of
                // its widened binary value.
                grados_lat = Double.valueOf(Float.valueOf(lat_final * -1).toString());
            } else {
                grados_lat = Double.valueOf(lat_final.toString());
            }
            return grados_lat;
        } else {
            return 0;
        }
    }

    /**
     * Uses the same scheme with three degree digits in a 10-character value: "00312.3000" with "W"
     * gives -(3 + 12.3 / 60) = -3.205. Other lengths return 0.
     */
    public double calcLon(String lon, String modifier) {
        Double grados_lon = 0.0;
        String lon_min;
        String lon_grad;
        Float lon_final;
        if (lon.length() == 10) {
            lon_grad = lon.substring(0, 3);
            lon_min = lon.substring(3, lon.length());
            try {
                lon_final = Float.parseFloat(lon_min) / 60;
                lon_final = Float.parseFloat(lon_grad) + lon_final;
            } catch (NumberFormatException e) {
                lon_final = (float) 0;
            }
            if (modifier.contentEquals("W")) {
                grados_lon = Double.valueOf(Float.valueOf(lon_final * -1).toString());
            } else {
                grados_lon = Double.valueOf(lon_final.toString());
            }
            return grados_lon;
        } else {
            return 0;
        }
    }

    /**
     * Writes the session TXT into the external files directory, overwriting any existing file, but
     * only when external storage is mounted read-write. Any exception is logged, and the file may
     * then be missing or partial.
     */
    public void generarFicheroTXT() {
        Ficheros fich = new Ficheros();
        boolean sdDisponible = false;
        boolean sdAccesoEscritura = false;


        //Check the state of the sd card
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
        if (sdDisponible && sdAccesoEscritura) {
            //Generation of the file
            try {
                String kmlData = "", kmlDataCero = "";
                ArrayList<String> txtData = new ArrayList<>();

                String graficaname = sesion.getId() + ".txt";
                String filename = sesion.getId() + ".kml";
                File ruta_sd = getExternalFilesDir(null);

                File graficaFile = new File(getExternalFilesDir(null), graficaname);
                File f = new File(ruta_sd, filename);


                String cabecera = "";
                int contadorTXT = 1;
                //Cargar los datos de la bbdd
                RealmList<bdString> tramas = sesion.getTramasBL();
                for (bdPunto puntobd : sesion.getPuntos()) {
                    kmlData += puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - sesion.getOffsetAltura()) + " ";
                    kmlDataCero += puntobd.getLon() + "," + puntobd.getLat() + "," + "0 ";
                }

                // The clock starts at 00:01 and advances one second per frame. At 60 it rolls
                // over, so the 60th frame shows 01:00.
                int minuto = 0, segundo = 1;

                for (int i = 0; i < tramas.size(); i++) {
                    // Each frame is split on commas into at most 40 slots; fields past the frame's
                    // end stay null and print as "null". A frame with more than 40 fields throws,
                    // the catch logs it, and no file is written.
                    String[] btdata = new String[40];
                    StringTokenizer tokenizer = new StringTokenizer(tramas.get(i).getName(), ",");
                    int nElem = tokenizer.countTokens();
                    for (int j = 0; j < nElem; j++) {
                        btdata[j] = tokenizer.nextToken();
                    }

                    if (segundo >= 60) {
                        minuto++;
                        segundo = 0;
                    }
                    // Fields 3 and 4 of the first frame form a header line written once.
                    if (cabecera.isEmpty()) {
                        cabecera = btdata[3] + "," + btdata[4] + ",";
                        txtData.add(cabecera + "\r\n");
                    }
                    String reloj = String.format("%02d", minuto) + ":" + String.format("%02d", segundo);

                    // Each frame adds five CRLF lines numbered by contadorTXT: four from the field
                    // groups 17-21, 22-26, 27-31 and 32-36, then a summary of fields 3 to 11 and
                    // 17 ending in "x".
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[17] + "º " + btdata[18] + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[22] + "º " + btdata[23] + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[27] + "º " + btdata[28] + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[32] + "º " + btdata[33] + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + btdata[11] + "," + btdata[10] + "," + btdata[9] + "," + btdata[17] + "," + "x" + "\r\n");
                    contadorTXT++;
                    segundo++;
                }

                //------------------------ TXT GRAFICAS -------------------------
                OutputStreamWriter gout = new OutputStreamWriter(new FileOutputStream(graficaFile));
                // The two fixed blocks from Ficheros come before the frame lines.
                gout.write(fich.getTxt1());
                gout.write(fich.getTxt2());

                for (int i = 0; i < txtData.size(); i++) {
                    gout.write(txtData.get(i));
                }
                gout.close();
                Log.w("Backup", "Fichero regenerado");
            } catch (Exception ex) {
                Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
            }
        }
    }


    /**
     * Writes the session KML synchronously after setting alturaGoogle and kmlOffset as abrirMapa
     * does. Each point becomes "lon,lat,alt " with alt = round(altura / alturaPorMetro) +
     * kmlOffset, followed by a copy of the track at altitude 0, then labels for maximum altitude
     * and maximum stoop. Unlike regenKml it keeps points whose latitude or longitude is 0, and it
     * writes only when external storage is mounted read-write.
     */
    public void generarFicheroKML(int altura) {

        alturaGoogle = altura;
        int offsetPreciso;
        if (Math.round(puntos.get(0).getAltura() / alturaPorMetro) > alturaGoogle) {
            offsetPreciso = Math.round(puntos.get(0).getAltura() / alturaPorMetro) - alturaGoogle;
        } else {
            offsetPreciso = alturaGoogle - Math.round(puntos.get(0).getAltura() / alturaPorMetro);
        }
        kmlOffset = offsetPreciso;
        Ficheros fich = new Ficheros();
        boolean sdDisponible = false;
        boolean sdAccesoEscritura = false;

        //Check the state of the sd card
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
        if (sdDisponible && sdAccesoEscritura) {
            //Generation of the file
            try {
                String kmlData = "", kmlDataCero = "";
                ArrayList<String> txtData = new ArrayList<>();

                String graficaname = sesion.getId() + ".txt";
                String filename = sesion.getId() + ".kml";
                File ruta_sd = getExternalFilesDir(null);

                File graficaFile = new File(getExternalFilesDir(null), graficaname);
                File f = new File(ruta_sd, filename);

                // The FileOutputStream truncates any existing KML.
                OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));

                // The session id is written twice, between the fixed Ficheros pieces.
                fout.write(fich.getKml1());
                fout.write(sesion.getId() + "");
                fout.write(fich.getKml2());
                fout.write(sesion.getId() + "");
                fout.write(fich.getKml3());

                String cabecera = "";
                int contadorTXT = 1;
                //Cargar los datos de la bbdd
                RealmList<bdString> tramas = sesion.getTramasBL();

                for (bdPunto puntobd : sesion.getPuntos()) {
                    // Example: a stored 1200 in format 2 with kmlOffset 16 gives round(365.76) +
                    // 16 = 382.
                    int kmlPitchOffset = Math.round(puntobd.getAltura() / alturaPorMetro) + kmlOffset;
                    kmlData += puntobd.getLon() + "," + puntobd.getLat() + "," + kmlPitchOffset + " ";
                    kmlDataCero += puntobd.getLon() + "," + puntobd.getLat() + "," + "0 ";
                }

                int minuto = 0, segundo = 1;

                for (int i = 0; i < tramas.size(); i++) {
                    String[] btdata = new String[40];
                    StringTokenizer tokenizer = new StringTokenizer(tramas.get(i).getName(), ",");
                    int nElem = tokenizer.countTokens();
                    for (int j = 0; j < nElem; j++) {
                        btdata[j] = tokenizer.nextToken();
                    }

                    if (segundo >= 60) {
                        minuto++;
                        segundo = 0;
                    }
                    if (cabecera.isEmpty()) {
                        cabecera = btdata[3] + "," + btdata[4] + ",";
                        txtData.add(cabecera + "\r\n");
                    }
                    String reloj = String.format("%02d", minuto) + ":" + String.format("%02d", segundo);

                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[17] + "º " + btdata[18] + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[22] + "º " + btdata[23] + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[27] + "º " + btdata[28] + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[32] + "º " + btdata[33] + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + reloj + " " + "\r\n");
                    contadorTXT++;
                    txtData.add(btdata[0] + " " + contadorTXT + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + btdata[11] + "," + btdata[10] + "," + btdata[9] + "," + btdata[17] + "," + "x" + "\r\n");
                    contadorTXT++;
                    segundo++;
                }


                fout.write(kmlData);
                fout.write(fich.getKml4());
                fout.write(kmlDataCero);
                fout.write(fich.getKml5());

                // The altitude label is placed at round(maxAltura / alturaPorMetro) + kmlOffset,
                // while its value is maxAltura minus the magnitude of sessionOffset, so the text
                // stays in the stored unit.
                fout.write(fich.getEtiquetaAltura(new LatLng(sesion.getLatMaxAltura(), sesion.getLonMaxAltura()), Math.round(sesion.getMaxAltura() / alturaPorMetro) + kmlOffset, sesion.getFormato(), sesion.getMaxAltura() - Math.abs(sessionOffset)));
                fout.write(fich.getEtiquetaStoop(new LatLng(sesion.getLatMaxStoop(), sesion.getLonMaxStoop()), sesion.getMaxStoopSpeed(), Math.round(sesion.getAlturaMaxStoop() / alturaPorMetro) + kmlOffset, sesion.getFormato()));

                fout.write(fich.getKml6());


                fout.close();
                Log.w("Backup", "Fichero regenerado");
            } catch (Exception ex) {
                Log.e("Ficheros", "Error al escribir fichero a tarjeta SD" + ex.getMessage());
            }
        }
    }


    /**
     * Rewrites the KML off the UI thread using the current kmlOffset and alturaPorMetro, and
     * reports progress through the pDialog field.
     */
    public class regenKml extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // A separate Realm is opened because Realm instances cannot cross threads; the session
            // is re-read by its id field, and this Realm is closed before returning.
            Realm realm = getRealm();
            RealmResults<bdSession> resultado = realm.where(bdSession.class).equalTo("id", id.longValue()).findAll();
            bdSession regenSesion = resultado.first();
            RealmList<bdPunto> generaKML = regenSesion.getPuntos();

            String coordinates = "";
            String coordinatesCero = "";
            for (int i = 0; i < generaKML.size(); i++) {
                // Points with a latitude or longitude of exactly 0 are left out of both coordinate
                // strings.
                if (generaKML.get(i).getLon() != 0 && generaKML.get(i).getLat() != 0) {
                    int kmlPitchOffset = Math.round(generaKML.get(i).getAltura() / alturaPorMetro) + kmlOffset;
                    coordinates += generaKML.get(i).getLon() + "," + generaKML.get(i).getLat() + "," + (kmlPitchOffset) + " ";
                    coordinatesCero += generaKML.get(i).getLon() + "," + generaKML.get(i).getLat() + "," + 0 + " ";
                }
            }

            boolean sdDisponible = false;
            boolean sdAccesoEscritura = false;


            //Check the state of the sd card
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
            try {
                Ficheros strings = new Ficheros();
                // When storage is not writable nothing is written and the task reports false.
                if (sdDisponible && sdAccesoEscritura) {

                    String filename = strID + ".kml";

                    File ruta_sd = getExternalFilesDir(null);

                    File f = new File(ruta_sd, filename);

                    // An existing file is deleted so the new one starts empty.
                    if (f.exists()) {
                        f.delete();
                        f = new File(ruta_sd, filename);
                    }

                    OutputStreamWriter fout =
                            new OutputStreamWriter(
                                    new FileOutputStream(f));


                    fout.write(strings.getKml1());
                    fout.write(strID);
                    fout.write(strings.getKml2());
                    fout.write(strID);
                    fout.write(strings.getKml3());
                    fout.write(coordinates);
                    fout.write(strings.getKml4());
                    fout.write(coordinatesCero);
                    fout.write(strings.getKml5());
                    // Label heights follow the same formulas as generarFicheroKML.
                    fout.write(strings.getEtiquetaAltura(new LatLng(regenSesion.getLatMaxAltura(), regenSesion.getLonMaxAltura()), Math.round(regenSesion.getMaxAltura() / alturaPorMetro) + kmlOffset, regenSesion.getFormato(), regenSesion.getMaxAltura() - Math.abs(sessionOffset)));
                    fout.write(strings.getEtiquetaStoop(new LatLng(regenSesion.getLatMaxStoop(), regenSesion.getLonMaxStoop()), regenSesion.getMaxStoopSpeed(), Math.round(regenSesion.getAlturaMaxStoop() / alturaPorMetro) + kmlOffset, regenSesion.getFormato()));
                    fout.write(strings.getKml6());


                    fout.close();

                }
            } catch (Exception e) {
                e.printStackTrace();
                sdAccesoEscritura = false;
            }
            realm.close();
            // False when writing failed or storage was not writable.
            return sdAccesoEscritura;
        }


        @Override
        protected void onProgressUpdate(String... progreso) {
            try {
                // A null pDialog is ignored.
                pDialog.setMessage("Changing KML pitch offset");
            } catch (NullPointerException e) {
            }
        }

        /**
         * Shows the dialog prepared by DialogOffset; when pDialog is null the exception is
         * swallowed and the task runs without one.
         */
        @Override
        protected void onPreExecute() {
            try {
                pDialog.setProgress(0);
                pDialog.show();
            } catch (NullPointerException e) {
            }
        }

        /**
         * Dismisses the dialog and shows a toast on success. If pDialog is null, dismiss throws
         * first, so the success toast is skipped as well.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                pDialog.dismiss();
                if (result)
                    Toast.makeText(Grafica.this, "Kml Pitch Changed!", Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
            }
        }

    }
}
