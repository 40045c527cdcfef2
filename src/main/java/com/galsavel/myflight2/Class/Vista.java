package com.galsavel.myflight2.Class;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsavel.myflight2.LiveMode;
import com.galsavel.myflight2.R;
import com.galsavel.myflight2.SimulationMode;

import java.text.DecimalFormat;
import java.util.ArrayList;

//Clase vista : controla la vista del modo Live de la app
public class Vista {


    private TextView tv1, tv3, tv4,tv5,tv6; //Caja principal, caja 3, caja 4 y caja de altura max
    private TextView desc1,desc2,desc3,desc4,desc5,desc6; //Descripciones al lado de cada caja (Visual Tracker, Altura del vuelo, ...)
    private TextView u1,u3, u4,u5,u6; //Unidades de medida (Km, m, ..)
    private ImageView imArrow,imBattery,imAxis; //Flecha, bateria y acelerómetro
    private Marker bird, cetrero,antena; //Marcadores de pajaro, cetrero y antena
    /**
     * Holds one polyline per simulation segment, so a simulation is limited to 50 segments.
     */
    private Polyline[] lineasSimulacion = new Polyline[50]; //Lineas de la simulacion
    private Polyline actualLine,udpLine,blackUdp,blackCetreroS,cetreroLine, blackBirdS; //Diferentes lineas polyline - mapa

    private boolean gpsView,mainView,angulo,anguloParado; //Bool de gps view (userGPS o acelerómetro), mainView (pajaro o altura), angulo (angulo vuelo), anguloParado
    private boolean lineaServer = false;
    private String alturaServicio = "- - -";

    private int camera; //Tipo de camara de la vista

    public boolean ismainView() {
        return mainView;
    }
    public boolean isgpsView() {
        return gpsView;
    }
    public boolean isAngulo() {
        return angulo;
    }
    public ImageView getImAxis() {
        return imAxis;
    }

    public void setAnguloVuelo(double valor) {
        // A value of -90 counts as no angle and leaves the box as it is. Nothing changes unless
        // angle mode is on and not paused.
        if(angulo && !anguloParado && valor != -90) {//Si usamos la opcion de angulo y esta parado, no se actualiza
            // String.format uses the default locale for the decimal separator.
            tv3.setText(String.format("%.1f", valor)); //Dar valor
            // The current height is captured at the same moment as the angle. getalturaServicio
            // returns "- - -" until the first angle is accepted.
            alturaServicio = tv4.getText().toString(); //Fijamos la altura
        }
    }

    public String getalturaServicio(){
        return alturaServicio;
    }
    public boolean pararAnguloVuelo() { //Boton para parar/reanudar el angulo de vuelo
        // Toggles the pause and returns the new state. While paused, setAnguloVuelo skips updates
        // and setDatos leaves tv5 frozen.
        if(anguloParado) anguloParado = false;
        else anguloParado = true;
        return anguloParado;
    }

    public Vista(TextView tv1, TextView tv3, TextView tv4, TextView tv5, TextView tv6, TextView desc1, TextView desc2, TextView desc3, TextView desc4, TextView desc5, TextView desc6, TextView u1, TextView u3, TextView u4, TextView u5, TextView u6, ImageView imArrow, ImageView imBattery, ImageView imAxis) {

        this.tv1 = tv1;
        this.tv3 = tv3;
        this.tv4 = tv4;
        this.tv5 = tv5;
        this.tv6 = tv6;

        this.desc1 = desc1;
        this.desc2 = desc2;
        this.desc3 = desc3;
        this.desc4 = desc4;
        this.desc5 = desc5;
        this.desc6 = desc6;

        this.u1 = u1;
        this.u3 = u3;
        this.u4 = u4;
        this.u5 = u5;
        this.u6 = u6;

        // The screen starts in main view, showing GPS speed and height rather than angle, with the
        // angle not paused.
        gpsView = true;
        mainView = true;
        angulo = false;
        anguloParado = false;

        this.imArrow = imArrow;
        this.imBattery = imBattery;
        this.imAxis = imAxis;

        // The camera starts in mode 1, following s.
        this.camera = 1;
    }

    //region CAMERA

    public boolean getAnguloParado() { //Retorna bool de angulo parado
        return anguloParado;
    }
    public void guardarAnguloVuelo() {//guarda el valor del angulo de vuelo cuando el grafico de angulo vuelo (tv3) se reinicia y se muestra la altura max (tv5)
        // Copies the max-altitude text in tv5 into tv3.
        tv3.setText(tv5.getText());
    }

    public void animateCamera(GoogleMap mapa, LatLng p, LatLng s){  //Animar camara según opción

        switch (camera){ //En funcion de camera
            case 0: //Se centra en p
                // A latitude or longitude of exactly 0.0 counts as no fix, so the camera does not
                // move. Zoom is 18.
                if(p != null && p.latitude != 0.0 && p.longitude != 0.0) mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 18));
                break;
            case 1: //Se centra en s
                if(s != null && s.latitude != 0.0 && s.longitude != 0.0) mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(s, 18));
                break;
            case 3: // Se centra en bird y GPS
                // Both points must be non-null and have a fix with non-zero coordinates to frame
                // the pair with 49 px padding.
                if(p != null && s != null && ((s.latitude != 0.0 && s.longitude != 0.0) && (p.latitude != 0.0 && p.longitude != 0.0))){
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getBounds(p,s),49);
                    mapa.animateCamera(cu);
                }
                break;
            case 2: //No definido
                break;
        }
    }

    /**
     * Returns the box that holds both points. LatLngBounds takes its southwest corner first, so
     * each branch puts the smaller latitude and the smaller longitude in the first point. Example:
     * me (40.2, -3.5) and bird (40.5, -3.7) take the second branch and give SW (40.2, -3.7), NE
     * (40.5, -3.5).
     */
    public LatLngBounds getBounds(LatLng me, LatLng bird){
        LatLngBounds bounds;

        if (me.longitude > bird.longitude && me.latitude > bird.latitude) //bird está abajo a la izquierda de GPS
            bounds = new LatLngBounds(bird, me);
        else if (me.longitude > bird.longitude && me.latitude < bird.latitude) { //bird está arriba a la izquierda de GPS
            Double auxLatSW = me.latitude;
            Double auxLonSW = bird.longitude;
            LatLng auxSW = new LatLng(auxLatSW, auxLonSW);
            Double auxLonNE = me.longitude;
            Double auxLatNE = bird.latitude;
            LatLng auxNE = new LatLng(auxLatNE, auxLonNE);
            bounds = new LatLngBounds(auxSW, auxNE);
        } else if (me.longitude < bird.longitude && me.latitude > bird.latitude) { //bird está abajo a la derecha de GPS
            Double auxLatSW = bird.latitude;
            Double auxLonSW = me.longitude;
            LatLng auxSW = new LatLng(auxLatSW, auxLonSW);
            Double auxLatNE = me.latitude;
            Double auxLonNE = bird.longitude;
            LatLng auxNE = new LatLng(auxLatNE, auxLonNE);
            bounds = new LatLngBounds(auxSW, auxNE);
        } else //bird está arriba a la derecha de GPS
            bounds = new LatLngBounds(me, bird);

        return bounds;
    }

    public int getCamera() {
        return camera;
    }

    public void clickCamera() {
        // Cycles 0 → 1 → 2 → 3 → 0; any other value resets to 0. Mode 2 leaves the camera alone in
        // animateCamera and animateCameraSimulation.
        switch (camera) {
            case 0: camera += 1; break;
            case 1: camera += 1; break;
            case 2: camera +=1; break;
            case 3: camera = 0; break;
            default: camera = 0;
        }
    }

    //endregion

    //region MARCADORES

    public void setTitles() { //Para poner el texto en cada caja, si se muestra userGPS o acelerómetro
        // desc4 is the same in all four combinations of mainView and gpsView; the other
        // descriptions depend on both flags.
        if (mainView && gpsView) { // Si mostramos los userGPS del usuario y apt
            desc1.setText(R.string.live_tv_desc_1a);
            desc3.setText(R.string.live_tv_desc_3a);
            desc4.setText(R.string.live_tv_desc_4a);
            desc5.setText(R.string.live_tv_desc_5a);
            desc6.setText(R.string.live_tv_desc_6a);
        } else if (mainView && !gpsView) { //Si mostramos los userGPS del ave y apt
            desc1.setText(R.string.live_tv_desc_1b);
            desc3.setText(R.string.live_tv_desc_3a);
            desc4.setText(R.string.live_tv_desc_4a);
            desc5.setText(R.string.live_tv_desc_5a);
            desc6.setText(R.string.live_tv_desc_6a);
        } else if (!mainView && gpsView) { //Si mostramos los userGPS del usuario y su
            desc1.setText(R.string.live_tv_desc_1a);
            desc3.setText(R.string.live_tv_desc_3b);
            desc4.setText(R.string.live_tv_desc_4a);
            desc5.setText(R.string.live_tv_desc_5b);
            desc6.setText(R.string.live_tv_desc_6b);
        } else if (!mainView && !gpsView) { //Si mostramos los userGPS del ave y su
            desc1.setText(R.string.live_tv_desc_1b);
            desc3.setText(R.string.live_tv_desc_3c);
            desc4.setText(R.string.live_tv_desc_4a);
            desc5.setText(R.string.live_tv_desc_5b);
            desc6.setText(R.string.live_tv_desc_6b);
        }
    }

    public void showBirdSimulacion(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) { //Si hay userGPS
            // The marker is created once and then moved. A coordinate of 0 on either axis skips
            // the update, so the marker stays where it was.
            if (bird == null) //Si el bird está por primera vez
                bird = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor(0.5f, 0.5f).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            else {//Si ya ha bird previo
                bird.setPosition(birdLatLng);
                bird.setRotation(grados);
            }
        }
    }

    public void showBird(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) { //Si hay userGPS
            if (bird == null) //Si el bird está por primera vez
                bird = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor(0.5f, 0.5f).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            else {//Si ya ha bird previo
                // showBird sets the icon again on every call so the resource can change.
                // showBirdSimulacion keeps the icon the marker was created with.
                bird.setPosition(birdLatLng);
                bird.setRotation(grados);
                bird.setIcon(BitmapDescriptorFactory.fromResource(resource));
            }
        }
    }

    public void showCetrero(LatLng cetreroLatLng, GoogleMap mapa, int resource) {
        if (cetreroLatLng.latitude != 0 && cetreroLatLng.longitude != 0) { //Si hay userGPS
            // The cetrero marker is never rotated; only its position is updated.
            if (cetrero == null) //Si el cetrero está por primera vez
                cetrero = mapa.addMarker(new MarkerOptions().position(cetreroLatLng).anchor(0.5f, 0.5f).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            else {//Si ya ha cetrero previo
                cetrero.setPosition(cetreroLatLng);
            }
        }
    }

    public void showAntena(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) { //Icono de antena
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) { //Si hay userGPS
            // The first placement uses rotation 0. Later calls apply grados and show the marker
            // again.
            if (antena == null) //Si la antena está por primera vez
                antena = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor(0.5f, 0.5f).rotation(0).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            else {//Si ya ha antena previo
                antena.setVisible(true);
                antena.setPosition(birdLatLng);
                antena.setRotation(grados);
            }
        }
    }

    //endregion

    //region METRICAS

    public void limpiarMapa(GoogleMap mapa){
        // Every marker and line leaves the map, but the fields keep their old references.
        // reinicioSimulacion drops the bird, cetrero and simulation line references.
        mapa.clear();
    }

    public void drawLine(ArrayList<LatLng> points,GoogleMap mapa, Boolean udp) {   //Dibuja líneas sin simulación

        Log.w("Liveudp",points.toString());
        int color = Color.GREEN;

        if (udp){ //En caso de udp = true la línea se dibuja en naranja
            color = Color.argb(0xFE,0xFE,0xA3,0);
        }

        // drawLine shares blackBirdS and actualLine with drawLineSimulacion2. drawLineServer hides
        // both of them. The color is set again on every call, so switching udp recolors the
        // existing line.
        if (blackBirdS == null) {
            blackBirdS = mapa.addPolyline(new PolylineOptions().addAll(points).width(12).zIndex(4).color(Color.BLACK));
        } else blackBirdS.setPoints(points);
        if (actualLine == null) {
            actualLine = mapa.addPolyline(new PolylineOptions().addAll(points).width(6).zIndex(5).color(color));
        } else {actualLine.setPoints(points);
            actualLine.setColor(color);}
    }

    public void drawLineSimulacion(ArrayList<LatLng> points, ArrayList<LatLng> userGPS, GoogleMap mapa) {   //Dibuja las líneas de la simulación de una vez

        Log.w("Liveudp",points.toString());
        // None of these four lines is stored in a field. Each call adds four new polylines, and
        // only clearing the map removes them.
        mapa.addPolyline(new PolylineOptions().addAll(userGPS).width(12).color(Color.WHITE)); //Borde blanco userGPS
        mapa.addPolyline(new PolylineOptions().addAll(userGPS).width(6).color(Color.argb(0xCC, 0x96, 0x3E, 0))); //Línea naranja userGPS
        mapa.addPolyline(new PolylineOptions().addAll(points).width(12).color(Color.BLACK)); //Borde negro bird
        mapa.addPolyline(new PolylineOptions().addAll(points).width(6).color(Color.GREEN)); //Línea verde bird
    }


    public void drawLineSimulacion2(ArrayList<ArrayList<LatLng>> lineas, ArrayList<Integer> tiposLineas, int tipo, ArrayList<LatLng> actual, ArrayList<LatLng> userGPS, ArrayList<LatLng> negra, GoogleMap mapa) {   //Dibuja líneas de la simulación

        // The user track sits at zIndex 1 and 2, under the bird track at 4 and 5. Each is a 12 px
        // line under a 6 px line, so the wider line shows as a border.
        if (blackCetreroS == null) {
            blackCetreroS = mapa.addPolyline(new PolylineOptions().addAll(userGPS).width(12).zIndex(1).color(Color.WHITE));
        } else blackCetreroS.setPoints(userGPS); //Mapa blanco userGPS
        if (cetreroLine == null) {
            cetreroLine = mapa.addPolyline(new PolylineOptions().addAll(userGPS).width(6).zIndex(2).color(Color.argb(0xCC, 0x96, 0x3E, 0))); //Mapa naranja userGPS
        } else cetreroLine.setPoints(userGPS); //Mapa previo usergps
        int color;
        // Severity codes 2 to 7 run from yellow to dark red. Any other code, including 0, 1 or
        // above 7, draws green.
        switch (tipo) { //Cuál es el tipo de línea según severidad
            case 2: color = Color.parseColor("#F1FE00");
                break;
            case 3: color = Color.parseColor("#FBC300");
                break;
            case 4:  color = Color.parseColor("#FEA200");
                break;
            case 5: color = Color.parseColor("#FE5F1F");
                break;
            case 6: color = Color.parseColor("#FE3D28");
                break;
            case 7: color = Color.parseColor("#B42522");
                break;
            default: color = Color.GREEN;
        }
        if (blackBirdS == null) {
            blackBirdS = mapa.addPolyline(new PolylineOptions().addAll(negra).width(12).zIndex(4).color(Color.BLACK));
        } else blackBirdS.setPoints(negra); //Mapa previo negro bird
        // As with the segments, an existing actualLine keeps the color it was created with, and
        // only its points change.
        if (actualLine == null) {
            actualLine = mapa.addPolyline(new PolylineOptions().addAll(actual).width(6).zIndex(5).color(color)); //Mapa color bird
        } else actualLine.setPoints(actual); //Mapa previo color bird

        // tiposLineas must have an entry for each segment in lineas. lineas may hold at most 50
        // segments, the size of lineasSimulacion. Segment i is drawn at zIndex 5 + i, so later
        // segments lie above earlier ones.
        for (int i = 0; i < lineas.size(); i++) {
            switch (tiposLineas.get(i)) { //Cuál es el tipo de línea según severidad
                case 2: color = Color.parseColor("#F1FE00");
                    break;
                case 3: color = Color.parseColor("#FBC300");
                    break;
                case 4:  color = Color.parseColor("#FEA200");
                    break;
                case 5: color = Color.parseColor("#FE5F1F");
                    break;
                case 6: color = Color.parseColor("#FE3D28");
                    break;
                case 7: color = Color.parseColor("#B42522");
                    break;
                default: color = Color.GREEN;
            }
            // An existing segment only gets new points; the color it was created with stays.
            if (lineasSimulacion[i] == null)
                lineasSimulacion[i] = mapa.addPolyline(new PolylineOptions().addAll(lineas.get(i)).width(6).zIndex(5 + i).color(color));
            else lineasSimulacion[i].setPoints(lineas.get(i));
        }
    }

    public void reinicioSimulacion() { //Ver si tengo que borrar antes las líneas
        // Only the references are dropped. Lines and markers already on the map stay drawn unless
        // the map is cleared, and the next draw call creates new ones. udpLine, blackUdp and
        // antena are not reset here.
        lineasSimulacion = new Polyline[50];
        actualLine = null;
        blackBirdS = null;
        cetreroLine = null;
        blackCetreroS = null;
        bird = null;
        cetrero = null;
    }

    public void drawLineServer(ArrayList<LatLng> points, GoogleMap mapa) {   //Dibuja la línea recibida del servidor

        Log.w("Liveudp","drawLineServer   " + points.toString());

        lineaServer = true;
        // The local track is hidden, not removed, and the server track is drawn at zIndex 1 and 2
        // instead.
        if (actualLine != null) {
           actualLine.setVisible(false); //En caso de tener ya una linea
        }
        if (blackBirdS != null) {
            blackBirdS.setVisible(false);
        }

        // setVisible(true) keeps a reused server line shown on every call.
        if (blackUdp == null) {
            blackUdp = mapa.addPolyline(new PolylineOptions().addAll(points).width(12).zIndex(1).color(Color.BLACK));
        } else {
            blackUdp.setVisible(true);
            blackUdp.setPoints(points);
        }

        if (udpLine == null) {
            udpLine = mapa.addPolyline(new PolylineOptions().addAll(points).width(6).zIndex(2).color(Color.argb(0xFE, 0xFE, 0xA3, 0)));
        } else {
            udpLine.setVisible(true);
            udpLine.setPoints(points);
        }
    }



    //endregion

    public void setCenterCamera(LatLng puntazo, GoogleMap mapa) { //Centra la cámara en un punto dado el mapa
        // Moves the camera at once at zoom 19, without animating.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(puntazo, 19));
    }

    public boolean clickmainView(Punto p, Sesion s, LiveMode padre){ //Shortclick en el área del pajaro o de la altura
        // Returns the new mainView value, so it is false when switching to the alternative view.
        boolean retorno = false;
        if (mainView){ //Si estaba vista main (cardinal)
            mainView = false;
            desc5.setText(R.string.live_tv_desc_5b);
            tv5.setVisibility(View.VISIBLE);
            u5.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            desc3.setVisibility(View.VISIBLE);
            u3.setVisibility(View.VISIBLE);
            desc5.setVisibility(View.VISIBLE);

            if (gpsView) u3.setText("Km/h");
            else u3.setText("m/s");
            desc6.setText(R.string.live_tv_desc_6b);
            u6.setText("Km/h");
            tv6.setText("- - -");

            retorno = false;
        }else { //Si estaba vista alternativa (embragado)
            mainView = true;
            imArrow.setVisibility(View.VISIBLE);
            imArrow.setAlpha(1);
            imBattery.setAlpha(1);
            desc5.setVisibility(View.VISIBLE);
            tv5.setVisibility(View.VISIBLE);
            u5.setVisibility(View.VISIBLE);
            u1.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            u3.setVisibility(View.VISIBLE);
            imBattery.setVisibility(View.VISIBLE);
            desc3.setVisibility(View.VISIBLE);

            if (gpsView) u3.setText("Km/h");
            else u3.setText("m/s");
            desc6.setText(R.string.live_tv_desc_6a);
            u6.setText("m");
            tv6.setText("- - -");

            retorno = true;

            // The distance is refreshed only when the last known location has non-zero
            // coordinates.
            if (s.getLastKnownLocation().latitude != 0.0 && s.getLastKnownLocation().longitude != 0.0){ //Si se conoce la ubicación del usuario, actualiza la distancia
                padre.setDistancia(s.getLastKnownLocation());
            }
        }
        // Units are set before data. setDatos runs only when getPunteroAnterior is not -1, because
        // -1 means there is no previous point to show.
        setUnidades(p.getPajaroAscenso(), s.getFormato()); //actualiza unidades de la pantalla en función de si usa imperial o sistema básico
        if(p.getPunteroAnterior() != -1){
            setDatos(p,s); //actualiza datos de la pantalla
        }

        return retorno;
    }

    public boolean clickSpeed(Punto p, Sesion s){
        boolean retorno;

        // Returns true when switching to the accelerometer. Hiding the axis indicator uses both
        // GONE and alpha 0; showing it restores alpha 1.
        if(gpsView){ //Cambiar a userGPS por acelerometro
            gpsView = false;
            if (!mainView) desc3.setText(R.string.live_tv_desc_3c);
            imAxis.setVisibility(View.VISIBLE); //Indicador del acelerómetro visible
            imAxis.setAlpha(1);

            desc1.setText(R.string.live_tv_desc_1b);
            retorno = true;
        }else{ //Cambiar a acelerómetro por userGPS
            gpsView = true;
            desc1.setText(R.string.live_tv_desc_1a);

            //Ocultar el indicador del acelerómetro
            imAxis.setVisibility(View.GONE);
            imAxis.setAlpha(0);

            if(!mainView) desc3.setText(R.string.live_tv_desc_3b);
            retorno = false;
        }
        setUnidades(p.getPajaroAscenso(),s.getFormato());
        if(p.getPunteroAnterior() != -1){
            setDatos(p,s);
        }
        return retorno;
    }

    public boolean clickLongAngulo(Punto p, Sesion s, LiveMode padre, Persona persona){ //Click largo en el botón de angulo de vuelo en el cuadro de altura en el Live
        // A long click always clears the pause, in both directions.
        anguloParado = false;
        boolean retorno;
        if(angulo){ //true, es decir si viene de estar en el modo angulo, cambia a modo altura, altura alternativa y acelerómetro
            // angulo is cleared before setUnidades so the degree unit is replaced by the speed
            // unit.
            angulo = false;

            if (!mainView) { //Pasar a modo alternativa
                desc5.setText(R.string.live_tv_desc_5b);
                tv5.setVisibility(View.VISIBLE);
                u5.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
                desc3.setVisibility(View.VISIBLE);
                u3.setVisibility(View.VISIBLE);
                desc5.setVisibility(View.VISIBLE);

                if (gpsView) u3.setText("Km/h");
                else u3.setText("m/s");
                desc6.setText(R.string.live_tv_desc_6b);
                u6.setText("Km/h");
                tv6.setText("- - -");

            } else {
                imArrow.setVisibility(View.VISIBLE);
                imArrow.setAlpha(1);
                imBattery.setAlpha(1);
                desc5.setVisibility(View.VISIBLE);
                tv5.setVisibility(View.VISIBLE);
                u5.setVisibility(View.VISIBLE);
                u1.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
                u3.setVisibility(View.VISIBLE);
                imBattery.setVisibility(View.VISIBLE);
                desc3.setVisibility(View.VISIBLE);

                if (gpsView) u3.setText("Km/h");
                else u3.setText("m/s");
                desc6.setText(R.string.live_tv_desc_6a);
                u6.setText("m");
                tv6.setText("- - -");

                if (s.getLastKnownLocation().latitude != 0.0 && s.getLastKnownLocation().longitude != 0.0){ //Si se conoce la ubicación del usuario, actualiza la distancia
                    padre.setDistancia(s.getLastKnownLocation());
                }
            }
            setUnidades(p.getPajaroAscenso(), s.getFormato());
            if (p.getPunteroAnterior()!= -1) {
                setDatos(p, s);
            }
            // These run after setDatos, so they override the descriptions and values it wrote.
            desc5.setText(R.string.live_tv_desc_5b);
            desc3.setText(R.string.live_tv_desc_3b);

            // A max altitude of -200 or lower means no altitude is available.
            if (s.getMaxAltura() <= -200) { //No actualizar altura si -200 (o menos) porque no se dispone de altura
                tv5.setText("- - -");
                tv3.setText("- - -");
            } else {
                tv5.setText(Integer.toString(s.getMaxAltura() - s.getOffsetAltura()));
                tv3.setText(Integer.toString(s.getMaxSpeed()));
            }
            // Returns true when leaving angle mode, and false when entering it.
            retorno = true;


        }else{ //Cambiar a modo ángulo de vuelo
            angulo = true;
            desc3.setText(R.string.live_tv_desc_3a);
            u3.setText("º");

            // The angle uses the height minus the session offset. A result of -90 leaves tv3
            // unchanged.
            setAnguloVuelo(s.getAngleVuelo(persona, s.getDistancia(), p.getAltura() - s.getOffsetAltura()));

            retorno = false;
        }
        return retorno;
    }

    /**
     * Funcion para evitar codigo repetido, actualiza la unidades del climbing en los casos en que se necesitaba
     * @param pajaroAscenso Estado del pajaro segun el listener del acelerometro
     * @param formato Tipo de medida deseada por el usuario Imperial o Standard
     */
    public void updateUClimbing(boolean pajaroAscenso, int formato){

        // The climbing or diving unit and the icon follow pajaroAscenso, and only u1 and imAxis
        // change.
        if (formato == 2) //IMPERIAL
        {
            if (pajaroAscenso) { //El pajaro asciende
                u1.setText("ft/s");
                imAxis.setImageResource(R.drawable.ic_climb);
            }
            else { //El pajaro desciende
                u1.setText("M/h");
                imAxis.setImageResource(R.drawable.ic_stoop);

            }
        }else // Standard en caso contrario
        {
            if (pajaroAscenso) { //El pajaro asciende
                u1.setText("m/s");
                imAxis.setImageResource(R.drawable.ic_climb);
            }
            else { //El pajaro desciende
                imAxis.setImageResource(R.drawable.ic_stoop);
                u1.setText("Km/h");
            }

        }
    }
    /**
     * Formato 2 means imperial; any other value is metric. Within a branch only the last setText
     * on a view takes effect.
     */
    public void setUnidades(boolean pajaroAscenso, int formato){ //Ver unidades a mostrar
        if(formato == 2){
            //Distancia Mi/yd
            //Elevation ft
            //Speed Mi/h
            //Climbing ft/s
            //Diving M/h

            if (mainView && !gpsView) {
                updateUClimbing(pajaroAscenso, formato);

                u4.setText("ft");
                u5.setText("ft");
                u4.setText("ft");
                u3.setText("M/h");

            } else if (mainView && gpsView) {
                u1.setText("M/h");
                u4.setText("ft");
                u5.setText("ft");
                u4.setText("ft");
                u3.setText("M/h");
            } else if (!mainView && !gpsView) {
                u4.setText("ft");
                u5.setText("ft");
                u6.setText("M/h");
                u4.setText("ft");
                u3.setText("M/h");
                updateUClimbing(pajaroAscenso, formato);
                u3.setText("ft/s");
            } else if (!mainView && gpsView) {
                u1.setText("M/h");
                u3.setText("M/h");
                u4.setText("ft");
                u5.setText("ft");
                u6.setText("M/h");
                u4.setText("ft");
                u3.setText("M/h");

            }

        }else{
            if (mainView && !gpsView) { //Si pantalla main y acelerómetro
                updateUClimbing(pajaroAscenso, formato);

                u4.setText("m");
                u5.setText("m");
                u3.setText("km/h");
                u4.setText("m");

            } else if (mainView && gpsView) { //Si pantalla main y userGPS
                u1.setText("Km/h");
                u4.setText("m");
                u5.setText("m");
                u3.setText("km/h");
                u4.setText("m");
            } else if (!mainView && !gpsView) {

                updateUClimbing(pajaroAscenso, formato);
                u3.setText("m/s");
                u4.setText("m");
                u5.setText("m");
                u6.setText("Km/h");
                u3.setText("km/h");
                u4.setText("m");

            } else if (!mainView && gpsView) {
                u1.setText("Km/h");
                u3.setText("Km/h");
                u4.setText("m");
                u5.setText("m");
                u6.setText("Km/h");
                u3.setText("km/h");
                u4.setText("m");
            }

        }
        // This must run last, so the degree unit overrides every u3 choice made above while angle
        // mode is on.
        if(isAngulo()) u3.setText("º");
    }

    public void setDatos(Punto p, Sesion s) {
        if (mainView && gpsView) {//Show bird data speed (ultima lína) - bird (Viendo userGPS)
            tv1.setText("" + p.getGpsSpeed());
            tv4.setText(""+(p.getAltura() - s.getOffsetAltura()));
            // Altitudes are shown relative to the session offset. While the angle is paused, the
            // max altitude in tv5 stays frozen.
            if(!getAnguloParado()) tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));

            // A latitude or longitude of 0.0 means no GPS fix, so the distance is blanked instead
            // of printed.
            if (p.getLat() == 0.0 || p.getLon() == 0.0) { //No dispongo de userGPS, gps apagado
                tv6.setText("- - -");
            } else printDistancia(s.getDistancia(),s.getFormato());

            imBattery.setImageResource(s.getimBattery());
            // In angle mode tv3 holds the angle, so the max speed must not overwrite it.
            if(!isAngulo())tv3.setText("" + s.getMaxSpeed());
        } else if (mainView && !gpsView){//Show bird data alt(ultima línea) - bird (viendo su vuelo y userGPS)
            tv1.setText(""+ p.getAxisSpeed());
            tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if(!getAnguloParado()) tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));

            if (p.getLat() == 0.0 || p.getLon() == 0.0) { //No dispongo de userGPS, gps apagado
                tv6.setText("- - -");
            } else  {
                printDistancia(s.getDistancia(),s.getFormato());
            }

            imBattery.setImageResource(s.getimBattery());

            if(!isAngulo()) tv3.setText(""+ s.getMaxSpeed());
        }else if (!mainView && gpsView){ //show mosta bird  data speed- userGPS
            tv1.setText("" + p.getGpsSpeed());
            tv4.setText(""+(p.getAltura() - s.getOffsetAltura()));
            if (!getAnguloParado()) tv5.setText(""+ (s.getMaxAltura() - s.getOffsetAltura()));

            // The alternative view shows the max stoop in tv6 instead of the distance.
            tv6.setText(""+s.getMaxStoop());

            if(!isAngulo()) tv3.setText("" + s.getMaxSpeed());
        } else if (!mainView && !gpsView){ //shows bird  data alt - userGPS
            tv1.setText(""+ p.getAxisSpeed());
            tv4.setText(""+(p.getAltura() - s.getOffsetAltura()));
            if (!getAnguloParado()) tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));

            tv6.setText(""+s.getMaxStoop());

            if(!isAngulo()) tv3.setText("" + s.getMaxSpeed());
        }
    }

    public void printDistancia( float distancia, int formato){
        if(formato == 2){ //IMPERIAL
            String patron = "#.#";
            // Below 1760 the value is rounded and labeled yd. From 1760 it is divided by 1760 and
            // labeled Mi, so 2640 shows as 1.5 Mi.
            if(distancia < 1760){ //yd
                Log.w("Distancia: ", "Distancia < 1760 - yd");
                tv6.setText(""+Math.round(distancia));
                u6.setText("yd");
            }else{ //Mi

                Log.w("Distancia: ", "Distancia > 1760 - Mi");
                DecimalFormat formatea = new DecimalFormat(patron);
                String strDistancia = formatea.format(distancia/1760);

                tv6.setText(strDistancia);
                u6.setText("Mi");
            }

        }else{
            // From 1000 the value is shown in Km with at most one decimal, so 1500 shows "1.5" and
            // 1000 shows "1". Below 1000, 999.6 rounds and shows as 1000 m.
            if(distancia >= 1000){ //Km
                Log.w("Distancia: ", "Distancia > 1000 - km");
                String patron = "#.#";
                // DecimalFormat uses the default locale, so the decimal separator may be a comma.
                DecimalFormat formatea = new DecimalFormat(patron);
                String strDistancia = formatea.format(distancia/1000);

                tv6.setText(strDistancia);
                u6.setText("Km");

            }else{ //mts
                Log.w("Distancia: ", "Distancia < 1000 - m");
                tv6.setText(""+Math.round(distancia));
                u6.setText("m");
            }
        }

    }

    public boolean clickmainView(Punto p, Sesion s, SimulationMode padre){ //Shortclick en el área del pájaro o de la altura modo lectura de vuelo
        boolean retorno = false;
        if (mainView){ //Si estaba vista main (cardinal)

            mainView = false;
            desc5.setText(R.string.live_tv_desc_5b);
            tv5.setVisibility(View.VISIBLE);
            u5.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            desc3.setVisibility(View.VISIBLE);
            u3.setVisibility(View.VISIBLE);
            desc5.setVisibility(View.VISIBLE);
            if (gpsView) u3.setText("Km/h");
            else u3.setText("m/s");
            desc6.setText(R.string.live_tv_desc_6b);
            u6.setText("Km/h");
            tv6.setText("- - -");
            retorno = false;
        }else { //Si estaba vista alternativa (embragado)
            mainView = true;
            imArrow.setVisibility(View.VISIBLE);
            imArrow.setAlpha(1);
            imBattery.setAlpha(1);
            desc5.setVisibility(View.VISIBLE);
            tv5.setVisibility(View.VISIBLE);
            u5.setVisibility(View.VISIBLE);
            u1.setVisibility(View.VISIBLE);
            tv3.setVisibility(View.VISIBLE);
            u3.setVisibility(View.VISIBLE);
            imBattery.setVisibility(View.VISIBLE);
            desc3.setVisibility(View.VISIBLE);
            if (gpsView) u3.setText("Km/h");
            else u3.setText("m/s");
            desc6.setText(R.string.live_tv_desc_6a);
            u6.setText("m");
            tv6.setText("- - -");
            retorno = true;

            if (s.getLastKnownLocation().latitude != 0.0 && s.getLastKnownLocation().longitude != 0.0){ //Si se conoce la ubicación del usuario, actualiza la distancia
                padre.setDistancia(s.getLastKnownLocation());
            }
        }
        setUnidades(p.getPajaroAscenso(), s.getFormato());
        if (p.getPunteroAnterior() != -1) {  //Si hay un punto previo, actualiza los datos

            setDatos(p, s);
        }

        return retorno;
    }

    public boolean clickLongAngulo(Punto p, Sesion s, SimulationMode padre, Persona persona){
        // As in the live version, a long click always clears the pause before toggling angulo.
        anguloParado = false; //Quiere decir que se clico para empezar a considerar el angulo.
        boolean retorno;
        if(angulo){
            angulo = false;

            if (!mainView) { //Mostrar altura alternativa
                desc5.setText(R.string.live_tv_desc_5b);
                tv5.setVisibility(View.VISIBLE);
                u5.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
                desc3.setVisibility(View.VISIBLE);
                u3.setVisibility(View.VISIBLE);
                desc5.setVisibility(View.VISIBLE);
                if (gpsView) u3.setText("Km/h");
                else u3.setText("m/s");
                desc6.setText(R.string.live_tv_desc_6b);
                u6.setText("Km/h");
                tv6.setText("- - -");
            } else { //Mostrar altura de main
                imArrow.setVisibility(View.VISIBLE);
                imArrow.setAlpha(1);
                imBattery.setAlpha(1);
                desc5.setVisibility(View.VISIBLE);
                tv5.setVisibility(View.VISIBLE);
                u5.setVisibility(View.VISIBLE);
                u1.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
                u3.setVisibility(View.VISIBLE);
                imBattery.setVisibility(View.VISIBLE);
                desc3.setVisibility(View.VISIBLE);
                if (gpsView) u3.setText("Km/h");
                else u3.setText("m/s");
                desc6.setText(R.string.live_tv_desc_6a);
                u6.setText("m");
                tv6.setText("- - -");

            if (s.getLastKnownLocation().latitude != 0.0 && s.getLastKnownLocation().longitude != 0.0){ //Si se conoce la ubicación del usuario, actualiza la distancia
                padre.setDistancia(s.getLastKnownLocation());
            }
            }
            setUnidades(p.getPajaroAscenso(), s.getFormato());
            if (p.getPunteroAnterior()!= -1) {
                setDatos(p, s);
            }
            desc5.setText(R.string.live_tv_desc_5b);
            desc3.setText(R.string.live_tv_desc_3b);
            if (s.getMaxAltura() <= -200) { //No actualizar altura si -200 (o menos) porque no se dispone de altura
                tv5.setText("- - -");
                tv3.setText("- - -");
            } else {
                tv5.setText(Integer.toString(s.getMaxAltura() - s.getOffsetAltura()));
                tv3.setText(Integer.toString(s.getMaxSpeed()));
            }
            retorno = true;

        }else{ //Cambiar a modo ángulo de vuelo
            angulo = true;
            desc3.setText(R.string.live_tv_desc_3a);
            u3.setText("º");

            setAnguloVuelo(s.getAngleVuelo(persona, s.getDistancia(), p.getAltura() - s.getOffsetAltura()));
            retorno = false;
        }

        return retorno;
    }

    public void animateCameraSimulation(GoogleMap mapa, LatLng p, LatLng s, int speed){ //Animar camara según opción

        switch (camera){ //Atributo de la clase y definido por el usuario
            case 0: //Centrar mapa en p
                // Same modes as animateCamera, but the animation lasts speed milliseconds and mode
                // 3 uses 200 px padding.
                if(p != null && p.latitude != 0.0 && p.longitude != 0.0) mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 18), speed, null);
                break;
            case 1: //Centrar mapa en s
                if(s != null && s.latitude != 0.0 && s.longitude != 0.0) mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(s, 18), speed, null);
                break;
            case 3: //Se centran ambos marcadores simultaneamente
                if(p != null && s != null && ((s.latitude != 0.0 && s.longitude != 0.0) && (p.latitude != 0.0 && p.longitude != 0.0))){
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getBounds(p,s),200);
                    mapa.animateCamera(cu, speed, null);
                }
                break;
            case 2: //No definido
                break;
        }
    }

    public void animateCameraBounds(GoogleMap mapa, LatLng SW, LatLng NE, Activity activity){

        try {
            // The two points may come in any order, because getBounds rebuilds the corners. Bounds
            // with only a padding argument need the map to have been laid out already; an
            // exception falls through to the catch.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getBounds(SW, NE),17);
            mapa.animateCamera(cu);
        Log.w("Animated","1");
        }catch(Exception e){
            // The fallback gives the map's size directly from the screen and moves the camera
            // without animating. Example: a 1080 px wide screen gives a padding of 324 px.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.30); // offset from edges of the map 30% of screen width
            mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(SW,NE),width,height,padding));
            Log.w("Animated","2");
        }
    }

}
