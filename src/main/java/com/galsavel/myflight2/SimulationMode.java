/*
 * Replays a recorded flight on a map and in text fields, and can record the screen while it plays.
 * onCreate reads preferences, the intent's frame strings and its position arrays, builds the Vista
 * display and wires every listener. The play control schedules a TimerTask whose body posts to the
 * main-thread handler and passes one frame per tick to tramaSimulacionRecibida. contador indexes
 * both tramasSimulacion and userGPS, so each frame is paired with the user position stored at the
 * same index. Screen capture runs separately: the permission result leads to startRecording, then
 * drainEncoder polls every 10 ms into an MP4 muxer until releaseEncoders.
 */
package com.galsavel.myflight2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.Class.Compass;
import com.galsavel.myflight2.Class.Persona;
import com.galsavel.myflight2.Class.Punto;
import com.galsavel.myflight2.Class.Sesion;
import com.galsavel.myflight2.Class.Vista;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the replay state in fields shared by listeners, timer ticks and the encoder loop. All of
 * them touch it on the main thread, because ticks are posted through handler and the drain
 * runnable runs on the main looper.
 */
public class SimulationMode extends AppCompatActivity {
    /**
     * Ties the screen-capture consent screen started by the record button to its answer in
     * onActivityResult; any other request code is ignored there.
     */
    private static final int REQUEST_CODE_CAPTURE_PERM = 1234;
    private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * Static so other classes can read it. It is set on creation and cleared in onStop only when
     * the session holds no points, so a stopped replay that produced points leaves it true.
     */
    public static boolean active = false;
    /**
     * Starting frame size only; startRecording replaces both values with the display's pixel size
     * before prepareVideoEncoder builds the format from them.
     */
    private static int VIDEO_WIDTH = 720;
    private static int VIDEO_HEIGHT = 1280;
    /**
     * Assigned only in onMapReady, which arrives asynchronously after onCreate. Until then it is
     * null, and every map call in the listeners and in the frame handler reads this field.
     */
    static GoogleMap mapa;
    String AnchoDeBanda;
    String DesvioFrecuencia;
    String FrecuenciaA;
    String ModoGPS;
    String NivelSignal;
    String OnAudio;
    long RestoreClock;
    String TiempoE;
    ArrayAdapter<String> adaptador;
    String alturaUdp;
    String bateriaUdp;
    String birdname;
    ImageView botonMas;
    ImageView botonMenos;
    byte[] canal;
    Chronometer chrono;
    private Spinner cmbOpciones;
    private Compass compass;
    TextView desc1;
    TextView desc2;
    TextView desc3;
    TextView desc4;
    TextView desc5;
    TextView desc6;
    String diasGPRS;
    String direccionUdp;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    EditText etnombresesion;
    int formato;
    boolean gmtSummer;
    Integer gmtZone;
    String gprsInter;
    boolean gprsMode;
    String gprsTime;
    TextView horaBlue;
    TextView horaGprs;
    Integer idiomaParlante;
    ImageView imAxis;
    ImageView imBattery;
    ImageView imBt;
    ImageView imgAltavoz;
    ImageView imgDireccion;
    ImageView imgRec;
    int intport;
    String ip;
    private Surface mInputSurface;
    LocationManager mLocation;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mVideoBufferInfo;
    private MediaCodec mVideoEncoder;
    SupportMapFragment mapFragment;
    int mode;
    String name_bluetooth;
    String nombresesion;
    String numero_canal;
    String numero_id;
    String organismo;
    ProgressDialog pDialog;
    TextToSpeech parlante;
    String password;
    Persona persona;
    String port;
    SharedPreferences pref;
    private ProgressBar progressBar;
    Punto punto;
    TextView rdsi2; //SIGNAL
    ProgressBar restProgressBar;
    String rtsid;
    String rtsidudp;
    Sesion sesion;
    String sleepTime;
    String strData;
    TextView tiempoGprs;
    Toolbar toolbar;
    String tramasGPRS;
    String tramaudp;
    TextView tv1; //Velocidad
    TextView tv3; //Angulo
    TextView tv4;// Altura
    TextView tv5;
    TextView tv6; //Distancia
    TextView u1; //Velocidad
    TextView u3; //Angulo
    TextView u4; //Altura
    TextView u5;
    TextView u6; //Distancia
    LatLng ultimaPosUdp;
    String username;
    String valRDSI;
    String velocidadUdp;
    Integer velocidadblue;
    Vista vista;
    /**
     * Frame strings from the intent extra tramas. readMyFlight copies them into tramasSimulacion,
     * and field 28 of element 0 seeds the altitude offset.
     */
    String[] vueloGuardado;
    private boolean grabando = false;
    boolean inicioFlight = true;
    boolean flagUDP = false;
    boolean flagNoUDP = false;
    Integer flagGPRSPendiente = 1;
    boolean init = false;
    boolean pause = false;
    boolean landscape = false;
    boolean tv5Click = false;
    ArrayList<String> udpTramas = new ArrayList<>();
    ArrayList<String> datos = new ArrayList<>();
    private int progressStatus = 0;
    private int valRDSI_int = 0;
    String horaGprsUdp = "1";
    String tiempoGprsUdp = "0";
    int contadorBT = 0;
    byte[] receiveData = new byte[1024];
    byte[] enviaChar = new byte[19];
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
    /**
     * Positions drawn by redibujarUDP: the newest entry centres the camera and entry 0 carries the
     * bird marker. setLatLngUdp swaps in the caller's list object itself.
     */
    ArrayList<LatLng> latLngUdp = new ArrayList<>();
    ArrayList<LatLng> latLngCeldas = new ArrayList<>();
    Integer gprsPendiente = 0;
    Integer intervaloParlante = 5;
    boolean estadoParlante = false;
    Integer minAlturaAsist = 10;
    boolean offsetDisponible = false;
    boolean reiniciado = true;
    boolean primerInicio = true;
    boolean debug = false;
    /**
     * Frames in playback order. Each tick reads the element at contador, and reaching its size
     * ends the replay.
     */
    ArrayList<String> tramasSimulacion = new ArrayList<>();
    /**
     * User positions built from the extras posicionesLat and posicionesLon. Each accepted frame
     * reads the entry at contador, so the list needs one entry for every frame index that is
     * played.
     */
    ArrayList<LatLng> userGPS = new ArrayList<>();
    /**
     * Positions built from inicioLat and inicioLon; onMapReady draws them and puts the bird marker
     * on the last one.
     */
    ArrayList<LatLng> inicioVuelo = new ArrayList<>();
    /**
     * Corners built in onCreate from the inicio arrays and passed to animateCameraBounds once the
     * map is ready. They stay null when the intent has no extras.
     */
    LatLng latlngInicioNE = null;
    LatLng latlngInicioSW = null;
    /**
     * True while a TimerTask is scheduled; the play control and both speed buttons branch on it.
     */
    boolean ejecutando = false;
    /**
     * Replay speed step. Steps 1 to 4 map to ticks of 1000, 500, 200 and 100 ms and to the labels
     * 1x, 2x, 5x and 10x; the start value 3 matches the 5x label set in onCreate.
     */
    int velocidad = 3;
    /**
     * Sum of the straight-line steps between consecutive bird positions, shown in tiempoGprs. It
     * is reset together with lastBird whenever a replay restarts.
     */
    float distanciaTotal = 0;
    Location lastBird = null;
    /**
     * Index of the next frame and of its user position. contadorMin and contadorSec form the
     * replay clock, which counts one second per frame whatever the speed.
     */
    int contador = 0;
    int contadorMin = 0;
    int contadorSec = 0;

    /**
     * Keeps the given list object itself as latLngUdp, so later changes the caller makes to it
     * show up in redibujarUDP.
     */
    public void setLatLngUdp(ArrayList<LatLng> puntosUdp) {
        this.latLngUdp = puntosUdp;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * where views may be touched. The Timer thread only posts to it.
     */
    final Handler handler = new Handler();
    /**
     * Non-daemon timer that runs every scheduled tick on its own thread. Once cancel() is called,
     * as the drawer and back handlers do before finishing, it accepts no further tasks.
     */
    Timer timer = new Timer(false);
    /**
     * Initial task, which is never scheduled itself. The long press on imgDireccion calls run() on
     * whichever task is current, posting one step, and the first play press replaces it.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    Log.w("TIC", " TAC");
                    // One step: replay the frame at contador, then advance the index and the
                    // clock. When contador reaches the end, stop any recording and rewind.
                    if (contador < tramasSimulacion.size()) {
                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                        Log.w("TIC", tramasSimulacion.get(contador));
                        contador++;
                        contadorSec++;
                        // Minute rollover for the replay clock: after 75 frames the clock reads
                        // 01:15.
                        if (contadorSec > 59) {
                            contadorSec = 0;
                            contadorMin++;
                        }
                    } else {
                        // Clicking the record button while grabando is true takes its stop branch,
                        // so the video is finished before the replay rewinds.
                        if (grabando)
                            imgRec.performClick();


                        // Rewinds the counters, then clicks the play control. With ejecutando
                        // still true, that click cancels this task and shows the pause icon.
                        // reiniciado is set only after the click, so the session and map are
                        // cleared when the user next presses play, not at this moment.
                        try {
                            this.finalize();
                            contador = 0;
                            contadorSec = 0;
                            contadorMin = 0;
                            imgDireccion.performClick();
                            reiniciado = true;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }

                }
            });
        }
    };
    /**
     * Plays a 50 ms beep for each accepted frame while audio is on, and on every audio toggle.
     */
    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    /**
     * Set once the muxer has been started on the encoder's format change; samples are written only
     * while it is true.
     */
    private boolean mMuxerStarted = false;
    /**
     * Muxer track for the video. -1 means no track yet, and a second format change while a track
     * is set throws.
     */
    private int mTrackIndex = -1;
    /**
     * Runs drainEncoder on the main looper. drainEncoder reposts this runnable every 10 ms, and
     * releaseEncoders removes the pending post.
     */
    private final Handler mDrainHandler = new Handler(Looper.getMainLooper());
    private Runnable mDrainEncoderRunnable = new Runnable() {
        @Override
        public void run() {
            drainEncoder();
        }
    };


    /**
     * Order matters here. Preferences and extras are read first, then views are found and Vista is
     * built, then listeners are set, and the frames are copied into tramasSimulacion last. The
     * intent must carry the extras tramas, posicionesLat, posicionesLon, inicioLat and inicioLon;
     * without them vueloGuardado is still null when readMyFlight runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_mode_sim);
        active = true;
        // Keeps the display from timing out while this activity is visible, for the length of a
        // replay or a recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        persona = new Persona();
        punto = new Punto();
        sesion = new Sesion();

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        inicioFlight = pref.getBoolean("check_box_autoinicio", true);
        FrecuenciaA = pref.getString("FrecuenciaA", "150125");
        // Non-digits are stripped before parsing, so a value such as 12.5 parses as 125. A value
        // with no digits at all leaves an empty string, and Integer.parseInt throws on it.
        FrecuenciaA_int = Integer.parseInt(FrecuenciaA.replaceAll("[\\D]", ""));
        NivelSignal = pref.getString("NivelSignal", "3");
        NivelSignal_int = Integer.parseInt(NivelSignal.replaceAll("[\\D]", ""));
        AnchoDeBanda = pref.getString("AnchoDeBanda", "3");
        AnchoDeBanda_int = Integer.parseInt(AnchoDeBanda.replaceAll("[\\D]", ""));
        DesvioFrecuencia = pref.getString("DesvioFrecuencia", "3");
        DesvioFrecuencia_int = Integer.parseInt(DesvioFrecuencia.replaceAll("[\\D]", ""));
        TiempoE = pref.getString("TiempoE", "3");
        TiempoE_int = Integer.parseInt(TiempoE.replaceAll("[\\D]", ""));


        // Each string or switch preference collapses to a two-way choice: any value other than the
        // first option selects the second.
        if (pref.getString("orientation", "1").equals("1"))
            landscape = false;
        else
            landscape = true;
        if (pref.getString("rtsmode", "1").equals("1"))
            mode = 1;
        else
            mode = 2;
        if (!pref.getBoolean("metricSwitch", false))
            formato = 1;
        else
            formato = 2;
        if (pref.getString("model", "1").equals("1"))
            sesion.setRtsModel(1);
        else
            sesion.setRtsModel(2);


        // Reads check_box_autoinicio again, this time with default false. With the key unset,
        // inicioFlight is therefore true while the name is MicroF.
        if (!pref.getBoolean("check_box_autoinicio", false)) {
            name_bluetooth = "MicroF";
        } else {
            name_bluetooth = "MicroTrainer";
        }

        numero_canal = pref.getString("NumeroDeCanal", "10");
        numero_canal_int = Integer.parseInt(numero_canal.replaceAll("[\\D]", ""));
        // Clamped to the range 0..20; for example, 25 becomes 20.
        if (numero_canal_int > 20) {
            numero_canal_int = 20;
        }
        if (numero_canal_int < 0) {
            numero_canal_int = 0;
        }

        numero_id = pref.getString("rtsid", "0");
        numero_id_int = Integer.parseInt(numero_id.replaceAll("[\\D]", ""));
        // Clamped to 0..65535, the range of an unsigned 16-bit value. When the intent has extras,
        // the id extra overwrites it below.
        if (numero_id_int > 65535) {
            numero_id_int = 65535;
        }
        if (numero_id_int < 0) {
            numero_id_int = 0;
        }

        Log.w("LiveMode", " número de canal:" + numero_canal_int + "  Nombre de Bluetooth: " + name_bluetooth);

        sesion.setFormato(formato);
        if (!landscape)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        birdname = pref.getString("birdname", "Bird");
        rtsid = pref.getString("rtsid", "0");
        rtsidudp = "0";
        organismo = pref.getString("organismo", "error");
        username = pref.getString("usuario", "error");
        // A dot anywhere in the user name turns on debug, whose only effect is the stoop-speed
        // toast on the tv6 click.
        if (username.contains(".")) {
            debug = true;
        }
        password = pref.getString("userpassword", "error");
        ip = pref.getString("rtsip", "error");
        port = pref.getString("rtsport", "error");
        tramasGPRS = pref.getString("tramasGPRS", "100");
        diasGPRS = pref.getString("diasGPRS", "2");
        sleepTime = pref.getString("sleepTime", "2");
        gprsTime = pref.getString("gprsTime", "15");
        gprsInter = pref.getString("gprsInter", "30");
        gprsMode = pref.getBoolean("gsmModeSwitch", true);
        estadoParlante = pref.getBoolean("check_box_preference_1", false);
        // Parsed without the digit filter, so a non-numeric gmtZone throws. gmtSummer adds one
        // hour; for example, 1 becomes 2.
        gmtZone = Integer.parseInt(pref.getString("gmtZone", "0"));
        gmtSummer = pref.getBoolean("gmtSummer", false);
        if (gmtSummer)
            gmtZone++;

        // A port that does not parse is stored as -1 instead of throwing.
        try {
            intport = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            intport = -1;
        }

        tramaudp = "";
        setupToolbar();
        setupDrawerLayout();

        // The engine calls onInit asynchronously, after onCreate has set idiomaParlante from the
        // language preference further down. Values 1 to 5 pick Spanish, UK English, French, German
        // and Italian, and any other value picks UK English. On ERROR no language is set.
        parlante = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR)
                    switch (idiomaParlante) {
                        case 1:
                            parlante.setLanguage(new Locale("spa", "ESP"));
                            break;
                        case 2:
                            parlante.setLanguage(Locale.UK);
                            break;
                        case 3:
                            parlante.setLanguage(Locale.FRANCE);
                            break;
                        case 4:
                            parlante.setLanguage(Locale.GERMANY);
                            break;
                        case 5:
                            parlante.setLanguage(Locale.ITALY);
                            break;
                        default:
                            parlante.setLanguage(Locale.UK);
                            break;
                    }
            }
        });

        // The speech interval is counted in frames, so it is scaled with the speed to keep spoken
        // updates about equally spaced in time. With intervalTTS 5, the countdown is 5 frames of
        // 1000 ms at step 1, 25 frames of 200 ms at step 3 and 50 frames of 100 ms at step 4,
        // about 5 seconds each time.
        int multiplicador = 1;
        switch (velocidad) {
            case 1:
                break;
            case 2:
                multiplicador = 2;
                break;
            case 3:
                multiplicador = 5;
                break;
            case 4:
                multiplicador = 10;
                break;
        }
        intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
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

        botonMas = (ImageView) findViewById(R.id.imageView2);
        // Lets the plus and minus images take their own height instead of the layout's fixed
        // value.
        ViewGroup.LayoutParams params = botonMas.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        botonMas.setLayoutParams(params);

        botonMenos = (ImageView) findViewById(R.id.imageView3);
        params = botonMenos.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        botonMenos.setLayoutParams(params);

        horaBlue = (TextView) findViewById(R.id.horaBlue);
        horaGprs = (TextView) findViewById(R.id.horaGprs);
        // tiempoGprs starts with the simulation label; setDistancia overwrites it with the total
        // bird distance on every accepted frame.
        horaGprs.setTextColor(getResources().getColor(R.color.green));
        tiempoGprs = (TextView) findViewById(R.id.tiempoGprs);
        tiempoGprs.setTextColor(getResources().getColor(R.color.green));
        tiempoGprs.setText(getResources().getString(R.string.simulation_mode));
        imBattery = (ImageView) findViewById(R.id.imBattery);
        imgDireccion = (ImageView) findViewById(R.id.imgDireccion);
        imgRec= (ImageView) findViewById(R.id.imgRec);
        // The pause icon marks the stopped state; the play control swaps it to playsim while the
        // timer runs.
        imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.pausesim));
        imgAltavoz = (ImageView) findViewById(R.id.imgAltavoz);
        restProgressBar = (ProgressBar) findViewById(R.id.restProgressBar);
        restProgressBar.setVisibility(View.GONE);
        imAxis = (ImageView) findViewById(R.id.imAxis);
        imBt = (ImageView) findViewById(R.id.im_bt);

        // Vista receives the text and image views and updates them from Punto and Sesion in the
        // handlers below. The compass arrow view is shared by Compass and Vista.
        compass = new Compass(this);
        compass.arrowView = (ImageView) findViewById(R.id.imControl);
        vista = new Vista(tv1, tv3, tv4, tv5, tv6, desc1, desc2, desc3, desc4, desc5, desc6, u1, u3, u4, u5, u6, compass.arrowView, imBattery, imAxis);
        vista.setTitles();

        // Forces the main view and keeps the imControl arrow hidden, as the tv6 click and the end
        // of onCreate also do.
        if (!vista.ismainView()) {
            vista.clickmainView(punto, sesion, this);
            findViewById(R.id.imControl).setVisibility(View.GONE);
        }
        if (!vista.isgpsView())
            vista.clickSpeed(punto, sesion);
        desc2.setText("5x");
        // The speaker icon encodes two flags: OnAudio (beep on or off) and estadoParlante (speech
        // on or off), with one drawable for each of the four combinations. The same mapping is
        // repeated in both speaker listeners.
        if (pref.getBoolean("audioSwitch", true)) {
            OnAudio = "1";
            if (estadoParlante)
                imgAltavoz.setImageResource(R.drawable.altavoza);
            else
                imgAltavoz.setImageResource(R.drawable.altavoz_2);

        } else {
            OnAudio = "0";
            if (estadoParlante)
                imgAltavoz.setImageResource(R.drawable.altavoza2);
            else
                imgAltavoz.setImageResource(R.drawable.altavoz_0);

        }
        // A language outside these five leaves idiomaParlante unchanged.
        switch (pref.getString("language", "Spanish")) {
            case "Spanish":
                idiomaParlante = 1;
                break;
            case "English":
                idiomaParlante = 2;
                break;
            case "French":
                idiomaParlante = 3;
                break;
            case "German":
                idiomaParlante = 4;
                break;
            case "Italian":
                idiomaParlante = 5;
                break;
        }

        // With gps2 off, the speaker icon is forced to altavoz_0 whatever the flags, while OnAudio
        // keeps the value set above.
        if (pref.getString("gps2", "ON").equals("ON")) {
            ModoGPS = "1";
            Log.w("LiveMode", "GPS" + pref.getString("gps2", "ON"));
        } else {
            ModoGPS = "0";
            imgAltavoz.setImageResource(R.drawable.altavoz_0);
            Log.w("LiveMode", "DisctAncia" + pref.getString("gps2", "ON"));
        }

        // Only the listed extras are used; the file string is read and discarded. Each latitude
        // array is paired index by index with its longitude array.
        final Bundle b = getIntent().getExtras();
        float direccion = 0;
        if (b != null) {

            b.getString("file");
            numero_id_int = (int) b.getLong("id");
            formato = b.getInt("formato");
            vueloGuardado = b.getStringArray("tramas");
            double[] posicionesLat = b.getDoubleArray("posicionesLat");
            double[] posicionesLon = b.getDoubleArray("posicionesLon");
            double[] inicioLat = b.getDoubleArray("inicioLat");
            double[] inicioLon = b.getDoubleArray("inicioLon");
            // Altitude offset taken from field 28 of the first saved frame and converted to feet
            // for formato 2: a value of 100 becomes round(100 × 3.28084) = 328. The flight angle
            // and the maximum-altitude figure subtract this offset.
            sesion.setOffsetAltura(Math.round(Integer.parseInt(vueloGuardado[0].split(",")[28]) * (formato == 2 ? 3.28084f : 1)));
            direccion = b.getFloat("direccion");
            // If a longitude array is shorter than its latitude array, the
            // ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException, so it is logged and
            // that index is skipped.
            for (int i = 0; i < posicionesLat.length; i++) {
                try {
                    userGPS.add(new LatLng(posicionesLat[i], posicionesLon[i]));
                } catch (IndexOutOfBoundsException e) {
                    Log.w("Simulacion", e.getMessage());
                }
            }
            //Añadimos margen al cuadro de inicio de vuelo
            double lat1 = -90.0;
            double lat2 = 90.0;
            double lon1 = -180.0;
            double lon2 = 180.0;
            boolean primera = true;
            // Bounding box of the launch positions: lat1 and lon1 keep the maximum, lat2 and lon2
            // keep the minimum, and all four are seeded from the first point. With an empty array,
            // the ±90 and ±180 defaults remain.
            for (int i = 0; i < inicioLat.length; i++) {
                if (primera) {
                    lat1 = inicioLat[i];
                    lat2 = inicioLat[i];
                    lon1 = inicioLon[i];
                    lon2 = inicioLon[i];
                    primera = false;
                }
                if (lat1 < inicioLat[i])
                    lat1 = inicioLat[i];
                if (lat2 > inicioLat[i])
                    lat2 = inicioLat[i];

                if (lon1 < inicioLon[i])
                    lon1 = inicioLon[i];
                if (lon2 > inicioLon[i])
                    lon2 = inicioLon[i];
                try {
                    inicioVuelo.add(new LatLng(inicioLat[i], inicioLon[i]));
                } catch (IndexOutOfBoundsException e) {
                    Log.w("Simulacion", e.getMessage());
                }
            }
            // Each bound moves by 0.002% of its own value: a maximum latitude of 40.0 becomes
            // 40.0008, and a minimum of 39.9 becomes 39.899202. The direction of each shift
            // follows the sign of the coordinate.
            lat1 = lat1 + 0.00002 * lat1;
            lat2 = lat2 - 0.00002 * lat2;
            lon1 = lon1 - 0.00002 * lon1;
            lon2 = lon2 + 0.00002 * lon2;

            // SW takes the maximum latitude with the minimum longitude, and NE takes the minimum
            // latitude with the maximum longitude. animateCameraBounds receives them in the order
            // NE, SW.
            latlngInicioSW = new LatLng(lat1, lon2);
            latlngInicioNE = new LatLng(lat2, lon1);
            Log.w("Simulacion", latlngInicioSW.toString());
            Log.w("Simulacion", latlngInicioNE.toString());

        }

        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        // The map callback is registered only if the fragment exists; without it mapa stays null.
        if (mapFragment != null) {
            // Copied to a final local so the anonymous callback can read it after onCreate
            // returns.
            final float finalDireccion = direccion;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    // Runs once the map is ready. It configures the map, fits the camera to the
                    // launch box, puts the user marker on the last user position and puts the bird
                    // marker on the last launch position with the saved direction. userGPS and
                    // inicioVuelo must both be non-empty, since their last elements are read.
                    mapa = googleMap;
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapa.setMyLocationEnabled(true);
                    mapa.getUiSettings().setZoomControlsEnabled(false);
                    mapa.getUiSettings().setMyLocationButtonEnabled(false);
                    vista.getCamera();
                    vista.getCamera();
                    vista.clickCamera();

                    vista.animateCameraBounds(mapa, latlngInicioNE, latlngInicioSW, SimulationMode.this);
                    vista.showCetrero(userGPS.get(userGPS.size() - 1), mapa, R.drawable.cetrero);
                    vista.drawLineSimulacion(inicioVuelo, userGPS, mapa);
                    vista.showBird(inicioVuelo.get(inicioVuelo.size() - 1), finalDireccion, mapa, R.drawable.iconoblu);
                }
            });
        }
        birdname = pref.getString("birdname", "Bird");
        imBt.setImageResource(R.drawable.simulation);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vista.clickSpeed(punto, sesion);
            }
        });

        imgAltavoz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OnAudio is only ever assigned the literals "1" and "0", which Java interns,
                    // so the reference comparison matches. Assigning a built string would make
                    // every such check fail.
                    if (OnAudio=="1") {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                        OnAudio = "0";
                        if(estadoParlante)
                            imgAltavoz.setImageResource(R.drawable.altavoza2);
                        else
                            imgAltavoz.setImageResource(R.drawable.altavoz_0);
                    } else {
                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                        OnAudio = "1";
                        if(estadoParlante)
                            imgAltavoz.setImageResource(R.drawable.altavoza);
                        else
                            imgAltavoz.setImageResource(R.drawable.altavoz_2);
                    }
                }
            });
        imgAltavoz.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press toggles speech. Returning true consumes the press, so the
                // short-click audio toggle does not also fire.
                if(estadoParlante) {
                    estadoParlante = false;
                    if (OnAudio == "0")
                        imgAltavoz.setImageResource(R.drawable.altavoz_0);
                    else
                        imgAltavoz.setImageResource(R.drawable.altavoz_2);
                }else{
                    estadoParlante = true;
                    if (OnAudio == "0")
                        imgAltavoz.setImageResource(R.drawable.altavoza2);
                    else
                        imgAltavoz.setImageResource(R.drawable.altavoza);
                }
                return true;
            }
        });
        imgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is fetched once and reused for later requests.
                if(mMediaProjectionManager==null)
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

                // grabando and the icon flip as soon as the consent screen is requested; the
                // encoder and projection are created only when onActivityResult receives
                // RESULT_OK. Below Android 5.0 only a toast is shown, since MediaProjection needs
                // that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(grabando) {
                        imgRec.setImageDrawable(getResources().getDrawable(R.drawable.pausesimrec));
                        releaseEncoders();
                        grabando=false;
                    }else{
                        imgRec.setImageDrawable(getResources().getDrawable(R.drawable.playsimrec));
                        final Intent permissionIntent = mMediaProjectionManager.createScreenCaptureIntent();
                        startActivityForResult(permissionIntent, REQUEST_CODE_CAPTURE_PERM);
                        grabando=true;
                    }
                }else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noValidAndroidVersion) +" 5.0", Toast.LENGTH_SHORT).show();
            }
        });
        imgDireccion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Single step. After a finished replay, the session is rebuilt keeping only the
                // altitude offset. Then run() is called directly on the current task, which posts
                // exactly one step without scheduling anything.
                if(reiniciado) {
                    reiniciado = false;
                    distanciaTotal = 0;
                    lastBird = null;
                    int offset=sesion.getOffsetAltura();
                    sesion = new Sesion();
                    sesion.setOffsetAltura(offset);
                    vista.reinicioSimulacion();
                    vista.limpiarMapa(mapa);
                }
                timerTask.run();
                return true;
            }
        });

        tv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Zeroes the altitude display at the current point by making its altitude the
                // offset. Before the first frame offsetDisponible is false, so the
                // performLongClick just below changes nothing.
                if (offsetDisponible) {
                    sesion.setOffsetAltura(punto.getAltura());
                    vista.setDatos(punto, sesion);
                    vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());
                }
                return true;
            }
        });
        tv4.performLongClick();

        imgDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause. The first press clears what onMapReady drew, and a press after a
                // finished replay also starts a fresh Sesion that carries over the altitude
                // offset. A TimerTask cannot be scheduled again once it has been scheduled or
                // cancelled, so each start builds a new task with the same body as the field
                // initialiser.
                if(primerInicio){
                    primerInicio=false;
                    vista.limpiarMapa(mapa);
                }
                if(reiniciado) {

                    vista.reinicioSimulacion();
                    distanciaTotal = 0;
                    lastBird = null;
                    reiniciado = false;
                    int offset=sesion.getOffsetAltura();
                    sesion = new Sesion();
                    sesion.setOffsetAltura(offset);
                    vista.limpiarMapa(mapa);
                }
                if (ejecutando) {
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.pausesim));
                    timerTask.cancel();
                    ejecutando=false;
                } else {
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w("TIC", " TAC");
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                        Log.w("TIC", tramasSimulacion.get(contador));
                                        contador++;

                                        contadorSec++;
                                        if (contadorSec > 59) {
                                            contadorSec = 0;
                                            contadorMin++;
                                        }
                                    } else {
                                        if(grabando)
                                            imgRec.performClick();
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            contadorSec = 0;
                                            contadorMin = 0;
                                            imgDireccion.performClick();
                                            reiniciado=true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }

                                }
                            });
                        }
                    };
                    // Tick period for each speed step, used as both the initial delay and the
                    // fixed rate: step 3 fires every 200 ms. A step with no case keeps 1000 ms.
                    int tiempo = 1000;
                    switch (velocidad) {
                        case 1:
                            tiempo = 1000;
                            break;
                        case 2:
                            tiempo = 500;
                            break;
                        case 3:
                            tiempo = 200;
                            break;
                        case 4:
                            tiempo = 100;
                            break;
                    }
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.playsim));
                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                    ejecutando=true;
                }
            }
        });
        tv3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press on the angle restores the normal text colour on the angle and
                // altitude fields that the tv3 click turned red.
                vista.clickLongAngulo(punto, sesion, SimulationMode.this, persona);
                tv3.setTextColor(tv1.getCurrentTextColor());
                tv5.setTextColor(tv1.getCurrentTextColor());
                return true;
            }
        });
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the angle is frozen. It toggles tv5 between the altitude from
                // vista.getalturaServicio, shown in red, and the session maximum minus the offset.
                // A maximum of -200 or less shows dashes; otherwise, for example, a maximum of 350
                // with an offset of 100 shows 250.
                if (vista.getAnguloParado()) {
                    if (tv5Click) {
                        tv5Click = false;
                        tv5.setTextColor(getResources().getColor(R.color.red));
                        tv5.setText(vista.getalturaServicio());
                        desc5.setText(R.string.live_alturaAngulo);
                    } else {
                        tv5Click = true;
                        tv5.setTextColor(tv1.getCurrentTextColor());
                        if (sesion.getMaxAltura() <= -200)
                            tv5.setText("- - -");
                        else
                            tv5.setText(Integer.toString(sesion.getMaxAltura() - sesion.getOffsetAltura()));
                        desc5.setText(R.string.live_tv_desc_5b);
                    }
                }
            }
        });
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezes the flight angle once; further clicks while it is frozen do nothing.
                // tv5Click is cleared so the next tv5 click shows the maximum altitude.
                if (vista.isAngulo()) {
                    if (!vista.getAnguloParado()) {
                        tv5Click = false;
                        vista.pararAnguloVuelo();
                        tv3.setTextColor(getResources().getColor(R.color.red));
                        tv5.setTextColor(getResources().getColor(R.color.red));
                        tv5.setText(vista.getalturaServicio());
                        desc3.setText(R.string.live_anguloReal);
                        desc5.setText(R.string.live_alturaAngulo);
                    }
                }
            }
        });
        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns Vista to the main view and hides the imControl arrow again; in debug
                // mode it also shows the two stoop speeds in a toast.
                if (debug)
                    Toast.makeText(getApplicationContext(), "Vel2: " + sesion.getMaxStoop2() + " Vel3: " + sesion.getMaxStoop3(), Toast.LENGTH_SHORT).show();
                vista.clickmainView(punto, sesion, SimulationMode.this);
                findViewById(R.id.imControl).setVisibility(View.GONE);
            }
        });
        botonMas.setImageDrawable(getResources().getDrawable(R.drawable.mas));
        botonMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the step up to 4. While the replay runs, the task is replaced so the new
                // period takes effect at once. The speech countdown is then reloaded for the new
                // multiplier, which also restarts it.
                if (velocidad < 4) {
                    velocidad+=1;
                    switch (velocidad) {
                        case 1:
                            desc2.setText("1x");
                            break;
                        case 2:
                            desc2.setText("2x");
                            break;
                        case 3:
                            desc2.setText("5x");
                            break;
                        case 4:
                            desc2.setText("10x");
                            break;
                    }
                }
                if (ejecutando) {
                    timerTask.cancel();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w("TIC", " TAC");
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                        Log.w("TIC", tramasSimulacion.get(contador));
                                        contador++;
                                        contadorSec++;
                                        if (contadorSec > 59) {
                                            contadorSec = 0;
                                            contadorMin++;
                                        }
                                    } else {
                                        if (grabando)
                                            imgRec.performClick();
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            contadorSec = 0;
                                            contadorMin = 0;
                                            imgDireccion.performClick();
                                            reiniciado=true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }

                                }
                            });
                        }
                    };
                    int tiempo = 1000;
                    switch (velocidad) {
                        case 1:
                            tiempo = 1000;
                            break;
                        case 2:
                            tiempo = 500;
                            break;
                        case 3:
                            tiempo = 200;
                            break;
                        case 4:
                            tiempo = 100;
                            break;
                    }
                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.playsim));
                }
                int multiplicador=1;
                switch (velocidad) {
                    case 1:
                        break;
                    case 2:
                        multiplicador = 2;
                        break;
                    case 3:
                        multiplicador = 5;
                        break;
                    case 4:
                        multiplicador = 10;
                        break;
                }
                intervaloParlante= Integer.parseInt(pref.getString("intervalTTS", "5"))*multiplicador;
            }
        });
        botonMenos.setImageDrawable(getResources().getDrawable(R.drawable.menos));
        botonMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the step while it is above 0, so it can reach 0. No case matches 0, which
                // leaves the label unchanged, a 1000 ms tick and a multiplier of 1, the same pace
                // as step 1.
                if (velocidad > 0) {
                    velocidad-=1;

                    switch (velocidad) {
                        case 1:
                            desc2.setText("1x");
                            break;
                        case 2:
                            desc2.setText("2x");
                            break;
                        case 3:
                            desc2.setText("5x");
                            break;
                        case 4:
                            desc2.setText("10x");
                            break;
                    }
                }
                if (ejecutando) {
                    timerTask.cancel();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w("TIC", " TAC");
                                    if (contador < tramasSimulacion.size()) {
                                        tramaSimulacionRecibida(tramasSimulacion.get(contador));
                                        Log.w("TIC", tramasSimulacion.get(contador));
                                        contador++;
                                        contadorSec++;
                                        if (contadorSec > 59) {
                                            contadorSec = 0;
                                            contadorMin++;
                                        }
                                    } else {
                                        if (grabando)
                                            imgRec.performClick();
                                        try {
                                            this.finalize();
                                            contador = 0;
                                            contadorSec = 0;
                                            contadorMin = 0;
                                            imgDireccion.performClick();
                                            reiniciado=true;
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }

                                }
                            });
                        }
                    };
                    int tiempo = 1000;
                    switch (velocidad) {
                        case 1:
                            tiempo = 1000;
                            break;
                        case 2:
                            tiempo = 500;
                            break;
                        case 3:
                            tiempo = 200;
                            break;
                        case 4:
                            tiempo = 100;
                            break;

                    }

                    timer.scheduleAtFixedRate(timerTask, tiempo, tiempo);
                    imgDireccion.setImageDrawable(getResources().getDrawable(R.drawable.playsim));
                }
                int multiplicador=1;

                switch (velocidad) {
                    case 1:
                        break;
                    case 2:
                        multiplicador = 2;
                        break;
                    case 3:
                        multiplicador = 5;
                        break;
                    case 4:
                        multiplicador = 10;
                        break;
                }
                intervaloParlante= Integer.parseInt(pref.getString("intervalTTS", "5"))*multiplicador;
            }
        });
        findViewById(R.id.imControl).setVisibility(View.GONE);
        // Loads the saved frames into tramasSimulacion; playback begins only on a play press.
        if (readMyFlight(vueloGuardado)) {
            switch (velocidad) {
                default:
                    break;
            }
        }
    }

    /**
     * Marks the fields as fresh after each accepted frame. The angle field and the
     * altitude-at-angle field stay red while the angle is frozen.
     */
    private void changeColor() {

        tv4.setTextColor(getResources().getColor(R.color.green));
        tv6.setTextColor(getResources().getColor(R.color.green));
        tv1.setTextColor(getResources().getColor(R.color.green));
        if (!vista.getAnguloParado()) {
            tv5.setTextColor(getResources().getColor(R.color.green));
            tv3.setTextColor(getResources().getColor(R.color.green));
        }
    }




    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        compass.stop();
        // active stays true when the session has points, so only a replay that produced no points
        // clears it.
        if (sesion.getPuntos().isEmpty())
            active = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
    }

    @Override
    protected void onResume() {
        // Compass updates run only while the activity is in the foreground: started here, stopped
        // in onPause and onStop. The drawer is closed so that returning from another screen shows
        // the map.
        super.onResume();
        drawerLayout.closeDrawer(GravityCompat.START);
        compass.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by any route, the drawer included, finishes a recording and frees the speech
        // engine.
        releaseEncoders();
        parlante.shutdown();
    }

    /**
     * Uses the layout's toolbar as the action bar, with the up arrow; drawerToggle ties that arrow
     * to the drawer.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.liveToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Every drawer selection goes to selectDrawerItem. drawerToggle is also the drawer listener,
     * and onPostCreate and onConfigurationChanged keep its icon in step with the drawer.
     */
    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                }
        );

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectDrawerItem(MenuItem menuItem) {

        // Each entry, the default included, cancels the replay timer, opens its screen and
        // finishes this one; unknown ids go to MainActivity.
        switch (menuItem.getItemId()) {
            case R.id.drawer_user: {
                Intent intent;
                if (timer != null)
                    timer.cancel();
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_live: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), LiveMode.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_recorded: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_diary: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), DiarioPajaroActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_settings: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), Settings.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_backup: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.drawer_info: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), Info.class);
                startActivity(intent);
                finish();
                break;
            }
            default: {
                if (timer != null)
                    timer.cancel();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_live_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the camera mode from vista.getCamera on the Camera item. Modes 0 to 3 each have an
        // icon, and other values keep the current icon. invalidateOptionsMenu in the Camera
        // handler triggers this method again.
        MenuItem cameraItem = menu.findItem(R.id.Camera);
        switch (vista.getCamera()) {
            case 0:
                cameraItem.setIcon(R.drawable.menuyo);
                break;
            case 1:
                cameraItem.setIcon(R.drawable.menutt);
                break;
            case 2:
                cameraItem.setIcon(R.drawable.menumap);
                break;
            case 3:
                cameraItem.setIcon(R.drawable.boundary);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Stops the timer and any recording, finishes this activity, then opens MainActivity with
        // OpenDrawer set. onDestroy calls releaseEncoders again, and that call finds nothing left
        // to release.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("OpenDrawer", true);
        if (timer != null)
            timer.cancel();
        releaseEncoders();
        finish();
        startActivity(intent);
    }

    public void redibujarUDP() {
        // Needs velocidadUdp and direccionUdp as integer strings whenever latLngUdp is non-empty.
        // The camera centres on the newest point while the bird marker sits on entry 0, with
        // iconoudp above speed 10 and icono2udp otherwise.
        if (!latLngUdp.isEmpty()) {
            vista.setCenterCamera(latLngUdp.get(latLngUdp.size() - 1), mapa);
            if (Integer.parseInt(velocidadUdp) > 10)
                vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa, R.drawable.iconoudp);
            else
                vista.showBird(latLngUdp.get(0), Integer.parseInt(direccionUdp), mapa, R.drawable.icono2udp);

            vista.drawLineServer(latLngUdp, mapa);
        }
    }

    /**
     * Distance from the user position at contador to the bird. lastBird is kept between calls
     * (cleared with distanciaTotal when a replay starts over), and distanciaTotal adds the
     * straight-line step from the previous bird position.
     */
    public void setDistancia(LatLng latLng) {

        Location pajaro = new Location("");
        pajaro.setLatitude(latLng.latitude);
        pajaro.setLongitude(latLng.longitude);

        Location cetrero = new Location("");
        cetrero.setLatitude(userGPS.get(contador).latitude);
        cetrero.setLongitude(userGPS.get(contador).longitude);
        sesion.setDistancia(cetrero, pajaro);
        // No step is added for the first position after a reset, since lastBird is null then.
        if (lastBird != null)
            distanciaTotal += lastBird.distanceTo(pajaro);
        lastBird = pajaro;
        // Imperial display: below 1760 the value is shown whole. From 1760 on it is divided by
        // 1760 and shown with one decimal, so 2640 shows 1.5 Mi; from 999999 on it is shown with
        // no decimal. String.format uses the default locale, so the decimal mark may be a comma.
        if (formato == 2) {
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


            // Same thresholds for the running total, which is written with its unit into
            // tiempoGprs.
            if (distanciaTotal < 1760) {

                tiempoGprs.setText(String.format("%.0f", distanciaTotal) + " yd");
            } else {


                if (distanciaTotal < 999999) {
                    tiempoGprs.setText(String.format("%.1f", distanciaTotal / 1760) + " Mi");
                } else {
                    tiempoGprs.setText(String.format("%.0f", distanciaTotal / 1760) + " Mi");
                }

            }
        } else {
            // Metric display: below 1000 it shows whole metres, then kilometres with one decimal
            // (1234 shows 1.2 km), and no decimal from 999999 on.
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
            if (distanciaTotal < 1000) {
                tiempoGprs.setText(String.format("%.0f", distanciaTotal) + " m");

            } else {
                if (distanciaTotal < 999999) {
                    tiempoGprs.setText(String.format("%.1f", distanciaTotal / 1000) + " km");
                } else {
                    tiempoGprs.setText(String.format("%.0f", distanciaTotal / 1000) + " km");
                }

            }
        }

    }

    /**
     * Applies one frame. Sesion parses it with ",0" appended, and only when that returns true are
     * the beep, colours, distance, speech, signal, clock, date and map updated. This method reads
     * userGPS at contador before the tick increments it, so the user position belongs to this
     * frame. A rejected frame still advances contador and the clock.
     */
    public void tramaSimulacionRecibida(String s) {
        if (sesion.setTramaSimulacion(s + ",0", 0, formato)) {
            if (OnAudio == "1") {
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
            }
            changeColor();

            // The user position for this frame feeds Persona, which getAngle and getAngleVuelo
            // read, and the session's user track.
            persona.setLatLng(userGPS.get(contador));
            sesion.addUserGPS(persona.getLatLng());
            Location myLocalizacion = new Location("UserGPS");
            myLocalizacion.setLatitude(userGPS.get(contador).latitude);
            myLocalizacion.setLongitude(userGPS.get(contador).longitude);
            myLocalizacion.setAltitude(punto.getAltura());
            myLocalizacion.setSpeed(0);

            Log.w("LiveMode", "paco:1" + chrono.getText());

            // The compass arrow angle is taken from the session before punto is refreshed; from
            // then on punto holds this frame's point for every later step.
            compass.angulo = (float) sesion.getAngle(persona);
            punto = sesion.getPunto();
            offsetDisponible = true;
            sesion.setDistancia(myLocalizacion, punto.getLocationBird());

            setDistancia(new LatLng(punto.getLocationBird().getLatitude(), punto.getLocationBird().getLongitude()));
            sesion.setMaxSpeed(punto.getGpsSpeed());
            vista.setDatos(punto, sesion);
            vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());
            sesion.setInit(true);
            sesion.setPause(false);
            // The camera animation time equals the tick period, so each move ends as the next
            // frame arrives: 200 ms at step 3.
            int speed = 1000;
            switch (velocidad) {
                case 1:
                    speed = 1000;
                    break;
                case 2:
                    speed = 500;
                    break;
                case 3:
                    speed = 200;
                    break;
                case 4:
                    speed = 100;
                    break;

            }
            vista.animateCameraSimulation(mapa, persona.getLatLng(), sesion.getLastKnownLocation(), speed);

            // Speech countdown in frames. It decreases by one per accepted frame and, on reaching
            // 0, speaks tv4 if its number exceeds minAlturaAsist, then reloads. With a reload
            // value of 25, speech comes every 26th frame. tv4 must hold an integer at this point.
            if (estadoParlante) {
                if (intervaloParlante > 0)
                    intervaloParlante--;
                else {
                    if (Integer.parseInt(tv4.getText().toString()) > minAlturaAsist) {
                        // The CharSequence overload with an utterance id exists from Android 5.0;
                        // older versions use the String overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                        } else
                            parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    }
                        int multiplicador = 1;
                        switch (velocidad) {
                            case 1:
                                break;
                            case 2:
                                multiplicador = 2;
                                break;
                            case 3:
                                multiplicador = 5;
                                break;
                            case 4:
                                multiplicador = 10;
                                break;
                        }
                        intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
                }
            }
            // The flight angle is computed from the bird distance and the altitude above the
            // offset.
            vista.setAnguloVuelo(sesion.getAngleVuelo(persona, sesion.getDistancia(), punto.getAltura() - sesion.getOffsetAltura()));
            valRDSI = sesion.valorRDSI();
            Log.w("LiveMode", "paco: " + valRDSI);
            // Signal: digits are stripped, so a value of -85 gives 85. The bar shows 110 minus
            // that value clamped to 0..100, which here is 25. The label pads to three digits: 85
            // shows Sg: -085 and 120 shows Sg: -120.
            valRDSI_int = Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            progressStatus = 110 - Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            if (progressStatus > 100) {
                progressStatus = 100;
            }
            if (progressStatus < 0) {
                progressStatus = 0;
            }
            if (valRDSI_int > 99) {

                rdsi2.setText("Sg: -" + valRDSI_int);
            } else {
                rdsi2.setText("Sg: -0" + valRDSI_int);
            }

            // Overwrites the Chronometer's text with the replay clock instead of running it, so
            // the display follows frames rather than wall time.
            chrono.setText(String.format("%02d", contadorMin) + ":" + String.format("%02d", contadorSec));

            progressBar.setProgress(progressStatus);
            // Date and time come from the frame itself. Calendar months are zero-based, hence the
            // +1 for display.
            Calendar calendario = new GregorianCalendar();
            calendario.setTime(getSimulationEpoch(s));
            Log.w("Mes", "" + calendario.get(Calendar.MONTH));

            int mes = calendario.get(Calendar.MONTH) + 1;
            horaGprs.setText(calendario.get(Calendar.YEAR) + "-" + mes + "-" + calendario.get(Calendar.DATE));
            String horaBlueStr;
            // Pads hours, minutes and seconds to two digits: 9, 5 and 7 give 09:05:07.
            if (calendario.get(Calendar.HOUR_OF_DAY) < 10)
                horaBlueStr = "0" + calendario.get(Calendar.HOUR_OF_DAY);
            else
                horaBlueStr = "" + calendario.get(Calendar.HOUR_OF_DAY);
            if (calendario.get(Calendar.MINUTE) < 10)
                horaBlueStr = horaBlueStr + ":0" + calendario.get(Calendar.MINUTE);
            else
                horaBlueStr = horaBlueStr + ":" + calendario.get(Calendar.MINUTE);
            if (calendario.get(Calendar.SECOND) < 10)
                horaBlueStr = horaBlueStr + ":0" + calendario.get(Calendar.SECOND);
            else
                horaBlueStr = horaBlueStr + ":" + calendario.get(Calendar.SECOND);

            horaBlue.setText(horaBlueStr);

            // The user marker is redrawn at this frame's position, then the bird marker and the
            // line segments are drawn from the session's current stoop state.
            vista.showCetrero(new LatLng(userGPS.get(contador).latitude, userGPS.get(contador).longitude), mapa, R.drawable.cetrero);

            vista.showBirdSimulacion(sesion.getLastKnownLocation(), punto.getDireccion(), mapa, R.drawable.iconoblu);
            vista.drawLineSimulacion2(sesion.getLineas(), sesion.getTiposLineas(), sesion.getActualStoop(), sesion.getActual(), sesion.getUserGPS(), sesion.getBirdLatLng(), mapa);
            if (sesion.getActualStoop() == 2) {
                Log.w("Simulation", sesion.getTiposLineas().toString());
            }
            if (sesion.getActualStoop() == 3) {
                Log.w("Simulation", sesion.getTiposLineas().toString());
            }
            if (sesion.getActualStoop() == 4) {
                Log.w("Simulation", sesion.getTiposLineas().toString());
            }
        }
    }

    @Deprecated
    public void tramaSilumacionRecibidaOld(String s) {

        Log.w("LiveMode", "paco12: " + s);
        Log.w("LiveMode", "pacoid inico: " + numero_id_int);
        if (sesion.setTrama(s + ",0", 0, formato)) {
            if (OnAudio == "1") {
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
            }
            changeColor();

            Log.w("LiveMode", "paco:1" + chrono.getText());
            punto = sesion.getPunto();
            offsetDisponible = true;
            Location myLocalizacion = new Location("UserGPS");
            myLocalizacion.setLatitude(userGPS.get(contadorBT).latitude);
            myLocalizacion.setLongitude(userGPS.get(contadorBT).longitude);
            sesion.setDistancia(myLocalizacion, punto.getLocationBird());
            sesion.addUserGPS(persona.getLatLng());
            vista.setDatos(punto, sesion);
            vista.setUnidades(punto.getPajaroAscenso(), sesion.getFormato());
            sesion.setInit(true);
            sesion.setPause(false);

            vista.showBird(new LatLng(punto.getLat(), punto.getLon()), punto.getDireccion(), mapa, R.drawable.iconoblu);
            vista.showCetrero(new LatLng(userGPS.get(contadorBT).latitude, userGPS.get(contadorBT).longitude), mapa, R.drawable.cetrero);
            vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
            sesion.setMaxSpeed(punto.getGpsSpeed());
            if (estadoParlante) {
                if (intervaloParlante > 0)
                    intervaloParlante--;
                else {
                    if (Integer.parseInt(tv4.getText().toString()) > minAlturaAsist) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            parlante.speak(tv4.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                        } else
                            parlante.speak(tv4.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    }

                    int multiplicador = 1;
                    switch (velocidad) {
                        case 1:
                            break;
                        case 2:
                            multiplicador = 2;
                            break;
                        case 3:
                            multiplicador = 5;
                            break;
                        case 4:
                            multiplicador = 10;
                            break;
                    }
                    intervaloParlante = Integer.parseInt(pref.getString("intervalTTS", "5")) * multiplicador;
                }
            }
            vista.setAnguloVuelo(sesion.getAngleVuelo(persona, sesion.getDistancia(), punto.getAltura() - sesion.getOffsetAltura()));
            valRDSI = sesion.valorRDSI();
            Log.w("LiveMode", "paco: " + valRDSI);
            valRDSI_int = Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            progressStatus = 110 - Integer.parseInt(valRDSI.replaceAll("[\\D]", ""));
            if (progressStatus > 100) {
                progressStatus = 100;
            }
            if (progressStatus < 0) {
                progressStatus = 0;
            }
            if (valRDSI_int > 99) {

                rdsi2.setText("Sg: -" + valRDSI_int);
            } else {
                rdsi2.setText("Sg: -0" + valRDSI_int);
            }


            progressBar.setProgress(progressStatus);
            Calendar calendario = new GregorianCalendar();
            calendario.setTime(getSimulationEpoch(s));
            Log.w("Mes", "" + calendario.get(Calendar.MONTH));

            int mes = calendario.get(Calendar.MONTH) + 1;
            horaGprs.setText(calendario.get(Calendar.YEAR) + "-" + mes + "-" + calendario.get(Calendar.DATE));
            String horaBlueStr;
            if (calendario.get(Calendar.HOUR_OF_DAY) < 10)
                horaBlueStr = "0" + calendario.get(Calendar.HOUR_OF_DAY);
            else
                horaBlueStr = "" + calendario.get(Calendar.HOUR_OF_DAY);
            if (calendario.get(Calendar.MINUTE) < 10)
                horaBlueStr = horaBlueStr + ":0" + calendario.get(Calendar.MINUTE);
            else
                horaBlueStr = horaBlueStr + ":" + calendario.get(Calendar.MINUTE);
            if (calendario.get(Calendar.SECOND) < 10)
                horaBlueStr = horaBlueStr + ":0" + calendario.get(Calendar.SECOND);
            else
                horaBlueStr = horaBlueStr + ":" + calendario.get(Calendar.SECOND);

            horaBlue.setText(horaBlueStr);

            vista.drawLineSimulacion(sesion.getBirdLatLng(), sesion.getUserGPS(), mapa);
        }
    }

    public boolean readMyFlight(String[] tramas) {
        // Appends every frame and reports true only when the list size then equals the array
        // length. That holds only if tramasSimulacion was empty before the call; an empty array
        // gives true.
        boolean valido = false;
        for (int i = 0; i < tramas.length; i++) {
            tramasSimulacion.add(tramas[i]);
            Log.w("Trama bluetooth: ", tramas[i]);
        }
        if (tramasSimulacion.size() == tramas.length)
            valido = true;
        return valido;
    }

    @Deprecated
    public boolean readMyFlight(File fichero) {
        BufferedReader br = null;
        boolean writer = false;
        boolean valido = false;
        ArrayList<String> texto = new ArrayList<>();
        try {
            br = new BufferedReader(new FileReader(fichero));
            String buffer = "";

            while (buffer != null) {

                if (writer)
                    texto.add(buffer);
                if (buffer.contains("x"))
                    writer = true;
                buffer = br.readLine();
            }
            br.close();
            for (int i = 0; i < texto.size(); i += 5) {
                String prueba = "";
                String[] trama = new String[39];
                String[] linea1 = texto.get(i).split(" ");
                String[] linea2 = texto.get(i + 1).split(" ");
                String[] linea3 = texto.get(i + 2).split(" ");
                String[] linea4 = texto.get(i + 3).split(" ");
                String[] linea5 = texto.get(i + 4).split(",");
                trama[0] = linea1[0];
                trama[1] = linea1[1];
                if (linea5[8].isEmpty())
                    trama[2] = "0";
                else
                    trama[2] = linea5[8];
                trama[3] = linea5[0].split(" ")[linea5[0].split(" ").length - 1];
                trama[4] = linea5[1];
                // Coordinates are re-padded by DecimalFormat and any comma is turned into a dot,
                // because a locale with a comma decimal mark would otherwise add separators to the
                // comma-joined frame.
                DecimalFormat df = new DecimalFormat("0000.0000");
                trama[5] = df.format(Float.parseFloat(linea5[2])).replace(",", ".");
                trama[6] = linea5[3];
                DecimalFormat df1 = new DecimalFormat("00000.0000");
                trama[7] = df1.format(Float.parseFloat(linea5[4])).replace(",", ".");
                trama[8] = linea5[5];
                trama[9] = linea5[6];
                if (linea5[7].isEmpty())
                    trama[10] = "0";
                else
                    trama[10] = linea5[7];
                trama[11] = "0";
                trama[12] = "0";
                trama[13] = "0";
                trama[14] = "-60";
                trama[15] = "0";
                trama[16] = "4";
                trama[17] = linea1[2].replace("º", "");
                trama[18] = linea1[3].replace("m", "");
                trama[19] = linea1[4];
                trama[20] = linea1[5];
                trama[21] = linea1[6];
                trama[22] = linea2[2].replace("º", "");
                trama[23] = linea2[3].replace("m", "");
                trama[24] = linea2[4];
                trama[25] = linea2[5];
                trama[26] = linea1[6];
                trama[27] = linea3[2].replace("º", "");
                trama[28] = linea3[3].replace("m", "");
                trama[29] = linea3[4];
                trama[30] = linea3[5];
                trama[31] = linea1[6];
                trama[32] = linea4[2].replace("º", "");
                trama[33] = linea4[3].replace("m", "");
                trama[34] = linea4[4];
                trama[35] = linea4[5];
                trama[36] = linea1[6];
                trama[37] = "#";
                // The clock field comes from the line index i, which steps by 5: i = 65 gives
                // 01:05.
                int minutos = i / 60;
                int segundos = i % 60;
                trama[38] = String.format("%02d", minutos) + ":" + String.format("%02d", segundos);

                for (int j = 0; j < trama.length; j++) {
                    prueba += trama[j];
                    if (j < trama.length - 1)
                        prueba += ",";
                }
                Log.w("Trama bluetooth: ", prueba);
                tramasSimulacion.add(prueba);
            }
            valido = true;
        } catch (FileNotFoundException e) {
            valido = false;
        } catch (IOException e) {
            valido = false;
        }

        return valido;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Camera cycles the camera mode, re-animates the view and refreshes the menu icon. MapType
        // swaps satellite and normal only, leaving any other type as it is. Both branches need
        // mapa to be ready.
        boolean work = true;
        switch (item.getItemId()) {

            case R.id.Camera:
                vista.clickCamera();
                vista.animateCamera(mapa, persona.getLatLng(), sesion.getLastKnownLocation());
                invalidateOptionsMenu();
                break;
            case R.id.MapType:
                if (mapa.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
                    mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                else if (mapa.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                    mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                work = super.onOptionsItemSelected(item);
        }
        return work;
    }

    public Date getSimulationEpoch(String trama) {
        // Joins fields 3 and 4 and parses them with the pattern ddMMyy HHmmss in the default time
        // zone. On a ParseException the current time is returned, so a bad frame shows the present
        // date. The Calendar round trip yields the same instant.
        String[] strVec = trama.split(",");
        String dateTime = strVec[3] + " " + strVec[4];
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy HHmmss");
        Date time;
        try {
            Date date = df.parse(dateTime);

            Calendar calendario = Calendar.getInstance();
            calendario.setTimeInMillis(date.getTime());
            time = calendario.getTime();
        } catch (ParseException e) {
            Calendar calendario = Calendar.getInstance();
            time = calendario.getTime();
        }
        return time;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK answer to the capture request starts recording; an existing projection
        // is reused.
        if (REQUEST_CODE_CAPTURE_PERM == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mMediaProjection == null) {
                        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    }
                    startRecording();
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noValidAndroidVersion) + " 5.0", Toast.LENGTH_SHORT).show();


            }
        }
    }

    private void startRecording() {
        // The encoder must be prepared first, because the virtual display renders into
        // mInputSurface, which prepareVideoEncoder creates. The muxer is created once per
        // recording in the public Movies directory, named with the current time. drainEncoder then
        // starts its 10 ms polling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            Display defaultDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (defaultDisplay == null) {
                throw new RuntimeException("No display found.");
            }
            // Get the display size and density.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The video size is taken from the resource display metrics, and the same size is
            // given to the virtual display.
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int screenDensity = metrics.densityDpi;
            VIDEO_WIDTH = screenWidth;
            VIDEO_HEIGHT = screenHeight;
            prepareVideoEncoder();
            try {
                if (mMuxer == null)
                    mMuxer = new MediaMuxer(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator+ "MyFlight-" +Calendar.getInstance().getTime().toString() + "_video.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }

            mMediaProjection.createVirtualDisplay(
                    "MyFlight-"+Calendar.getInstance().getTime().toString()+"_video",
                    screenWidth,
                    screenHeight,
                    screenDensity,
                    0,
                    mInputSurface,
                    null,
                    null);
            drainEncoder();

        }
    }


    //
// Encoder
//
    private void prepareVideoEncoder() {
        // Configures H.264 with surface input at 2,000,000 bit/s and 15 frames per second, with
        // one I-frame per second. Repeating the previous frame after 1,000,000 / 15 = 66,666 µs
        // keeps frames coming while the screen is unchanged. createInputSurface has to be called
        // between configure and start. If the encoder cannot be created, everything is released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mVideoBufferInfo == null)
                mVideoBufferInfo = new MediaCodec.BufferInfo();
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            int frameRate = 15;
            format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);// 1 seconds between I-frames
            try {
                if (mVideoEncoder == null)
                    mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
                mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (mInputSurface == null)
                    mInputSurface = mVideoEncoder.createInputSurface();
                mVideoEncoder.start();
            } catch (IOException e) {
                releaseEncoders();
            }
        }
    }

    private boolean drainEncoder() {
        // Empties every ready output buffer without blocking, then reposts itself in 10 ms. The
        // false return value is not used by either caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removing the pending post first keeps a single polling chain, even when
            // startRecording calls this method directly.
            mDrainHandler.removeCallbacks(mDrainEncoderRunnable);
            while (true) {
                int bufferIndex = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, 0);

                if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // nothing available yet
                    break;
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    if (mTrackIndex >= 0) {
                        throw new RuntimeException("format changed twice");
                    }
                    // The muxer can start only once the encoder reports its output format, so the
                    // track is added and the muxer started here, before any sample is written.
                    mTrackIndex = mMuxer.addTrack(mVideoEncoder.getOutputFormat());
                    if (!mMuxerStarted && mTrackIndex >= 0) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                } else if (bufferIndex < 0) {
                    // other status codes are ignored
                } else {
                    ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(bufferIndex);
                    if (encodedData == null) {
                        throw new RuntimeException("couldn't fetch buffer at index " + bufferIndex);
                    }

                    // Codec configuration data is already carried by the output format given to
                    // addTrack, so these buffers are not written as samples.
                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mVideoBufferInfo.size = 0;
                    }

                    if (mVideoBufferInfo.size != 0 && mMuxerStarted) {
                        encodedData.position(mVideoBufferInfo.offset);
                        encodedData.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);

                        mMuxer.writeSampleData(mTrackIndex, encodedData, mVideoBufferInfo);//write encoded video to data muxer with stream index

                    }
                    // Every dequeued buffer is handed back, written or not; otherwise the encoder
                    // runs out of output buffers.
                    mVideoEncoder.releaseOutputBuffer(bufferIndex, false);

                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;

                    }
                }
            }
            mDrainHandler.postDelayed(mDrainEncoderRunnable, 10);
            return false;
        }

        else
            return false;
    }

    private void releaseEncoders() {
        // Tears down the muxer, encoder, surface and projection in that order, and resets
        // mTrackIndex so a new recording can add its track. Each part is null-checked, so with
        // nothing recording the call only removes the drain post. The muxer is stopped only if it
        // was started, since stopping an unstarted MediaMuxer throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mDrainHandler.removeCallbacks(mDrainEncoderRunnable);
            if (mMuxer != null) {
                if (mMuxerStarted)
                    mMuxer.stop();
                mMuxer.release();
                mMuxer = null;
                mMuxerStarted = false;
            }
            if (mVideoEncoder != null) {
                mVideoEncoder.stop();
                mVideoEncoder.release();
                mVideoEncoder = null;
            }
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            mVideoBufferInfo = null;
            mTrackIndex = -1;
        }

    }
}
