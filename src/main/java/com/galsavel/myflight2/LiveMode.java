/*
 * Runs the live tracking screen. In mode 1 it takes frames from a Bluetooth serial link, hands
 * each to Sesion.setTrama, and pushes the parsed Punto through Vista to the text fields, the
 * compass arrow and the map; taps send command frames back over the same link and start ClienteID,
 * ClienteRest and ClienteCMD tasks for a remote tracker. In mode 2 it polls a UDP server through a
 * chain of AsyncTasks: sendUDP sends one query and reads the replies, and its onPostExecute
 * redraws any new track, then queues a five-second pause and the next query until the activity is
 * finishing. The record button moves the session through start, pause and resume, and saving stops
 * it and runs Insert, which stores it in Realm and writes a KML and a text file before clearing
 * it. The tracker picked in the spinner that setAdaptador builds fills rtsidudp, which the UDP
 * query and every remote command carry.
 */
package com.galsavel.myflight2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.Backup.Ficheros;
import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.Class.Compass;
import com.galsavel.myflight2.Class.Persona;
import com.galsavel.myflight2.Class.Punto;
import com.galsavel.myflight2.Class.Sesion;
import com.galsavel.myflight2.Class.Vista;
import com.galsavel.myflight2.Rest.ClienteCMD;
import com.galsavel.myflight2.Rest.ClienteID;
import com.galsavel.myflight2.Rest.ClienteRest;
import com.galsavel.myflight2.Rest.ClienteRestMaps;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LiveMode extends AppCompatActivity{

    /**
     * Set true in onCreate. onStop sets it back to false only when the session holds no points, so
     * it stays true while the activity is stopped with track data not yet saved.
     */
    public static boolean active = false;
    String numero_canal;
    String numero_id;
    String name_bluetooth;
    /**
     * Holds the parsed frames, the maxima, the altitude offset and the init and pause flags that
     * the record button, the save path and the Bluetooth listener all read; clearAll empties it on
     * start, on discard and after a save.
     */
    Sesion sesion;
    /**
     * The latest parsed point. Each accepted frame replaces it with sesion.getPunto(), and the
     * Vista calls and the tv4 long press read it.
     */
    Punto punto;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    Chronometer chrono;
    Vista vista;
    private Compass compass;
    Persona persona;
    /**
     * Zero means no ground altitude is known yet. While it is zero, every recorded Bluetooth frame
     * starts a ClienteRestMaps task for the session's first point; once setAlturaGoogle stores a
     * nonzero value, frames hand that value to the session instead.
     */
    int alturaGoogle = 0;
    /**
     * Static and null until the map fragment's onMapReady callback assigns it; every drawing call
     * in this class takes it as an argument rather than reading it inside Vista.
     */
    static GoogleMap mapa;
    private Location locationUser;
    LocationManager mLocation;
    int formato;
    /**
     * While true, the first Bluetooth connection to a device whose name contains "MicroTrainer"
     * fires the desc2 long press after two seconds. The posted runnable then clears it, so later
     * reconnections do not repeat the command.
     */
    boolean inicioFlight = true;
    SupportMapFragment mapFragment;
    String FrecuenciaA;
    String NivelSignal;
    String AnchoDeBanda;
    String DesvioFrecuencia;
    String TiempoE;
    String OnAudio;
    private ProgressBar progressBar;
    TextView tv1;
    TextView tv3;
    TextView tv4;
    TextView tv5;
    TextView tv6;
    TextView u1;
    TextView u3;
    TextView u4;
    TextView u5;
    TextView u6;
    TextView desc1;
    TextView desc2;
    TextView desc3;
    TextView desc4;
    TextView desc5;
    TextView desc6;
    TextView rdsi2;
    /**
     * Set on the sendUDP background thread when a PB.1 reply has been parsed; onPostExecute reads
     * it and clears it, so the UDP track is redrawn once per polling round.
     */
    boolean flagUDP = false;
    boolean flagNoUDP = false;
    Integer flagGPRSPendiente = 1;
    private int progressStatus = 0;
    private int valRDSI_int = 0;
    ImageView imBt;
    ImageView imControl;
    ImageView imBattery;
    ImageView imgDireccion;
    ImageView imgAltavoz;
    TextView horaBlue;
    TextView horaGprs;
    ProgressBar restProgressBar;
    TextView tiempoGprs;
    BluetoothSPP bt;
    ImageView imAxis;
    boolean init = false;
    boolean pause = false;
    private Spinner cmbOpciones;
    ArrayAdapter<String> adaptador;
    String username;
    String password;
    String organismo;
    String rtsidudp;
    String rtsid;
    String birdname;
    boolean landscape = false;
    boolean tv5Click = false;
    String port;
    String ip;
    String tramasGPRS;
    String diasGPRS;
    String sleepTime;
    String gprsTime;
    String gprsInter;
    boolean gprsMode;
    byte[] canal;
    //---------Variables UDP----------
    int intport;
    String tramaudp;
    String strData;
    ArrayList<String> udpTramas = new ArrayList<>();
    /**
     * One 1024-byte buffer reused by every UDP receive. A longer datagram is cut to its first 1024
     * bytes, and each reply is decoded only up to the length the packet reports.
     */
    byte[] receiveData = new byte[1024];
    TextToSpeech parlante;
    ArrayList<String> datos = new ArrayList<>();
    Integer idiomaParlante;
    String nombresesion;
    EditText etnombresesion;
    /**
     * showDatos sets it to 5. While it is above zero, each Bluetooth frame is dropped and counts
     * it down, so after a UDP update the next five Bluetooth frames leave the display alone.
     */
    int contadorBT = 0;
    /**
     * Shared by both desc2 command builders, and all 19 bytes are sent each time. The click writes
     * bytes 0 to 14 and the long press writes bytes 0 to 10, so the bytes a builder does not write
     * keep whatever the other one last put there.
     */
    byte[] enviaChar = new byte[19];
    /**
     * The 5 here is only an initial value: onCreate always overwrites it from the NumeroDeCanal
     * setting and clamps it.
     */
    int numero_canal_int = 5;
    int numero_id_int = 0;
    int FrecuenciaA_int = 0;
    int NivelSignal_int = 0;
    int AnchoDeBanda_int = 0;
    int DesvioFrecuencia_int = 0;
    int TiempoE_int = 0;
    int frecu_base = 0;
    int frecu_1 = 0;
    int frecu_2 = 0;
    int frecu_3 = 0;
    int frecu_4 = 0;
    String ModoGPS;
    ArrayList<LatLng> latLngCeldas = new ArrayList<LatLng>();
    Integer gprsPendiente = 0;
    /**
     * Counts down the accepted Bluetooth frames between spoken altitudes; onCreate overwrites this
     * 5 with the intervalTTS setting.
     */
    Integer intervaloParlante = 5;
    boolean estadoParlante = false;
    /**
     * An altitude is spoken from a Bluetooth frame only when the number shown in tv4 is above this
     * value.
     */
    Integer minAlturaAsist = 10;
    /**
     * The chronometer base minus the current time, taken at pause, which is minus the elapsed
     * time. Paused at 90 s it holds -90000; on resume the base becomes now - 90000, so the display
     * carries on from 1:30.
     */
    long RestoreClock;
    Integer velocidadblue;
    Integer gmtZone;
    boolean gmtSummer;
    String valRDSI;
    boolean offsetDisponible = false;
    /**
     * Turned on when the username setting contains the € sign; it only enables the two-speed toast
     * on the tv6 click.
     */
    boolean debug = false;

    Insert asincrono;
    /**
     * Built fresh by DialogSave or DialogSaveGoto just before Insert runs. Insert shows it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog pDialog;
    /**
     * A single generator on the alarm stream at maximum volume, shared by every beep in this
     * class.
     */
    android.media.ToneGenerator toneG= new android.media.ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    /**
     * 1 selects the Bluetooth listeners and 2 the UDP polling branch in onCreate; onStart touches
     * Bluetooth only in mode 1.
     */
    int mode;
    /**
     * Tail fields of the last valid PB.1 reply, which obtenerPuntosPB stores on the background
     * thread; redibujarUDP parses velocidadUdp and direccionUdp as integers.
     */
    String alturaUdp;
    String velocidadUdp;
    String direccionUdp;
    String bateriaUdp;
    String horaGprsUdp = "1";
    String tiempoGprsUdp = "0";
    LatLng ultimaPosUdp;


    /**
     * The UDP track. Index 0 is the point drawn as the bird and the point udpGoto navigates to,
     * and redibujarUDP centres the camera on the last element.
     */
    ArrayList<LatLng> latLngUdp = new ArrayList<>();
    /**
     * Called from the sendUDP background thread. It replaces the reference, so the list the map
     * drew last is not changed.
     */
    public void setLatLngUdp(ArrayList<LatLng> puntosUdp){
        this.latLngUdp = puntosUdp;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_mode);
        active = true;
        // Keeps the display lit for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        //CARGAMOS DATOS USUARIOS
        persona = new Persona();
        punto = new Punto();
        sesion = new Sesion();
        //Obtenemos los datos desde ajustes
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Auto start of the channel command on connection. Its default is true here, while the
        // Bluetooth name choice below reads the same key with a default of false.
        inicioFlight = pref.getBoolean("check_box_autoinicio",true);
        FrecuenciaA = pref.getString("FrecuenciaA", "150125");
        // Every non-digit character is stripped before parsing, so "150.125" becomes 150125 and
        // "-3" becomes 3. A value with no digit at all makes parseInt throw.
        FrecuenciaA_int= Integer.parseInt(FrecuenciaA.replaceAll("[\\D]", ""));
        NivelSignal = pref.getString("NivelSignal", "3");
        NivelSignal_int= Integer.parseInt(NivelSignal.replaceAll("[\\D]", ""));
        AnchoDeBanda = pref.getString("AnchoDeBanda", "3");
        AnchoDeBanda_int= Integer.parseInt(AnchoDeBanda.replaceAll("[\\D]", ""));
        DesvioFrecuencia = pref.getString("DesvioFrecuencia", "3");
        DesvioFrecuencia_int= Integer.parseInt(DesvioFrecuencia.replaceAll("[\\D]", ""));
        TiempoE = pref.getString("TiempoE", "3");
        TiempoE_int= Integer.parseInt(TiempoE.replaceAll("[\\D]", ""));
        // "1" asks for portrait and any other value for landscape; the orientation is requested
        // further down, after the numeric settings are read.
        if (pref.getString("orientation", "1").equals("1")) {
            landscape = false;
        }
        else {
            landscape = true;
        }
        // "1" gives mode 1, the Bluetooth branch, and any other value gives mode 2, the UDP
        // branch.
        if (pref.getString("rtsmode", "1").equals("1")) {
            mode = 1;
        }
        else {
            mode = 2;
        }

        // With metricSwitch off formato is 1, shown in m, km and km/h; with it on formato is 2,
        // which showDatos and setDistancia show in feet, yards and miles.
        if (!pref.getBoolean("metricSwitch", false)) {
            formato = 1;
        }
        else {
            formato = 2;
        }
        if (pref.getString("model", "1").equals("1")) {
            sesion.setRtsModel(1);
        }
        else {
            sesion.setRtsModel(2);
        }

        // This name is what autoConnect looks for: "MicroF" when the auto-start box is off and
        // "MicroTrainer" when it is on.
        if (!pref.getBoolean("check_box_autoinicio",false)) {
            name_bluetooth = "MicroF";

        }
        else {
            name_bluetooth = "MicroTrainer";
        }



        numero_canal = pref.getString("NumeroDeCanal", "10");
        numero_canal_int= Integer.parseInt(numero_canal.replaceAll("[\\D]", ""));
        // Clamped to 0..20 because the desc2 click writes the channel into a single byte and also
        // derives a two-byte value from it.
        if (numero_canal_int > 20){numero_canal_int=20;}
        if (numero_canal_int < 0){numero_canal_int=0;}
        numero_id = pref.getString("rtsid", "0");
        numero_id_int= Integer.parseInt(numero_id.replaceAll("[\\D]", ""));
        // 65535 is the largest value two bytes hold, and the desc2 click splits the ID into
        // exactly two bytes.
        if (numero_id_int > 65535){numero_id_int=65535;}
        if (numero_id_int < 0){numero_id_int=0;}

        Log.w("LiveMode"," número de canal:"+ numero_canal_int +"  Nombre de Bluetooth: "+ name_bluetooth);

        sesion.setFormato(formato);

        if (!landscape)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //--------BIRDNAME-----
        birdname = pref.getString("birdname", "Bird");
        rtsid = pref.getString("rtsid", "0");
        // "0" means no tracker has been picked yet; the spinner listener in setAdaptador replaces
        // it, and until then the command handlers run ClienteID instead of a query.
        rtsidudp = "0";
        username = pref.getString("usuario", "error");



        // A username of the form "abc.xyz" becomes organismo "abc", password "xyz" and username
        // "movil". A € anywhere in it is removed first and switches debug on. A value without a
        // second part sets all three to "error", and a username without a dot leaves organismo and
        // password null.
        if (username.contains(".")) {
            if (username.contains("€")) {
               debug = true;
                username = username.replace("€", "");
            }
            String[] parametrosUDP = username.split("\\.");
            try {
                organismo = parametrosUDP[0];
                username = "movil";
                password = parametrosUDP[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                organismo = "error";
                username = "error";
                password = "error";
            }
        }



        // Started in both modes with the credentials just parsed, before any network check.
        new ClienteID(true,organismo,username,password,LiveMode.this).execute();


        ip = pref.getString("rtsip","error");
        port = pref.getString("rtsport", "error");
        tramasGPRS = pref.getString("tramasGPRS", "100");
        diasGPRS = pref.getString("diasGPRS", "2");
        sleepTime = pref.getString("sleepTime", "2");
        gprsTime = pref.getString("gprsTime", "15");
        gprsInter = pref.getString("gprsInter", "30");
        gprsMode = pref.getBoolean("gsmModeSwitch", true);
        estadoParlante = pref.getBoolean("check_box_preference_1",false);
        // Parsed without stripping non-digits, so a value such as "+1" or "1h" makes parseInt
        // throw. The summer flag adds one hour.
        gmtZone = Integer.parseInt(pref.getString("gmtZone","0"));
        gmtSummer = pref.getBoolean("gmtSummer",false);

        if (gmtSummer){
            gmtZone++;
        }

        // -1 marks a port that does not parse, and the UDP branch treats -1 as a configuration
        // error.
        try {
            intport = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            intport = -1;
        }

        bt = new BluetoothSPP(this);
        tramaudp="";
        // After asking the adapter to turn on, this waits two seconds on the calling thread before
        // the service checks below.
        if(!bt.isBluetoothEnabled()) {
            Log.w("LiveMode","Bluetooth no estaba encendido");
            bt.enable();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
        // The service is set up, started and set to auto-connect by name in both modes; onDestroy
        // tears it down.
        if(!bt.isServiceAvailable()) {
            Log.w("LiveMode","Bluetooth no estaba disponible");
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(name_bluetooth);
            // OnAudio is only set further down, so the setting is read here.
            if (pref.getBoolean("audioSwitch", true)) {

                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,50);
            }
        }
        else {
            Log.w("LiveMode", "Bluetooth service available");
        }

        // setupToolbar must run first, because setupDrawerLayout builds the ActionBarDrawerToggle
        // against the toolbar field.
        setupToolbar();
        setupDrawerLayout();

        // The language is chosen when the engine reports ready, from idiomaParlante, which is
        // filled further down in onCreate from the language setting; codes 1 to 5 map to Spanish,
        // UK English, French, German and Italian.
        parlante = new TextToSpeech(getApplicationContext(),new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    switch (idiomaParlante) {
                        case 1:parlante.setLanguage(new Locale("spa", "ESP"));break;
                        case 2:parlante.setLanguage(Locale.UK);break;
                        case 3:parlante.setLanguage(Locale.FRANCE);break;
                        case 4:parlante.setLanguage(Locale.GERMANY);break;
                        case 5:parlante.setLanguage(Locale.ITALY);break;
                        default:parlante.setLanguage(Locale.UK);break;
                    }
                }
            }
        });

        // Reloads the spoken-altitude countdown and the minimum altitude; both settings are parsed
        // as plain integers.
        intervaloParlante=Integer.parseInt(pref.getString("intervalTTS", "5"));
        minAlturaAsist = Integer.parseInt(pref.getString("minAlturaAsistente", "10"));
        Log.w("Liveudp", "Asistente configurado");

        tv1 = (TextView) findViewById(R.id.tv1);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tv5 = (TextView) findViewById(R.id.tv5);
        tv6 = (TextView) findViewById(R.id.tv6);
        u1 = (TextView) findViewById(R.id.u1);
        u3 = (TextView) findViewById(R.id.u3);
        u4 = (TextView) findViewById(R.id.u4);
        u5 = (TextView) findViewById(R.id.u5);
        u6 = (TextView) findViewById(R.id.u6);

        desc1 = (TextView) findViewById(R.id.desc1);
        desc2 = (TextView) findViewById(R.id.desc2);
        desc3 = (TextView) findViewById(R.id.desc3);
        desc4 = (TextView) findViewById(R.id.desc4);
        desc5 = (TextView) findViewById(R.id.desc5);
        desc6 = (TextView) findViewById(R.id.desc6);

        rdsi2 = (TextView) findViewById(R.id.rdsi2);

        chrono = (Chronometer) findViewById(R.id.chronometer);
        imControl = (ImageView) findViewById(R.id.imControl);

        horaBlue = (TextView) findViewById(R.id.horaBlue);
        horaGprs = (TextView) findViewById(R.id.horaGprs);
        tiempoGprs = (TextView) findViewById(R.id.tiempoGprs);
        tiempoGprs.setText("TGSM");
        imBattery = (ImageView) findViewById(R.id.imBattery);
        imgDireccion = (ImageView) findViewById(R.id.imgDireccion);
        imgAltavoz = (ImageView) findViewById(R.id.imgAltavoz);

        restProgressBar = (ProgressBar) findViewById(R.id.restProgressBar);
        restProgressBar.setVisibility(View.GONE);

        imAxis = (ImageView) findViewById(R.id.imAxis);
        imBt = (ImageView) findViewById(R.id.im_bt);

        // The compass turns imgDireccion, the same view that later takes the refresh click, the
        // map-clear long press and the status images.
        compass = new Compass(this);
        compass.arrowView = (ImageView) this.findViewById(R.id.imgDireccion);
        compass.start();

        // Vista receives every display view at once; the later setDatos, setUnidades and click
        // calls write into these same views.
        vista = new Vista(tv1, tv3, tv4, tv5, tv6,desc1,desc2,desc3,desc4,desc5,desc6,u1,u3,u4,u5,u6,compass.arrowView,imBattery,imAxis);
        vista.setTitles();

        // Brings Vista into the main view and the GPS-speed view, if it is not already in them,
        // before any data arrives; showDatos repeats the same check.
        if (!vista.ismainView()) {
            vista.clickmainView(punto,sesion,LiveMode.this);
        }
        if (!vista.isgpsView()) {
            vista.clickSpeed(punto, sesion);
        }
        // desc2 shows the clamped channel, for example "C.10", and in mode 1 it is also the button
        // that sends the channel frame.
        desc2.setText("C."+ String.valueOf(numero_canal_int));

        // Four speaker images cover beeps on or off crossed with speech on or off; the click and
        // long-click handlers below switch between the same four.
        if (pref.getBoolean("audioSwitch", true)) {
            OnAudio="1";
            if (estadoParlante){
                imgAltavoz.setImageResource(R.drawable.altavoza);
            }
            else {
                imgAltavoz.setImageResource(R.drawable.altavoz_2);
            }
        }
        else {OnAudio="0";
            if (estadoParlante){
                imgAltavoz.setImageResource(R.drawable.altavoza2);
            }
            else {
                imgAltavoz.setImageResource(R.drawable.altavoz_0);
            }
        }
        // Any other language value leaves idiomaParlante unchanged.
        switch (pref.getString("language","Spanish")){
            case "Spanish":idiomaParlante=1;break;
            case "English":idiomaParlante=2;break;
            case "French":idiomaParlante=3;break;
            case "German":idiomaParlante=4;break;
            case "Italian":idiomaParlante=5;break;
        }
        // ModoGPS picks byte 8 of the desc2 long-press frame. With gps2 off the speaker image is
        // forced to altavoz_0, whatever was chosen just above.
        if (pref.getString("gps2","ON").equals("ON")){
            ModoGPS = "1";
            Log.w("LiveMode","GPS"+pref.getString("gps2","ON"));
        }
        else {
            ModoGPS = "0";
            imgAltavoz.setImageResource(R.drawable.altavoz_0);
            Log.w("LiveMode","DisctAncia"+pref.getString("gps2","ON"));
        }

        // The map is set up asynchronously; onMyLocationChange feeds the phone's position to
        // persona, which distance, angle and camera calls read.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapa = googleMap;
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapa.setMyLocationEnabled(true);
                    mapa.getUiSettings().setZoomControlsEnabled(false);
                    mapa.getUiSettings().setMyLocationButtonEnabled(false);
                    mapa.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            persona.setMyLocation(location);
                        }
                    });


                }
            });
        }

        birdname = pref.getString("birdname", "Bird");



        // Everything up to the else belongs to mode 1: Bluetooth state and data listeners, the
        // command buttons and the REST actions.
        if (mode == 1) {
            bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() { //Listener based on the state of the bluettoth service
                public void onServiceStateChanged(int state) {
                    if (state == BluetoothState.STATE_CONNECTED) {
                        LiveMode.this.imBt.setImageResource(R.drawable.blueon);
                        Log.w("Bluetooth", bt.getConnectedDeviceName());
                        String device = bt.getConnectedDeviceName();
                        Log.w("Bluetooth", device);
                        // The auto-start fires only while inicioFlight is still true and the
                        // connected device's name contains "MicroTrainer".
                        if ((inicioFlight)&&(device.contains("MicroTrainer"))) {

                            // The Handler is created on the thread running this listener, so the
                            // long press is posted back to that thread rather than run on the
                            // Timer's own thread.
                            final Handler handler = new Handler();
                            Timer timer = new Timer(false);
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w("Bluetooth", "Lanzo metodo.");
                                            desc2.performLongClick();
                                        inicioFlight = false;
                                        }
                                    });
                                    // One-shot: lets the Timer's thread end.
                                    timer.cancel();
                                }
                            };
                            // Waits 2000 ms after the connection before the channel command runs.
                            timer.schedule(timerTask, 2000 );

                        }
                    } else if (state == BluetoothState.STATE_CONNECTING) {
                        LiveMode.this.imBt.setImageResource(R.drawable.bluesearch);

                    } else if (state == BluetoothState.STATE_NONE) {
                        LiveMode.this.imBt.setImageResource(R.drawable.blueoff);
                    }
                }
            });
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() { //Listened to see if we are receiving data.
                public void onDataReceived(byte[] data, String message) {

                    // A nonzero counter means a UDP update was shown recently; the frame is
                    // skipped and the counter drops by one.
                    if (contadorBT == 0){


                    imgDireccion.setImageResource(R.drawable.flechan2);
                    if (OnAudio=="1") {

                    }
                    Log.w("LiveMode","paco12: "+message);
                    Log.w("LiveMode", "pacoid inico: " + numero_id_int);

                    // The chronometer text is appended to each frame before parsing. Only when
                    // setTrama returns true does any display, recording or speech happen for this
                    // frame.
                    if (sesion.setTrama(message+","+chrono.getText(),numero_id_int,formato )){ //Add string to trama bl
                        if (OnAudio=="1") {

                            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,50);
                        }
                        changeColor();
                        Log.w("LiveMode","paco:1"+ chrono.getText());
                        // The order matters: the angle is taken from the session before punto is
                        // replaced, and the distance is set before setDatos shows it.
                        compass.angulo = (float) sesion.getAngle(persona); //Get angle fromm bluetooth service and give it to compass.
                        punto = sesion.getPunto();
                        offsetDisponible=true; //Enable offset altura to use in other events

                        sesion.setDistancia(persona.getMyLocation(),punto.getLocationBird());
                        vista.setDatos(punto,sesion);
                        vista.setUnidades(punto.getPajaroAscenso(),sesion.getFormato());
                        vista.animateCamera(mapa,persona.getLatLng(),sesion.getLastKnownLocation()); //Moves the map if user locks the bird
                        sesion.setMaxSpeed(punto.getGpsSpeed());
                        // A local that shadows the init field; the recording test reads the
                        // session's flag, not the field.
                        boolean init = sesion.isInit();
                        // A frame is stored, together with the phone's position, only while the
                        // session is started and not paused.
                        if((!sesion.isPause())&(init)){
                            sesion.addTramaBL(message);
                            Log.w("Trama guardada",message);
                            sesion.addUserGPS(persona.getLatLng()); //Saves the location of the phone to get the altitude

                            // The first point of the session is the one sent for ground altitude,
                            // and the request is repeated on every recorded frame until
                            // alturaGoogle becomes nonzero.
                            if (alturaGoogle ==0 ) {

                                LatLng latLngMapa = sesion.getPuntos().get(0).getLatLng();
                                new ClienteRestMaps(LiveMode.this,latLngMapa).execute();
                            }else{
                                sesion.setAlturaGoogle(alturaGoogle);
                            }
                        }

                        // With an interval of 5 the counter goes 5, 4, 3, 2, 1, 0 over five
                        // frames, and the sixth accepted frame speaks and reloads it, so speech
                        // comes every sixth frame, and only above minAlturaAsist.
                        if (estadoParlante) {
                            if (intervaloParlante > 0) {
                                intervaloParlante--;
                            } else {
                                if (Integer.parseInt(tv4.getText().toString()) > minAlturaAsist) { //Stops reading if altitude is under the configured minimum
                                    // Android 5.0 and later take the CharSequence overload with an
                                    // utterance id, and older versions take the String overload.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                        parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                                    }else{
                                        parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null );
                                    }
                                }
                                intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5"));
                            }
                        }

                        // The flight angle uses the bird's altitude minus the user-set offset, the
                        // same correction the tv4 long press stores.
                        vista.setAnguloVuelo(sesion.getAngleVuelo(persona,sesion.getDistancia(),punto.getAltura()-sesion.getOffsetAltura()));

                        // The signal reading is taken as digits only. A reading of 85 gives
                        // progress 110 - 85 = 25 and the text "Sg: -085"; 105 gives progress 5 and
                        // "Sg: -105". Progress is clamped to 0..100.
                        valRDSI = sesion.valorRDSI();
                        Log.w("LiveMode","paco: "+ valRDSI);
                        valRDSI_int = Integer.parseInt(valRDSI.replaceAll("[\\D]", "")) ;
                        progressStatus =  110-Integer.parseInt(valRDSI.replaceAll("[\\D]", "")) ;
                        if (progressStatus > 100) {
                            progressStatus = 100;}
                        if (progressStatus < 0) {
                            progressStatus = 0;}
                        if (valRDSI_int > 99) {
                            rdsi2.setText("Sg: -"+ String.valueOf(valRDSI_int));
                        }
                        else{rdsi2.setText("Sg: -0"+ String.valueOf(valRDSI_int));}
                        progressBar.setProgress(progressStatus);

                        // The device's local time, padded to hh:mm:ss, marks when the last
                        // Bluetooth frame was shown.
                        Calendar calendario = new GregorianCalendar();
                        String strfecha = "";

                        if (calendario.get(Calendar.HOUR_OF_DAY) < 10) {
                            strfecha = "0" + calendario.get(Calendar.HOUR_OF_DAY);
                        } else {
                            strfecha = "" + calendario.get(Calendar.HOUR_OF_DAY);
                        }

                        if (calendario.get(Calendar.MINUTE) < 10) {
                            strfecha = strfecha + ":0" + calendario.get(Calendar.MINUTE);
                        } else {
                            strfecha = strfecha + ":" + calendario.get(Calendar.MINUTE);
                        }

                        if (calendario.get(Calendar.SECOND) < 10) {
                            strfecha = strfecha + ":0" + calendario.get(Calendar.SECOND);
                        } else {
                            strfecha = strfecha + ":" + calendario.get(Calendar.SECOND);
                        }

                        horaBlue.setText(strfecha);

                        // The bird's polyline grows only while recording is not paused; the bird
                        // icon below is redrawn in every case.
                        if (!sesion.isPause()) {
                            vista.drawLine(sesion.getBirdLatLng(),mapa,false); //Paints the polyline of the bird. (Map,List of values in LatLng, false bc its live mode not UDP)
                        }

                        vista.showBird(sesion.getLastKnownLocation(),punto.getDireccion(),mapa,R.drawable.iconoblu); //Paints icon of the bird on the map.
                    }
                    }
                    else{contadorBT--;}


                }
            });

            // Builds a 15-byte frame: 'F','W',0,12,248,20, the ID's high and low bytes, 248,8, a
            // two-byte value derived from the channel, then 248,4 and the channel itself, and
            // sends it only if the Bluetooth service is available.
            desc2.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {

                    imgDireccion.setImageResource(R.drawable.flechamicro1);

                    enviaChar[0] = 'F';
                    enviaChar[1] = 'W';
                    enviaChar[2] = 0;
                    enviaChar[3] = 12;
                    enviaChar[4] = (byte) 248;
                    enviaChar[5] = 20;
                    //Constuyendo ID
                    frecu_base = numero_id_int;


                    // Worked number: ID 300 gives 300 >> 8 = 1 for byte 6, and 300 & 0xff = 44 for
                    // byte 7.
                    frecu_1 = frecu_base >> 8;
                    frecu_2 = (frecu_base & 0xff);

                    enviaChar[6] = (byte) frecu_1;
                    enviaChar[7] = (byte) frecu_2;
                    enviaChar[8] = (byte) 248;
                    enviaChar[9] = 8;
                    //Fin ID
                    //Construyendo numero de canal

                    frecu_base = numero_canal_int * 204;
                    frecu_base = frecu_base + 4505;

                    // Channel 10 gives 10 * 204 + 4505 = 6545; 6545 & 0xff00 is 6400, divided by
                    // 255 gives 25, and 6545 & 0xff is 145. For every channel in the clamped 0..20
                    // range this division gives the same value as the high byte.
                    frecu_1 = (frecu_base & 0xff00) / 255;
                    frecu_2 = (frecu_base & 0xff);

                    enviaChar[10] = (byte) frecu_1;
                    enviaChar[11] = (byte) frecu_2;
                    enviaChar[12] = (byte) 248;
                    enviaChar[13] = 4;
                    enviaChar[14] = (byte) numero_canal_int;
                    //Fin numero de canal
                    if (OnAudio == "1") {

                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                    }
                    // Without the service the frame is not sent and no toast appears, although the
                    // beep above has already played.
                    if(bt.isServiceAvailable()) {
                        bt.send(enviaChar, true);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ps_canal)+ " "+numero_canal_int + " "+getResources().getString(R.string.ps_establecido), Toast.LENGTH_SHORT).show();

                    }

                }
            });

            // Toggles the beep flag; the tone plays before the switch in both branches, so turning
            // beeps off is still confirmed by one beep.
            imgAltavoz.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    if ((OnAudio=="1")) {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,50);
                        OnAudio = "0";
                        if (estadoParlante){
                            imgAltavoz.setImageResource(R.drawable.altavoza2);
                        }
                        else{imgAltavoz.setImageResource(R.drawable.altavoz_0);}

                    }
                    else {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,50);
                        OnAudio = "1";
                        if (estadoParlante){
                            imgAltavoz.setImageResource(R.drawable.altavoza);
                        }
                        else{imgAltavoz.setImageResource(R.drawable.altavoz_2);}
                    }

                }
            });
            // Toggles spoken altitudes and picks the matching one of the four speaker images;
            // returning true keeps the short click from also firing.
            imgAltavoz.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (estadoParlante){estadoParlante = false;
                        if ((OnAudio=="0")) {
                            imgAltavoz.setImageResource(R.drawable.altavoz_0);
                        }else{imgAltavoz.setImageResource(R.drawable.altavoz_2);}

                    }
                    else{estadoParlante = true;
                        if ((OnAudio=="0")) {
                        imgAltavoz.setImageResource(R.drawable.altavoza2);}
                        else{imgAltavoz.setImageResource(R.drawable.altavoza);}
                    }
                    return true;
                }
            });

            // Clears the map, Vista's references to what it held (the next poll draws anew) and the
            // UDP track, so "udpGoto" reports no coordinates until new UDP data arrives.
            imgDireccion.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    vista.limpiarMapa(mapa);
                    vista.reinicioSimulacion();
                    latLngUdp = new ArrayList<>(); //Used to clean the polyline of the udp
                    return true;
                }
            });

            imgDireccion.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    imgDireccion.setImageResource(R.drawable.flechamicro1);

                    if (OnAudio == "1") {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    }
                    // Without a network only the no-internet image and toast are shown; with one,
                    // the arrow is blanked and the progress bar shown while the task runs.
                    if (isNetDisponible()) {

                        // With no tracker picked yet, ClienteID runs again instead of ClienteRest,
                        // which receives the chosen tracker, the frame and day limits from
                        // settings, the Vista and the map.
                        if (rtsidudp == "0"){
                            new ClienteID(true,organismo,username,password,LiveMode.this).execute();
                            imgDireccion.setImageResource(R.drawable.transparent);
                            restProgressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            new ClienteRest(true, organismo, username, password, rtsidudp,tramasGPRS,diasGPRS,vista,mapa,LiveMode.this).execute();
                            imgDireccion.setImageResource(R.drawable.transparent);
                            restProgressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT);
                        toast.show();
                        imgDireccion.setImageResource(R.drawable.inteoff);

                    }

                }
            });

            // Builds an 11-byte frame: 'R','W',0,7,0,0,'F','s', then 'Q', or 0x3A when ModoGPS is
            // "0", then '@','@'. The auto-start timer also fires this handler after a MicroTrainer
            // connects.
            desc2.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {
                    imgDireccion.setImageResource(R.drawable.flechamicro1);

                    //Constuyendo Km/h
                    enviaChar[0] = 'R';
                    enviaChar[1] = 'W';
                    enviaChar[2] = 0;
                    enviaChar[3] = 7;
                    enviaChar[4] = 0;
                    enviaChar[5] = 0;
                    //Variables de frec enviadas (no modificables)

                    enviaChar[6] = 'F';
                    enviaChar[7] = 's';
                    enviaChar[8] = 'Q';

                    if(ModoGPS=="0"){
                        enviaChar[8] = 0x3A;
                        Log.w("LiveMode", "distancia");
                    }
                    enviaChar[9] = '@';
                    enviaChar[10] = '@';

                    if (OnAudio == "1") {

                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500);
                    }
                    if(bt.isServiceAvailable()) {
                        bt.send(enviaChar, true);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoDistancia), Toast.LENGTH_SHORT).show();

                    }
                    Log.w("LiveMode","char:"+enviaChar[8]);
                    //Fin Km/h
                    return true;
                }
            });

            // A long press on the angle field hands control to Vista and puts both angle-related
            // fields back to tv1's text colour.
            tv3.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    vista.clickLongAngulo(punto,sesion,LiveMode.this,persona);
                    tv3.setTextColor(tv1.getCurrentTextColor());
                    tv5.setTextColor(tv1.getCurrentTextColor());
                    return true;
                }
            });

            // Only while the angle is frozen, each click switches tv5 between the altitude Vista
            // derived from the angle (red) and the session's maximum altitude minus the offset,
            // with "- - -" for maxima at or below -200.
            tv5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (vista.getAnguloParado()){
                        if (tv5Click) {
                            tv5Click = false;
                            tv5.setTextColor(getResources().getColor(R.color.red));
                            tv5.setText(vista.getalturaServicio());
                            desc5.setText(R.string.live_alturaAngulo);
                        }
                        else {
                            tv5Click = true;
                            tv5.setTextColor(tv1.getCurrentTextColor());
                            if(sesion.getMaxAltura()<=-200){tv5.setText("- - -");}
                            else{tv5.setText(Integer.toString(sesion.getMaxAltura()-sesion.getOffsetAltura()));}
                            desc5.setText(R.string.live_tv_desc_5b);

                        }

                    }
                }
            });

            // Freezes the flight angle once, when Vista has an angle running; the frozen state
            // shows both fields in red, and changeColor leaves them red after that.
            tv3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (vista.isAngulo() && !vista.getAnguloParado()){
                        tv5Click = false;
                        vista.pararAnguloVuelo();
                        tv3.setTextColor(getResources().getColor(R.color.red));
                        tv5.setTextColor(getResources().getColor(R.color.red));
                        tv5.setText(vista.getalturaServicio());
                        desc3.setText(R.string.live_anguloReal);
                        desc5.setText(R.string.live_alturaAngulo);
                    }

                }
            });

            // The debug toast shows two extra maxima; the view switch in Vista happens on every
            // click.
            tv6.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (debug) {
                        Toast.makeText(getApplicationContext(), "Vel2: " + sesion.getMaxStoop2() + " Vel3: " + sesion.getMaxStoop3(), Toast.LENGTH_SHORT).show();
                    }
                    vista.clickmainView(punto,sesion,LiveMode.this);

                }
            });

            // Battery voltage is stored in hundredths, so a value of 412 is shown as 4.12V beside
            // the rounded percentage.
            imBattery.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.battery)+ " " + Math.round(sesion.getBattery()) + "% - "+ (sesion.getBatteryV()/100.0f) + "V", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            // Sends ClienteCMD command "2" with the GPRS time and interval settings, and mode "1"
            // when gsmModeSwitch is on, "0" otherwise; without a tracker picked it runs ClienteID
            // instead.
            tiempoGprs.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoPerdido), Toast.LENGTH_SHORT);
                    toast.show();
                    if(isNetDisponible()) {
                        String modo = "0";
                        if (gprsMode) {
                            modo = "1";
                        }
                        if (rtsidudp == "0"){
                            new ClienteID(true,organismo,username,password,LiveMode.this).execute();
                            imgDireccion.setImageResource(R.drawable.transparent);
                            restProgressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            new ClienteCMD(true,organismo,username,password,rtsidudp,"2",gprsTime,gprsInter,modo,LiveMode.this).execute();
                        }
                        }
                    else
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();

                    }}
            });
        }
        //Inicio UDP **********************************************************************
        else{
            // In mode 2 only tv5 and the battery icon get handlers here; desc2, the speaker, the
            // arrow, tv3 and tiempoGprs keep no listener.
            tv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vista.guardarAnguloVuelo();
                }
            });
            imBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.battery)+ " " + Math.round(sesion.getBattery()) + "% - "+ (sesion.getBatteryV()/100.0f) + "V", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // Any missing IP, port or credential (a username without a dot leaves the password
            // null) sends the user back to MainActivity with the drawer open.
            if (ip.equals("error") || (intport == -1)||(username.equals("error"))||(password == null)||(password.equals("error"))){
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.configurationError), Toast.LENGTH_SHORT);
                toast.show();
                tramaudp= "PT,"+rtsidudp+","+username+","+password+",10";
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("OpenDrawer",true);
                finish();
                startActivity(intent);
            }
            else {
                Log.w("Liveudp", "Iniciando udp " + ip + " " + intport);
                // sendUDP rebuilds it with the tracker chosen in the spinner, and asks again after
                // each round of replies.
                tramaudp= "PT,"+rtsidudp+","+username+","+password+",10";
                new sendUDP().execute(tramaudp);
            }
        }
        //Fin del udp*********************************

        tv6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the session's maxima and writes "0" into all five data fields; the next
                // frame or UDP update fills them again.
                sesion.restartMaxs();
                tv1.setText("0");
                tv3.setText("0");
                tv4.setText("0");
                tv5.setText("0");
                tv6.setText("0");
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.puesta0), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        tv1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                vista.clickSpeed(punto,sesion);
            }
        });

        tv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The bird's current altitude becomes the zero point, and the fields are redrawn
                // at once so tv4 shows the corrected value without waiting for a frame.
                sesion.setOffsetAltura(punto.getAltura());
                vista.setDatos(punto,sesion);
                vista.setUnidades(punto.getPajaroAscenso(),sesion.getFormato());
                return true;
            }
        });

        imControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three states: not started resets the chronometer and session and starts
                // recording; running pauses it; paused resumes from the saved offset.
                if (!sesion.isInit()) { // START
                    chrono.setBase(SystemClock.elapsedRealtime());
                    chrono.start();
                    sesion.clearAll();
                    sesion.setInit(true);
                    sesion.setPause(false);
                    imControl.setImageResource(R.drawable.ic_pause);
                } else if (!sesion.isPause()) {
                    // Negative, since the base lies in the past; resume adds it to the current
                    // time.
                    RestoreClock = chrono.getBase() - SystemClock.elapsedRealtime();
                    chrono.stop();
                    sesion.setPause(true);
                    imControl.setImageResource(R.drawable.ic_play);

                } else {
                    chrono.setBase(SystemClock.elapsedRealtime() + RestoreClock);
                    chrono.start();
                    sesion.setPause(false);
                    imControl.setImageResource(R.drawable.ic_pause);
                }
            }
        });

        imControl.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press discards the session: recording stops, the clock returns to zero and
            // clearAll drops every point without saving.
            sesion.setInit(false);
            sesion.setPause(true);
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.stop();
            sesion.clearAll();
            imControl.setImageResource(R.drawable.ic_rec);


            return true;
        }
    });


    }

    //Cambia color.
    private void changeColor(){

        // Green marks data that came from Bluetooth, as showDatos uses orange for UDP; tv5 and tv3
        // keep their red while the angle is frozen.
        tv4.setTextColor(getResources().getColor(R.color.green));
        tv6.setTextColor(getResources().getColor(R.color.green));
        tv1.setTextColor(getResources().getColor(R.color.green));
        if (!vista.getAnguloParado()) {
            tv5.setTextColor(getResources().getColor(R.color.green));
            tv3.setTextColor(getResources().getColor(R.color.green));
        }

    }
    protected void onStart() {
        super.onStart();
        // Only mode 1 touches Bluetooth. If the adapter is off this call only enables it, and the
        // service is started on a later onStart or by onCreate.
        if (mode == 1) {
            if (!bt.isBluetoothEnabled()) {
                // Do somethings if bluetooth is disable

                bt.enable();



            } else {
                if (!bt.isServiceAvailable()) {
                    bt.setupService();
                    bt.startService(false);
                    // First Connect
                    bt.autoConnect(name_bluetooth);
                }
            }
        }
    }

    protected void onStop() {
        super.onStop();
        // The compass sensor is stopped whenever the screen is not visible, and onResume starts it
        // again.
        compass.stop();
        if (sesion.getPuntos().isEmpty()) {
            active = false;
        }
    }

    protected void onPause() {
        super.onPause();
        compass.stop();
    }

    protected void onResume() {
        super.onResume();
        // Closes the drawer on every return, so it is never left open when the screen comes back.
        drawerLayout.closeDrawer(GravityCompat.START);
        compass.start();
    }

    /**
     * The Bluetooth connection is torn down in both modes, as onCreate set it up in both, and the
     * speech engine is shut down.
     */
    protected void onDestroy() {
        super.onDestroy();
        bt.stopAutoConnect();
        bt.disconnect();
        bt.stopService();
        parlante.shutdown();

    }


    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.liveToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                selectDrawerItem(menuItem);
                return true;
            }
        });

        // The toggle is the drawer listener; onPostCreate and onConfigurationChanged keep its
        // state in step.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

    }

     //Seleccionamos el elemento pulsado del menú
    private void selectDrawerItem(MenuItem menuItem) {
        // Each destination finishes this activity only when the session holds no points, so an
        // unsaved track stays in the back stack under the new screen.
        switch (menuItem.getItemId()) {
            case R.id.drawer_user:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
                break;

            // Already on this screen, so the drawer just closes.
            case R.id.drawer_live:
                drawerLayout.closeDrawer(GravityCompat.START);
                break;

            case R.id.drawer_recorded:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_diary:

                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_settings:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_backup:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.drawer_info:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), Info.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Info.class);
                    startActivity(intent);
                }
                break;

            default:
                if (sesion.getPuntos().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity's saved state is restored, so the toggle icon matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /*Muestra la acción ítems a la derecha del toolbar*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_mode, menu);
        return true;
    }

    /*Control acción ítems del toolbar al hacer clic*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            // Vista steps to its next camera mode and the camera moves at once;
            // invalidateOptionsMenu makes onPrepareOptionsMenu show the icon for the new mode.
            case R.id.Camera:
                vista.clickCamera();
                vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
                invalidateOptionsMenu();
                result = true;
                break;

            // Switches only between satellite and normal; any other map type is left as it is.
            case R.id.MapType:
                if (mapa.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
                else {if (mapa.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                    }
                result = true;
                break;

            // With no points there is nothing to save, and the item does nothing.
            case R.id.btSave:
                if (!sesion.getPuntos().isEmpty()) {
                    DialogSave();
                }
                result = true;
                break;

            // Needs both coordinates nonzero. With no recorded points it opens navigation straight
            // away; otherwise Goto asks whether to save first. A null last position does nothing
            // and shows no toast.
            case R.id.btGoto:
                if (sesion.getLastKnownLocation() != null) {
                    if ((sesion.getLastKnownLocation().latitude != 0.0) && (sesion.getLastKnownLocation().longitude != 0.0)) {
                        if (sesion.getPuntos().isEmpty()) {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                        else{
                            Goto();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.noCoordenadas), Toast.LENGTH_SHORT).show();
                    }
                }
                result = true;
                break;

            // Navigates to index 0 of the UDP track, the point drawn as the bird. The long press
            // on the arrow empties the list, which leads to the no-coordinates toast here.
            case R.id.udpGoto:
                if (!latLngUdp.isEmpty()) {
                    if ((latLngUdp.get(0).latitude != 0.0) && (latLngUdp.get(0).longitude != 0.0)) {
                        if (sesion.getPuntos().isEmpty()) {
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLngUdp.get(0).latitude + "," + latLngUdp.get(0).longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                        else{
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

                            builder2.setTitle(R.string.gotoBird)
                                    .setMessage(R.string.leaveLiveMode)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogSaveGoto();

                                        } // end DialogInterface.OnClickListener

                                    }) // end setPositiveButton

                                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLngUdp.get(0).latitude + "," + latLngUdp.get(0).longitude);
                                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                            mapIntent.setPackage("com.google.android.apps.maps");
                                            startActivity(mapIntent);

                                        } // end DialogInterface.OnClickListener

                                    }) // end setNegativeButton
                                    .setNeutralButton(R.string.keepApp, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }// end DialogInterface.OnClickListener
                                    });
                            builder2.show();
                        }
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.noCoordenadas), Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;

            // Runs whatever click handler tiempoGprs has, which onCreate sets only in mode 1.
            case R.id.cmdgprs:
                tiempoGprs.performClick();
                result = true;
                break;

            case R.id.cmdsleep:
                // The dialog is filled with the last sleepTime setting; the value sent is whatever
                // is in the box when Send is pressed.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                //Inflating the content of the alert from XML
                LayoutInflater inflater = this.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                dialogBuilder.setView(dialogView);
                final EditText edt= (EditText) dialogView.findViewById(R.id.edit1);
                edt.setText(sleepTime);
                //Adding the text to the title
                dialogBuilder.setTitle(getResources().getString(R.string.modoSleep));
                dialogBuilder.setMessage(getResources().getString(R.string.askSleep));

                dialogBuilder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoSleep), Toast.LENGTH_SHORT);
                        toast.show();
                        if (isNetDisponible()){
                            if (rtsidudp == "0"){
                                new ClienteID(true,organismo,username,password,LiveMode.this).execute();
                                imgDireccion.setImageResource(R.drawable.transparent);
                                restProgressBar.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Command "1" carries the sleep value; the last two arguments are
                                // fixed at "0".
                                new ClienteCMD(true,organismo,username,password,rtsidudp,"1",edt.getText().toString(),"0","0",LiveMode.this).execute();
                            }
                            }
                        else
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //pass

                    }
                });
                dialogBuilder.create().show();
                result = true;
                break;

            case R.id.clearcmd:
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.clearCMD), Toast.LENGTH_SHORT);
                toast.show();
                if (isNetDisponible()) {
                    if (rtsidudp == "0"){
                        new ClienteID(true,organismo,username,password,LiveMode.this).execute();
                        imgDireccion.setImageResource(R.drawable.transparent);
                        restProgressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Command "3" with every parameter "0".
                        new ClienteCMD(true,organismo,username,password,rtsidudp,"3","0","0","0",LiveMode.this).execute();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                }

                result = true;
                break;

            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*Control acción de ítems según se muestra el menu desplegable*/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem cameraItem = menu.findItem(R.id.Camera);

        // Vista's camera mode picks the icon: 0 menuyo, 1 menutt, 2 menumap, 3 boundary; any other
        // value leaves the icon as it was.
        switch (vista.getCamera()) {
            case 0:
                cameraItem.setIcon(R.drawable.menuyo); //Pulsar para seguir pájaro
                break;
            case 1:
                cameraItem.setIcon(R.drawable.menutt); //Pulsar para ver topográfico
                break;
            case 2:
                cameraItem.setIcon(R.drawable.menumap); //Pulsar para vista satélite
                break;
            case 3:
                cameraItem.setIcon(R.drawable.boundary);

                break;

            default:break;

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With no points it goes straight back to MainActivity with the drawer open; with points
        // it asks first, so a track is not lost by accident.
        if (sesion.getPuntos().isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("OpenDrawer",true);
            finish();
            startActivity(intent);
        } else {
            dialogExit();
        }
    }

    public void dialogExit() {
        // Yes goes to the save dialog, No leaves for MainActivity without saving, and the neutral
        // button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Exit")
                .setMessage(R.string.leaveLiveMode)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogSave();

                    } // end DialogInterface.OnClickListener

                }) // end setPositiveButton

                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("OpenDrawer",true);
                        startActivity(intent);
                        finish();
                    } // end DialogInterface.OnClickListener

                }) // end setNegativeButton

                .setNeutralButton(R.string.keepApp, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }// end DialogInterface.OnClickListener
                });


        builder.show();

    }

    /*Pregunta si guardar la sesión antes de navegar hasta el pájaro*/
    public void Goto() {


        // Yes saves and then navigates, No navigates without saving, and the neutral button stays
        // on this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.gotoBird)
                .setMessage(R.string.leaveLiveMode)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogSaveGoto();

                    } // end DialogInterface.OnClickListener

                }) // end setPositiveButton

                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);

                    } // end DialogInterface.OnClickListener

                }) // end setNegativeButton
                .setNeutralButton(R.string.keepApp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }// end DialogInterface.OnClickListener
                });


        builder.show();
    }

    public void redibujarUDP(){
        // Runs after a round that parsed a PB.1 reply. Above 10 the speed from the last valid
        // reply picks iconoudp, otherwise icono2udp, and the track is drawn with the UDP flag set.
        if (!latLngUdp.isEmpty()) {
            vista.setCenterCamera(latLngUdp.get(latLngUdp.size()-1), mapa);
            if (Integer.parseInt(velocidadUdp) > 10)
            {vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa,R.drawable.iconoudp);}
            else {vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa,R.drawable.icono2udp);}

            vista.drawLine(latLngUdp,mapa,true);
        }
    }

    public void setDistancia(LatLng latLng) {
        // Builds a Location from the coordinates alone; the provider name is not used.
        Location pajaro = new Location("");
        pajaro.setLatitude(latLng.latitude);
        pajaro.setLongitude(latLng.longitude);
        sesion.setDistancia(persona.getMyLocation(), pajaro);
        // Formato 2: below 1760 the value is shown whole in yd, else divided by 1760 in Mi, so
        // 3520 shows "2.0". Formato 1: below 1000 in m, else divided by 1000, so 2500 shows "2.5"
        // km. From 999999 up no decimal is kept. The decimal mark follows the device locale.
        if (formato==2) {
            if (sesion.getDistancia() < 1760) {
                tv6.setText(String.format("%.0f", sesion.getDistancia()));
                u6.setText("yd");
            } else {
                if (sesion.getDistancia() < 999999) {
                    tv6.setText(String.format("%.1f", sesion.getDistancia() / 1760));
                } else {
                    tv6.setText(String.format("%.0f", sesion.getDistancia() / 1760));
                }
                u6.setText("Mi");
            }
        }
        else {
            if (sesion.getDistancia() < 1000) {
                tv6.setText(String.format("%.0f", sesion.getDistancia()));
                u6.setText("m");
            } else {
                if (sesion.getDistancia() < 999999) {
                    tv6.setText(String.format("%.1f", sesion.getDistancia() / 1000));
                } else {
                    tv6.setText(String.format("%.0f", sesion.getDistancia() / 1000));
                }
                u6.setText("km");
            }

        }
    }

    public void setAlturaGoogle(int altura) {
        alturaGoogle = altura;

    }
    public ImageView getImgDireccion(){
        return imgDireccion;
    }



    public TextView getTiempoGprs(){
        return  tiempoGprs;
    }
    public ProgressBar getRestProgressBar(){
        return  restProgressBar;
    }

    public void setLocationUser(Location location) {
        this.locationUser = location;
    }

    public void DialogSave() {
        // Confirming stops recording and resets the clock before Insert starts, so no frame is
        // added while the session is written; the points stay until Insert's onPostExecute clears
        // them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.alert_nombre_sesion, null);
        builder.setView(dialogView)
                .setTitle(R.string.sessionName)
                .setPositiveButton(R.string.ps_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Guardamos el nombre de la sesión en memoria
                        etnombresesion = (EditText) dialogView.findViewById(R.id.etnombresesion);
                        nombresesion = etnombresesion.getText().toString();
                        sesion.setInit(false);
                        sesion.setPause(true);
                        chrono.setBase(SystemClock.elapsedRealtime());
                        chrono.stop();
                        imControl.setImageResource(R.drawable.ic_rec);
                        pDialog = new ProgressDialog(LiveMode.this);
                        pDialog.setMessage(getResources().getString(R.string.savingSession));
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);
                        pDialog.setMax(100);
                        asincrono = new Insert();
                        asincrono.execute();

                    }
                })
                .setNegativeButton(R.string.keepApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    } // end DialogInterface.OnClickListener
                });
        builder.show();
    }

    public void DialogSaveGoto() {
        // Same save as DialogSave, but navigation starts right after Insert is launched; the last
        // position is read on the UI thread before onPostExecute clears the session.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.alert_nombre_sesion, null);
        builder.setView(dialogView)
                .setTitle(R.string.sessionName)
                .setPositiveButton(R.string.ps_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Guardamos el nombre de la sesión en memoria
                        etnombresesion = (EditText) dialogView.findViewById(R.id.etnombresesion);
                        nombresesion = etnombresesion.getText().toString();
                        sesion.setInit(false);
                        sesion.setPause(true);
                        chrono.setBase(SystemClock.elapsedRealtime());
                        chrono.stop();
                        imControl.setImageResource(R.drawable.ic_rec);
                        pDialog = new ProgressDialog(LiveMode.this);
                        pDialog.setMessage(getResources().getString(R.string.savingSession));
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setCancelable(false);
                        pDialog.setMax(100);
                        asincrono = new Insert();
                        asincrono.execute();

                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sesion.getLastKnownLocation().latitude + "," + sesion.getLastKnownLocation().longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);

                    }
                })
                .setNegativeButton(R.string.keepApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    } // end DialogInterface.OnClickListener
                });
        builder.show();
    }

    /*Clase privada encargada de guardar sesión en background*/
    class Insert extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Logs the time of every stored point before the write.
            for (int i = 0; i < sesion.getPuntos().size();i++) {
                Log.w("LiveMode - time", sesion.getPuntos().get(i).getTiempo());
            }
            //Nueva sesion
            bdSession insertar = sesion.getBdSession();
            insertar.setNombre(nombresesion);
            // The Realm instance is opened, used in one transaction and closed on this same
            // background thread.
            Realm realm = Realm.getInstance(getApplicationContext());

            realm.beginTransaction();
            realm.copyToRealm(insertar);
            realm.commitTransaction();
            realm.close();



            Ficheros fich = new Ficheros();
            OutputStreamWriter fout = null;
            OutputStreamWriter gout = null;
            File grafica;
            File ruta_sd;
            String estado = Environment.getExternalStorageState();
            boolean sdDisponible = false;
            //Para indicar si es posible escribir en la memoria externa
            boolean sdAccesoEscritura = false;

            // Files are written only when external storage is mounted read-write; read-only or
            // absent storage skips them, and the Realm copy above is still kept.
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
                try {
                    // Both files are named after the stored session's ID, for example 7.kml and
                    // 7.txt, in the app's own external files folder.
                    String graficaname = insertar.getId() + ".txt";
                    String filename = insertar.getId() + ".kml";

                        ruta_sd = getExternalFilesDir(null);
                        grafica = new File(getExternalFilesDir(null), graficaname);
                        File f = new File(ruta_sd, filename);
                    fout = new OutputStreamWriter(new FileOutputStream(f));
                    // The KML is put together from fixed pieces from Ficheros with, in order, the
                    // session ID twice, the track data, the zero-based track data, and the
                    // altitude and speed marks.
                    fout.write(fich.getKml1());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml2());
                    fout.write(insertar.getId() + "");
                    fout.write(fich.getKml3());
                    fout.write(sesion.getKmlData());
                    fout.write(fich.getKml4());
                    fout.write(sesion.getKmlDataCero());
                    fout.write(fich.getKml5());
                    // Worked numbers: a maximum of 120 with an offset of -20 passes 140 and 100.
                    // The marks' heights are metres, the feet of an imperial session converted.
                    float alturaPorMetro = sesion.getFormato() == 2 ? 3.28084f : 1;
                    fout.write(fich.getEtiquetaAltura(sesion.getPosMaxAltura(),Math.round((sesion.getMaxAltura()+Math.abs(sesion.getOffsetAltura())) / alturaPorMetro),sesion.getFormato(),sesion.getMaxAltura()-Math.abs(sesion.getOffsetAltura())));
                    fout.write(fich.getEtiquetaStoop(sesion.getPosMaxStoop(), sesion.getMaxStoop(),Math.round(sesion.getAlturaMaxStoop() / alturaPorMetro),sesion.getFormato()));
                    fout.write(fich.getKml6());
                    fout.close();
                    // The text file opens only after the KML closes without error; an exception in
                    // the KML part skips it.
                    gout = new OutputStreamWriter(new FileOutputStream(grafica));
                    gout.write(fich.getTxt1());

                    // The pattern gives day, month and two-digit year, a comma, hour, minute and
                    // second, a comma and a newline, and the line after adds "\r\n" as well.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyy,HHmmss,\n");
                    Date now = new Date();
                    String strDate = sdfDate.format(now);
                    gout.write(strDate + "\r\n");
                    gout.write(fich.getTxt2());
                    for (int i = 0; i < sesion.getTxtData().size();i++){
                    gout.write(sesion.getTxtData().get(i));}
                    gout.close();
                }
                catch (Exception ex) {
                    Log.e("Ficheros", "Error al escribir fichero a tarjeta SD");
                    // Closes whichever file the error left open.
                    try {
                        if (fout != null) fout.close();
                        if (gout != null) gout.close();
                    } catch (IOException e) {
                    }
                }
            }
            return true;
        }

        protected void onProgressUpdate(String... msg) {
            String progreso = getResources().getString(R.string.savingSession);
            pDialog.setMessage(progreso);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the write
            // starts.
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The saved session is cleared and the record button is reset, whether or not the
            // files were written.
            pDialog.dismiss();

            Toast.makeText(LiveMode.this, getResources().getString(R.string.savedSession), Toast.LENGTH_SHORT).show();
            sesion.setInit(false);
            sesion.setPause(true);
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.stop();
            sesion.clearAll();
            imControl.setImageResource(R.drawable.ic_rec);

        }
    }

    /*Método para comprobar la disponibilidad de la red*/
    private boolean isNetDisponible() {
        // True only for an active network that reports itself connected; it checks the connection,
        // not whether the server can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();

        return (actNetInfo != null && actNetInfo.isConnected());
    }

    /*Mostrar mensajes por pantalla genéricos*/
    public void showMessage(String mensaje) {
        Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showTimeGSM(String mensaje) {
        tiempoGprs.setText(mensaje);
    }





    /*Tarea para mostrar estado pájaro recibido por UDP*/
    public void showDatos(String fecha, String altura, String velocidad, Float direccion, String bateria, String comando, String celda, LatLng posicion, ArrayList<LatLng> listaPuntos){

        // Formato 2 turns metres into feet and km/h into mph before display. Altitude 100 gives
        // "328" ft; speed 50 gives 31.07, kept as "31".
        if (formato==2) {
            altura = String.format("%.0f",Float.parseFloat(altura)*3.28084);
            u4.setText("ft");
            velocidad = String.format("%.0f",Float.parseFloat(velocidad)*0.621371);
            u1.setText("M/h");
        }
        else{ u1.setText("km/h");
            u4.setText("m");}

        try {
            // The check runs after conversion: 3000 m in formato 2 is 9843 ft and shows "- - -".
            // Speed is shown times 1.8: 50 gives "90", and 31 gives 55.8, shown "56". An
            // unparsable value skips both updates.
            if (Integer.parseInt(altura) > 9000) {
                altura = "- - -";
            }
            tv1.setText(String.format("%.0f",Float.parseFloat(velocidad) * 1.8));
        } catch (Exception e) {
        }


        // Orange marks UDP data, so it can be told apart from the green that changeColor sets for
        // Bluetooth frames.
        tv4.setTextColor(getResources().getColor(R.color.orange));
        tv6.setTextColor(getResources().getColor(R.color.orange));
        tv1.setTextColor(getResources().getColor(R.color.orange));
        if (!vista.ismainView()) {
            vista.clickmainView(punto, sesion, LiveMode.this);
        }
        if (!vista.isgpsView()) {
            vista.clickSpeed(punto, sesion);
        }

        tv4.setText(altura);
        tiempoGprs.setText(comando);
        Log.w("Liveudp", "Comando: " + comando);

        Log.w("Liveudp", "Fecha: " + fecha);
            // The current local time is formatted and parsed back, while the report time is parsed
            // as GMT. Their difference in whole minutes picks the unit: 90 gives "1 h.", 1800
            // gives "1 d.", under 1 gives "<1 min.".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = format.format(new Date());
        try {
            Date date1 = format.parse(currentTime);
            format.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date date2 = format.parse(fecha);
            Log.w("Liveudp",date1.toString());
            Log.w("Liveudp",date2.toString());
            long tiempo = date1.getTime() - date2.getTime();
            Log.w("Liveudp",Float.toString(tiempo));
            tiempo = (((tiempo / 1000) / 60));
            if (tiempo>59){
                tiempo = tiempo/60;
                if (tiempo>23){
                tiempo = tiempo/24;
                horaGprs.setText(Long.toString(tiempo) + " d.");}
                else {horaGprs.setText(Long.toString(tiempo) + " h.");}
            }
            else{
                if(tiempo<1){
                    horaGprs.setText("<1 min.");
                }
                else {
                    horaGprs.setText(Long.toString(tiempo) + " min.");
                }

            }
        } catch (ParseException e) {
            horaGprs.setText(fecha);
            Log.w("Liveudp",e.getMessage());
        }





        // The distance and the last known position come from the reported position, so btGoto and
        // the angle also use it.
        setDistancia(posicion);
        sesion.setLastKnownLocationUdp(posicion);
        // The voltage is taken in tenths above 10: "37" becomes 3.7, and "3.7" stays, so both
        // reach setBattery as "370.0", in hundredths.
        if (Float.parseFloat(bateria)>10){bateria = Float.toString(Float.parseFloat(bateria)/10);}
        sesion.setBattery(Float.toString(Float.parseFloat(bateria)*100));
        Log.w("Liveudp"," Bateria trama " + bateria);
        Log.w("Liveudp"," Bateria " + sesion.getBatteryV());
        imBattery.setImageResource(sesion.getimBattery());

        // A celda of "10" draws an antenna icon with no direction; any other value draws the bird
        // icon turned to the reported heading.
        if (celda.equals("10")){vista.showBird(listaPuntos.get(0), 0, mapa, R.drawable.antena);}
        else{vista.showBird(listaPuntos.get(0), direccion, mapa, R.drawable.iconoudp);}
        // latLngUdp and listaPuntos are the same list, so removing every (0,0) point also takes
        // them out of latLngUdp before it is drawn.
        latLngUdp=listaPuntos;
        while(listaPuntos.remove(new LatLng(0.0,0.0)));

        vista.drawLine(listaPuntos,mapa,true); //Nos permite orbujar pájaro en formato UDP
        // The camera is given the first remaining point, which is also where the icon was drawn.
        vista.animateCamera(mapa,persona.getLatLng(),listaPuntos.get(0));

        // Blocks the next five Bluetooth frames from overwriting this update.
        contadorBT=5;
        // Unlike the Bluetooth path, each UDP update is spoken at once, without the interval
        // countdown or the minimum-altitude check.
        if (estadoParlante) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
            }else{
                parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null );
            }

        }
    }

    /*Agregar valores al rest*/
    public void setAdaptador(ArrayList<String> datos) {
        // The spinner lists the given strings, and each selection is written to rtsidudp as text;
        // every later REST command and each new UDP query uses the chosen entry.
        this.datos = datos;
        adaptador  = new ArrayAdapter<String>(this,R.layout.simple_spinner_custom_item,this.datos);

        cmbOpciones  = (Spinner) findViewById(R.id.CmbOpciones);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbOpciones.setAdapter(adaptador);

        cmbOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                rtsidudp = cmbOpciones.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sleeps 5 s on a background thread and does nothing else; its only effect is the delay it
     * puts in front of the next queued task.
     */
    class TimeoutOperation extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.w("Liveudp","entro a dormir");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /*Clase privada encargada del envío de la trama por el puerto especificado*/
    class sendUDP extends AsyncTask<String, Void, Void> {

        /**
         * Sends tramaudp, rebuilt for the tracker chosen now, not params[0], which is only logged.
         * Then it reads replies until 4 s pass with none, and closes the socket on that timeout or on
         * an error.
         */
        @Override
        protected Void doInBackground(String... params ) {
            DatagramSocket client_socket = null;
            try {
                Log.w("Liveudp","Entro en el asynctask");
                Log.w("Liveudp","Mensaje " + params[0]);

                // Binds the fixed local port 1234; the socket is closed on the receive timeout or
                // on an IOException, so the next round can bind it again.
                client_socket = new DatagramSocket(1234);
                InetAddress  IPAddress = InetAddress.getByName(ip);
                // Each receive waits at most 4 s. A round therefore ends 4 s after the last reply,
                // and with the 5 s pause each query follows the previous round's last reply by at
                // least 9 s.
                client_socket.setSoTimeout(4000);
                tramaudp= "PT,"+rtsidudp+","+username+","+password+",10";
                DatagramPacket send_packet = new DatagramPacket(tramaudp.getBytes(),tramaudp.getBytes().length, IPAddress, intport);
                client_socket.send(send_packet);

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                while (true) {
                    try {
                        client_socket.receive(receivePacket);
                    } catch (SocketTimeoutException e) {
                        client_socket.close();
                        return null;
                    }
                    // Only the bytes actually received are turned into text; the rest of the
                    // shared buffer is ignored.
                    strData = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    Log.w("Liveudp", strData);

                    // A reply containing "PB.1" replaces the UDP track with its parsed points, or
                    // with the current track when parsing fails, and flags the redraw.
                    if (strData.contains("PB.1")){
                        Log.w("Liveudp","Trama validad para repintar");
                        setLatLngUdp(obtenerPuntosPB(strData));
                        flagUDP = true;
                    }
                    // The digit checks run one after another, so the last match wins: a PB.0 reply
                    // containing both "1" and "3" leaves the flag at 3.
                    if (strData.contains("PB.0")) {
                        if (strData.contains("0.0")){
                            flagGPRSPendiente=0;
                        }
                        if (strData.contains("1")){
                            flagGPRSPendiente=1;
                        }
                        if (strData.contains("2")){
                            flagGPRSPendiente=2;
                        }
                        if (strData.contains("3")){
                            flagGPRSPendiente=3;
                        }
                        flagNoUDP = true;
                    }
            }
            }
            catch (IOException e){
                Log.w("Liveudp",e.getMessage());
                // Frees port 1234 for the next query.
                if (client_socket != null) client_socket.close();
            }

            return null;
        }

        /*Método para obtener puntos UDP*/
        protected ArrayList<LatLng> obtenerPuntosPB(String trama){
            ArrayList<LatLng> listaPuntos;

            try {
                // Dots become field separators, decimal commas become dots and "|" separates
                // latitude from longitude, so a field "40,4|-3,7" reads as 40.4, -3.7.
                String[] tramaDes = trama.replace(".","_").replace(",",".").replace("|",",").split("_");
                Log.w("Liveudp","Longitud campos trama: " + Integer.toString(Integer.parseInt(tramaDes[3])+11));
                Log.w("Liveudp","Longitud requerida: " + Integer.toString(tramaDes.length));
                Log.w("Liveudp","Final de carro: " + tramaDes[tramaDes.length-1].charAt(0));
                // With N in field 3 the reply must have exactly N + 11 fields and end in a field
                // starting with '#'. A reply with fewer than four fields already throws in the
                // logging above and ends in the catch.
                if ((tramaDes.length>11)&&(tramaDes[tramaDes.length-1].charAt(0)=='#')&&(tramaDes.length==(Integer.parseInt(tramaDes[3])+11))) {
                    Log.w("Liveudp", "Tamaño array: " + Integer.toString(tramaDes.length));
                    // Field 2 gives gprsPendiente; the tail fields from the end are altitude,
                    // speed, direction, battery, GPRS hour and GPRS time, while field 4 and the
                    // eighth-from-last field are not read.
                    gprsPendiente=Integer.parseInt(tramaDes[2]);
                    alturaUdp = tramaDes[tramaDes.length-2];
                    velocidadUdp = tramaDes[tramaDes.length-3];
                    direccionUdp = tramaDes[tramaDes.length-4];
                    bateriaUdp = tramaDes[tramaDes.length-5];
                    Log.w("Liveudp",tramaDes[tramaDes.length-6]);
                    horaGprsUdp = tramaDes[tramaDes.length-6];
                    Log.w("Liveudp",tramaDes[tramaDes.length-7]);
                    tiempoGprsUdp = tramaDes[tramaDes.length-7];
                    listaPuntos = new ArrayList<LatLng>();
                    // Reads fields 5 through length - 9, that is N - 2 points; with N = 4 the
                    // reply has 15 fields and points sit at 5 and 6.
                    for (int i = 5; i < tramaDes.length - 8; i++){ // Quitamos fecha y los campos finales,incluido el final de carro
                        //Comprobación de puntos de celdas.
                        if (tramaDes[i].split(",")[1].contains("$")){
                            String[] auxiliarString =  tramaDes[i].split(",");
                            double lat = Double.parseDouble(auxiliarString[0]);
                            double longi = Double.parseDouble(auxiliarString[1].replace("$",""));
                            LatLng puntoCeldas = new LatLng(lat,longi);
                            latLngCeldas.add(puntoCeldas);
                        }
                        String[] auxiliarString2 =  tramaDes[i].split(",");
                        double latB = Double.parseDouble(auxiliarString2[0]);
                        double longiB = Double.parseDouble(auxiliarString2[1].replace("$",""));
                        LatLng punto = new LatLng(latB,longiB);
                        listaPuntos.add(punto);
                    }
                }
                else{
                    // An invalid reply keeps the current track; the tail fields set before the
                    // loop keep their new values even when a point then fails to parse.
                    listaPuntos = latLngUdp;
                }
            }catch (Exception e){
                listaPuntos = latLngUdp;
            }
            return listaPuntos;
        }

        /*Control fin del hilo tras ejecución*/
        @Override
        protected void onPostExecute(Void result) {
            // Each frame in udpTramas goes through setTrama and the display calls as on the
            // Bluetooth path, but with the icono image and the UDP flag on the polyline.
            for (int i = 0; i < udpTramas.size(); i++) {
                if (sesion.setTrama(udpTramas.get(i)+","+chrono.getText(),numero_id_int,formato)) {
                    compass.angulo = (float) sesion.getAngle(persona);
                    punto = sesion.getPunto();
                    sesion.setDistancia(persona.getMyLocation(),punto.getLocationBird());
                    vista.setDatos(punto,sesion);
                    vista.setUnidades(punto.getPajaroAscenso(),sesion.getFormato());
                    vista.showBird(sesion.getLastKnownLocation(),punto.getDireccion(),mapa,R.drawable.icono);
                    vista.animateCamera(mapa,persona.getLatLng(),sesion.getLastKnownLocation());
                    if (!sesion.isPause()) {
                        vista.drawLine(sesion.getBirdLatLng(),mapa,true);
                    }
                }
            }
            udpTramas.clear();
            // A PB.1 reply has brought a new track.
            if (flagUDP) {
                flagUDP = false;
                redibujarUDP();
            }
            // Started last, so it delays the next AsyncTask started with execute(): the next query.
            new TimeoutOperation().execute();
            // Once the activity is finishing no further query is queued, which ends the polling
            // chain.
            if (!isFinishing()) {
                new sendUDP().execute(tramaudp);
            }
        }
    }

}
