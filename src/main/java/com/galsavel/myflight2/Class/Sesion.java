/*
 * Records one flight session from comma-separated telemetry frames of 39 or 40 fields. setTrama
 * (or setTramaSimulacion) splits a frame into btdata, and setPunto turns those fields into a new
 * Punto. The point is stored with its text lines only while init is true and pause is false; in
 * every other state the same frame only refreshes the last position, the maxima and the speed-band
 * segments. Battery fields are turned into percentages and icons along the way. getBdSession later
 * copies the stored points and maxima into a bdSession and appends KML coordinate strings for
 * them.
 */
package com.galsavel.myflight2.Class;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.Backup.bdPunto;
import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.R;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A new session starts paused and not initialised, so frames update the live values without
 * storing points until setInit(true) and setPause(false) are both called.
 */
public class Sesion {
    /**
     * Holds only points parsed while init is true and pause is false, and only when both latitude
     * and longitude are non-zero.
     */
    private ArrayList<Punto> puntos;
    /**
     * Gets a position in the same branch that adds to puntos, so while neither list is cleared on
     * its own, index i here is the position of puntos.get(i).
     */
    private ArrayList<LatLng> birdLatLng;
    private ArrayList<LatLng> birdLatLngUdp;
    /**
     * Only stored and copied into bdSession; no calculation in this class reads it.
     */
    private int offsetAltura;
    private int offsetGPS;
    private boolean init;
    private boolean pause;
    /**
     * Starts at (0,0) and serves as the fallback position for climb and stoop maxima and as the
     * point appended to speed-band segments.
     */
    private LatLng lastKnownLocation;
    private LatLng lastKnownLocationUdp;
    /**
     * In metres, or in yards when formato is 2.
     */
    private float distancia;
    /**
     * Gets five lines for each stored point.
     */
    private ArrayList<String> txtData;
    private boolean guardado;
    private String kmlData;
    private String kmlDataCero;
    private int gpsAltAnterior;
    /**
     * Starts at -9999 so the first altitude checked always becomes the maximum.
     */
    private int maxAltura;
    /**
     * Altitude passed to checkMaxAxis when the stoop maximum test last passed.
     */
    private int alturaMaxStoop;
    /**
     * Ground elevation used by getBdSession to shift the KML altitudes.
     */
    private int alturaGoogle = 0;
    private int maxSpeed;
    private int maxClimb;
    private int maxGPS;
    /**
     * A value of 2 switches conversions to feet (3.28084 per metre) and yards (1.0936133 per
     * metre); other values leave metres.
     */
    private int formato;
    /**
     * Kept between calls so that getAngle returns the previous bearing when no quadrant branch
     * applies.
     */
    private double angle = 0;
    private ArrayList<String> tramasBL = new ArrayList<>();
    private ArrayList<LatLng> userGPS = new ArrayList<>();
    /**
     * The speed-band segment still being drawn; it is not yet in birdLatLngStoop.
     */
    private ArrayList<LatLng> birdLatLngActual = new ArrayList<>();
    /**
     * Closed segments; birdStoopTipos holds the band of each one at the same index.
     */
    private ArrayList<ArrayList<LatLng>> birdLatLngStoop = new ArrayList<>();
    private ArrayList<Integer> birdStoopTipos = new ArrayList<>();
    /**
     * Current speed band from 1 to 7; climbing always counts as band 1.
     */
    private Integer birdTipoStoopActual = 1;

    /**
     * The point built from the latest accepted frame; each accepted frame replaces it with a new
     * instance, so the objects already in puntos are not changed later.
     */
    private Punto punto = new Punto();
    /**
     * maxStoop2 and maxStoop3 keep the previous and the one-before-previous stoop maximum, shifted
     * in by setMaxStoop.
     */
    private int maxStoop;
    private int maxStoop2;
    private int maxStoop3;

    public ArrayList<Punto> getPuntos() {
        return puntos;
    }

    public ArrayList<LatLng> getBirdLatLng() {
        return birdLatLng;
    }

    public ArrayList<LatLng> getBirdLatLngUdp() { return birdLatLngUdp; }

    private LatLng posMaxAltura;
    private LatLng posMaxSpeed;
    private LatLng posMaxStoop;
    private LatLng posMaxClimb;

    /**
     * Counter of the previous accepted frame, -1 until one exists; setPunto picks its first-frame
     * branch on -1.
     */
    private int punteroAnterior;
    /**
     * Altitude of the point that was current before the latest accepted frame replaced it.
     */
    private int alturaAnterior;

    /**
     * batteryV is the last parsed reading and batterylvl the percentage derived from it; the rc
     * pair does the same for the second battery field.
     */
    private float batteryV ;
    private float batterylvl ;

    private float batteryVrc ;
    private float batterylvlrc ;

    private String trama;
    /**
     * Fields of the last frame that had 39 or 40 tokens, whether or not that frame was accepted.
     */
    private String[] btdata;
    private String[] udpdata;
    /**
     * Counter from field 1 of the latest accepted frame.
     */
    private int puntero;
    private String LeeRDSI;
    /**
     * Selects the battery scale: 1 uses readings 372 to 420, any other value uses 220 to 300.
     */
    private int rtsModel;

    public int getOffsetGPS() {
        return offsetGPS;
    }

    public void setOffsetGPS(int offsetGPS) {
        this.offsetGPS = offsetGPS;
    }


    public void addBirdLatLng(LatLng posicion) {
        this.birdLatLng.add(posicion);
    }

    public void addBirdLatLngUdp(LatLng posicion) { this.birdLatLngUdp.add(posicion); }

    /**
     * Replaces the list with the caller's own list rather than appending, so later single adds go
     * into that same list.
     */
    public void addBirdLatLngUdp(ArrayList<LatLng> posiciones) { this.birdLatLngUdp = posiciones; }

    public boolean isGuardado() {
        return guardado;
    }

    public void setGuardado(boolean guardado) {
        this.guardado = guardado;
    }

    public int getGpsAltAnterior() {
        return gpsAltAnterior;
    }

    public void setGpsAltAnterior(int gpsAltAnterior) {
        this.gpsAltAnterior = gpsAltAnterior;
    }

    public float getDistancia() {
        return distancia;
    }

    /**
     * Location.distanceTo gives metres; if either location is null the distance is reset to 0
     * instead of keeping the old value.
     */
    public void setDistancia(Location persona,Location pajaro) {
        if(persona != null && pajaro != null) {
            this.distancia = persona.distanceTo(pajaro);
            if(formato == 2)
                this.distancia *= 1.0936133f;
        }else
        {
            this.distancia = 0;
        }
    }

    public int getRtsModel() {
        return rtsModel;
    }

    public void setRtsModel(int rtsModel) {
        this.rtsModel = rtsModel;
    }

    /**
     * puntero and punteroAnterior start at -1, which makes the first accepted frame take the
     * first-frame branch of setPunto.
     */
    public Sesion(){
        maxAltura = -9999;
        maxSpeed = 0;
        maxClimb = 0;
        maxGPS= 0;
        maxStoop = 0;
        maxStoop2 = 0;
        maxStoop3 = 0;
        trama = "";
        offsetAltura = 0;
        puntos = new ArrayList<>();
        birdLatLng = new ArrayList<>();
        init = false;
        pause = true;
        lastKnownLocation = new LatLng(0,0);
        lastKnownLocationUdp = new LatLng(0,0);
        distancia = 0;
        txtData = new ArrayList<>();
        guardado = false;
        kmlData = "";
        kmlDataCero = "";
        maxStoop = 0;
        maxClimb = 0;
        maxGPS = 0;
        batteryV = 0;
        batterylvl = 0;
        batteryVrc = 0;
        batterylvlrc = 0;
        angle = 0;
        posMaxAltura = new LatLng(0,0);
        posMaxSpeed = new LatLng(0,0);
        posMaxStoop = new LatLng(0,0);
        posMaxClimb = new LatLng(0,0);
        punteroAnterior = -1;
        puntero = -1;
        alturaAnterior = -1;
        rtsModel = 1;
        gpsAltAnterior=0;
        offsetGPS = 0;
    }

    /**
     * With formato 2 the caller's array is converted in place, so the feet values stay in that
     * array afterward. For example, 120 becomes (int)(120 * 3.28084) = 393. A new maximum keeps
     * the old position when the given position has a zero latitude or longitude.
     */
    public void checkMaxAltura(int[] alturas, LatLng posicion) {

        for (int i = 0; i < alturas.length; i++) {
            if(formato == 2)
                alturas[i] = (int) (alturas[i] * 3.28084f);
            if (alturas[i] > getMaxAltura()) {
                setMaxAltura(alturas[i]);
                if(posicion.latitude != 0 && posicion.longitude != 0){
                    posMaxAltura = posicion;
                }
            }
        }
    }

    /**
     * Strictly greater wins, and the position is taken as given, even (0,0).
     */
    public void checkMaxGPS(int gpsSpeed, LatLng posicion) {
        if (gpsSpeed > getMaxGPS()) {
            setMaxGPS(gpsSpeed);
            posMaxSpeed = posicion;
        }
    }

    /**
     * A climb can only raise maxClimb and forces band 1. A descent is sorted into a band by
     * axisSpeed: below 30 is 1, 30–59 is 2, 60–99 is 3, 100–149 is 4, 150–199 is 5, 200–249 is 6
     * and 250 and above is 7. When the band changes, the open segment is closed with the last
     * known location and filed under the old band. A new segment then starts at that same
     * location, so neighbouring segments share their boundary point. For example, band 1 followed
     * by axisSpeed 45 closes a type-1 segment and opens band 2.
     */
    public void checkMaxAxis(int axisSpeed, boolean pajaroAscenso, LatLng posicion, int altura) {

        int anteriorStoop = birdTipoStoopActual;
        if (pajaroAscenso) {
            if (axisSpeed > getMaxClimb()) {
                setMaxClimb(axisSpeed);
                if(posicion.latitude != 0 && posicion.longitude != 0){
                    posMaxClimb = posicion;
                }else{
                    posMaxClimb = getLastKnownLocation();
                }
            }
            birdTipoStoopActual = 1;
            if (birdTipoStoopActual != anteriorStoop) {
                birdStoopTipos.add(anteriorStoop);
                birdLatLngActual.add(getLastKnownLocation());
                birdLatLngStoop.add(birdLatLngActual);
                birdLatLngActual = new ArrayList<>();
            }
            birdLatLngActual.add(getLastKnownLocation());
        } else {
            // Uses >=, so a tie, or a value that setMaxStoop then refuses, still rewrites
            // alturaMaxStoop and posMaxStoop.
            if (axisSpeed >= getMaxStoop()) {
                setMaxStoop(axisSpeed);
                alturaMaxStoop = altura;
                if(posicion.latitude != 0 && posicion.longitude != 0){
                    posMaxStoop = posicion;
                }else{
                    posMaxStoop = getLastKnownLocation();
                }
            }
            if (axisSpeed < 30)
                birdTipoStoopActual = 1;
            if (axisSpeed >= 30 && axisSpeed < 60)
                birdTipoStoopActual = 2;
            if (axisSpeed >= 60 && axisSpeed < 100)
                birdTipoStoopActual = 3;
            if (axisSpeed >= 100 && axisSpeed < 150)
                birdTipoStoopActual = 4;
            if (axisSpeed >= 150 && axisSpeed < 200)
                birdTipoStoopActual = 5;
            if (axisSpeed >= 200 && axisSpeed < 250)
                birdTipoStoopActual = 6;
            if (axisSpeed >= 250)
                birdTipoStoopActual = 7;
            if (birdTipoStoopActual != anteriorStoop) {
                Log.w("CambioStoop", "Antes estaba en " + anteriorStoop + " y ahora he cambiado a " + birdTipoStoopActual + " con una velocidad de " + axisSpeed);
                birdStoopTipos.add(anteriorStoop);
                birdLatLngActual.add(getLastKnownLocation());
                birdLatLngStoop.add(birdLatLngActual);
                birdLatLngActual = new ArrayList<>();
            }
            birdLatLngActual.add(getLastKnownLocation());
        }
    }

    public int getMaxAltura(){
        return maxAltura;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Reads field 14 of btdata, so a frame of 39 or 40 fields must have been parsed first; before
     * that btdata is null.
     */
    public String valorRDSI(){
        LeeRDSI = btdata[14];
        return LeeRDSI;
    }

    public void setMaxAltura(int maxAltura) {
        this.maxAltura = maxAltura;
    }

    /**
     * Only ever raises the value; restartMaxs is the only way to lower it.
     */
    public void setMaxSpeed(int maxSpeed) {
        if(maxSpeed > getMaxSpeed()) {
            this.maxSpeed = (maxSpeed);
        }
    }

    public int getMaxStoop(){
        return maxStoop;
    }

    /**
     * The history shift only happens once a non-zero maximum exists. Trace with segundos from a
     * previous rise: 50 sets maxStoop to 50; 80 moves 50 into maxStoop2; then 300 arriving within
     * 2 s moves 50 into maxStoop3 and 80 into maxStoop2, and since 300 - 80 = 220 is at least 160,
     * maxStoop falls back to 80. segundos is refreshed even when the value is dropped.
     */
    public void setMaxStoop(int maxStoop) {
        if(getMaxStoop() < maxStoop) {
            if(this.maxStoop != 0) {
                if(maxStoop2 != 0)
                    maxStoop3 = maxStoop2;
                maxStoop2 = this.maxStoop;
            }
            this.maxStoop = maxStoop;
            Log.w("Velocidad", Integer.toString(maxStoop));
            // Within 2 s of the last rise, a new value at least 160 above maxStoop2 is dropped and
            // maxStoop goes back to maxStoop2.
            if ((((System.currentTimeMillis() / 1000) - segundos) <= 2) && (this.maxStoop - maxStoop2 >= 160)) {
                this.maxStoop = maxStoop2;
                Log.w("Velocidad" , "Se ha aplicado el filtro.");
            }
            segundos = (System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Unlike the constructor, this sets maxAltura to 0, so afterward only altitudes above 0 can
     * become the maximum. maxStoop2, maxStoop3 and the max positions are left as they are.
     */
    public void restartMaxs(){
        maxStoop = 0;
        maxClimb = 0;
        maxAltura = 0;
        maxSpeed = 0;
        maxGPS = 0;
    }

    public int getMaxClimb() {
        return maxClimb;
    }

    /**
     * Only raises the stored value.
     */
    public void setMaxClimb(int maxClimb) {
        if(getMaxClimb() < maxClimb) {
            this.maxClimb = maxClimb;
        }
    }

    public int getMaxGPS() {
        return maxGPS;
    }

    public void setMaxGPS(int maxGPS) {
        if(getMaxGPS() < maxGPS){
            this.maxGPS = maxGPS;
        }
    }

    /**
     * Bands are half-open, for example [20,40) gives the 40 icon. Exactly 0 gives the empty icon,
     * and any value that falls in no band, including 90 and above, gives the full one.
     */
    public int getimBattery(){
        if(getBattery()>=1 && getBattery()<20){
            return R.drawable.battery20b;
        }else if(getBattery()>=20 && getBattery()<40){
            return R.drawable.battery40b;
        }else if(getBattery()>=40 && getBattery()<60){
            return R.drawable.battery60b;
        }else if(getBattery()>=60 && getBattery()<80){
            return R.drawable.battery80b;
        }else if(getBattery()>=80 && getBattery()<90){
            return R.drawable.battery90b;
        }if(getBattery()==0){
            return R.drawable.batterycerob;
        }else{
            return R.drawable.batteryfullb;
        }
    }
    /**
     * Same bands as getimBattery, applied to the second battery level with the other set of
     * drawables.
     */
    public int getimBatteryrc(){
        if(getBatteryrc()>=1 && getBatteryrc()<20){
            return R.drawable.battery20;
        }else if(getBatteryrc()>=20 && getBatteryrc()<40){
            return R.drawable.battery40;
        }else if(getBatteryrc()>=40 && getBatteryrc()<60){
            return R.drawable.battery60;
        }else if(getBatteryrc()>=60 && getBatteryrc()<80){
            return R.drawable.battery80;
        }else if(getBatteryrc()>=80 && getBatteryrc()<90){
            return R.drawable.battery90;
        }if(getBatteryrc()==0){
            return R.drawable.batterycero;
        }else{
            return R.drawable.batteryfull;
        }
    }

    public LatLng getPosMaxAltura() {
        return posMaxAltura;
    }

    public LatLng getPosMaxClimb() {
        return posMaxClimb;
    }

    public LatLng getPosMaxSpeed() {
        return posMaxSpeed;
    }

    public LatLng getPosMaxStoop() {
        return posMaxStoop;
    }

    public float getBatteryV() {
        return batteryV;
    }
    public float getBattery() {
        return  batterylvl;
    }

    public float getBatteryVrc() {
        return batteryVrc;
    }
    public float getBatteryrc() {
        return  batterylvlrc;
    }

    /**
     * If parsing fails, batteryV keeps its previous value and the finally block recomputes the
     * level from it. The level is linear between the two limits. With model 1, a reading of 396
     * gives 100 - (24*100/48) = 50; with other models, 260 gives 100 - (40*100/80) = 50.
     */
    public void setBattery(String battery) {

        if(getRtsModel() == 1){ //Calculo específico de mi batería
            try {
                batteryV = Float.parseFloat(battery);
            }catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }finally {
                try {
                    if(batteryV >= 420){
                        batterylvl = 100;
                    }else if(batteryV <= 372){
                        batterylvl = 0;
                    }else if(batteryV < 420 && batteryV > 372){
                        batterylvl = 100 - (((420 - batteryV)*100)/48);
                    }
                }catch (NumberFormatException e){
                    batteryV=0;
                }
            }

        }else{//Calculo batería resto de modelos

            try {
                batteryV = Float.parseFloat(battery);
            }catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }finally {
                try {
                    if(batteryV >= 300){
                        batterylvl = 100;
                    }else if(batteryV <= 220){
                        batterylvl = 0;
                    }else if(batteryV < 300 && batteryV > 220){
                        batterylvl = 100 - (((300 - batteryV)*100)/80);
                    }
                }catch (NumberFormatException e){
                    batteryV=0;
                }
            }
        }
    }
    /**
     * Only rtsModel 1 updates the second battery; with any other model its reading and level keep
     * their last values, 0 from the constructor.
     */
    public void setBatteryrc(String batteryrc) {

        if(getRtsModel() == 1){ //Calculo específico de mi batería
            try {
                batteryVrc = Float.parseFloat(batteryrc);
            }catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }finally {
                try {
                    if(batteryVrc >= 420){
                        batterylvlrc = 100;
                    }else if(batteryVrc <= 372){
                        batterylvlrc = 0;
                    }else if(batteryVrc < 420 && batteryVrc > 372){
                        batterylvlrc = 100 - (((420 - batteryVrc)*100)/48);
                    }
                }catch (NumberFormatException e){
                    batteryVrc=0;
                }
            }
        }
    }

    public int getFormato() {
        return formato;
    }

    public void setFormato(int formato) {
        this.formato = formato;
    }

    /**
     * StringTokenizer skips empty fields, so consecutive commas count as one separator and change
     * the field count. Field 0 keeps only its digits; Integer.parseInt throws
     * NumberFormatException if field 0 has no digits or field 1 is not an integer. A frame is
     * accepted when its counter (field 1) is non-zero and its ID matches idBluetooth, or when
     * idBluetooth is 0, which accepts any ID. The method returns true only for accepted frames.
     */
    public boolean setTrama(String trama,int idBluetooth,int formato) {
        this.formato = formato;
        this.trama = trama;
        Log.w("TramaBluetooth",trama);
        boolean aceptada = false;
        StringTokenizer st = new StringTokenizer(this.trama, ",");
        int nElem = st.countTokens();
        Log.w("LiveMode","paco1: "+nElem);
        if (nElem == 39 || nElem == 40) {
            // This value is overwritten with the previous counter when the frame is accepted; for
            // a rejected frame it stays as read from the current point.
            punteroAnterior = punto.getPunteroAnterior();
            btdata = new String[nElem];
            for (int i = 0; i < nElem; i++) {
                btdata[i] = st.nextToken();
            }

            Log.w("LiveMode","paco01: "+btdata[0]);
            Log.w("LiveMode","paco02: "+idBluetooth);
            Log.w("LiveMode","curro: "+Integer.parseInt(btdata[0].replaceAll("[\\D]","")));

            //Se deja solo la parte numérica del identificador
            btdata[0]= String.valueOf(Integer.parseInt(btdata[0].replaceAll("[\\D]","")));

            if ((Integer.parseInt(btdata[1]) != 0 && Integer.parseInt(btdata[0]) == idBluetooth) || (Integer.parseInt(btdata[1]) != 0 && idBluetooth == 0)) {

                // punteroAnterior and alturaAnterior must be read from the old state before punto
                // is replaced below, because setPunto copies them into the new point.
                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                alturaAnterior = punto.getAltura();
                //Si el viaje está iniciado y no está parado
                if (init&!pause) {
                    //Se inicia un nueva instancia para el punto
                    punto = new Punto();
                    //Y se establecen los valores para ese punto en base a la trama leída anteriormente
                    setPunto();
                    // A point without a position is neither stored nor used as the last location,
                    // but the maxima checks below still run with it.
                    if (punto.getLat() != 0 && punto.getLon() != 0) {
                        //Posicion actual.
                        setLastKnownLocation(punto.getLatLng());
                        //Se almacena el punto con todos los datos leídos.
                        puntos.add(getPunto());
                        addBirdLatLng(punto.getLatLng());
                    }

                    //Comprobaciones de máxima altura, velocidad, ascenso y stoop
                    checkMaxAltura(punto.getAlturas(),punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(),punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(),punto.getPajaroAscenso(),punto.getLatLng(),punto.getAltura());

                    //Líneas de texto con los datos del punto
                    int contador = punto.getPuntero();
                    // The first four lines hold one altimeter sample each, numbered contador to
                    // contador+3 and paired with the sensor fields 19–21, 24–26, 29–31 and 34–36.
                    // The fifth line is a comma-separated summary built from the date and position
                    // fields 3–8.
                    txtData.add(punto.getIdRTS()+" "+contador+" "+punto.getTemperatura()+"º "+punto.getAltura0()+"m "+btdata[19]+" "+btdata[20]+" "+btdata[21]+" "+punto.getTiempo()+" \r\n");
                    txtData.add(btdata[0]+" "+(contador+1)+" "+punto.getTemperatura()+"º "+punto.getAltura1()+"m "+btdata[24]+" "+btdata[25]+" "+btdata[26]+" "+punto.getTiempo()+" \r\n");
                    txtData.add(btdata[0]+" "+(contador+2)+" "+punto.getTemperatura()+"º "+punto.getAltura2()+"m "+btdata[29]+" "+btdata[30]+" "+btdata[31]+" "+punto.getTiempo()+" \r\n");
                    txtData.add(btdata[0]+" "+(contador+3)+" "+punto.getTemperatura()+"º "+punto.getAltura3()+"m "+btdata[34]+" "+btdata[35]+" "+btdata[36]+" "+punto.getTiempo()+" \r\n");
                    txtData.add(btdata[0]+" "+(contador+3)+" "+btdata[3]+","+btdata[4]+","+btdata[5]+","+btdata[6]+","+btdata[7]+","+btdata[8]+","+punto.getAltura()+","+punto.getDireccion()+","+punto.getGpsSpeed()+","+punto.getTemperatura()+",x\r\n");
                    Log.w("Velocidad espacial" , Integer.toString(punto.getGpsSpeed()) +" , "+ Integer.toString(punto.getAltura0()-punto.getAltura3()));
                    Log.w("Velocidad espacial" , Integer.toString(Metodos.calculoEspacial(punto.getAltura0(),punto.getAltura3(),punto.getGpsSpeed())));
                } else {
                    //Se actualizan los valores obtenidos sin almacenar el punto
                    punto = new Punto();
                    // Unlike the storing branch, this one sets the last known location even when
                    // the parsed position is (0,0).
                    setPunto();
                    setLastKnownLocation(punto.getLatLng());
                    checkMaxAltura(punto.getAlturas(),punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(),punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(),punto.getPajaroAscenso(),punto.getLatLng(),punto.getAltura());
                }
                aceptada = true;
            }
        }
        return aceptada;
    }

    /**
     * Runs the same steps as setTrama, statement for statement, with the same acceptance rule and
     * return value.
     */
    public boolean setTramaSimulacion(String trama,int idBluetooth,int formato) {
        this.formato = formato;
        this.trama = trama;
        Log.w("TramaBluetooth",trama);
        boolean aceptada = false;
        StringTokenizer st = new StringTokenizer(this.trama, ",");
        int nElem = st.countTokens();
        Log.w("LiveMode","paco1: "+nElem);
        if (nElem == 39 || nElem == 40) {
            punteroAnterior = punto.getPunteroAnterior();
            btdata = new String[nElem];
            for (int i = 0; i < nElem; i++) {
                btdata[i] = st.nextToken();
            }

            Log.w("LiveMode","paco01: "+btdata[0]);
            Log.w("LiveMode","paco02: "+idBluetooth);
            Log.w("LiveMode","curro: "+Integer.parseInt(btdata[0].replaceAll("[\\D]","")));

            //Se deja solo la parte numérica del identificador
            btdata[0]= String.valueOf(Integer.parseInt(btdata[0].replaceAll("[\\D]","")));

            if ((Integer.parseInt(btdata[1]) != 0 && Integer.parseInt(btdata[0]) == idBluetooth) || (Integer.parseInt(btdata[1]) != 0 && idBluetooth == 0)) {

                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                alturaAnterior = punto.getAltura();
                //Si el viaje está iniciado y no está parado
                if (init & !pause) {
                    //Se inicia un nueva instancia para el punto
                    punto = new Punto();
                    //Y se establecen los valores para ese punto en base a la trama leída anteriormente
                    setPunto();
                    if (punto.getLat() != 0 && punto.getLon() != 0) {
                        //Posicion actual.
                        setLastKnownLocation(punto.getLatLng());
                        //Se almacena el punto con todos los datos leídos.
                        puntos.add(getPunto());
                        addBirdLatLng(punto.getLatLng());
                    }

                    //Comprobaciones de máxima altura, velocidad, ascenso y stoop
                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());

                    //Líneas de texto con los datos del punto
                    int contador = punto.getPuntero();
                    txtData.add(punto.getIdRTS() + " " + contador + " " + punto.getTemperatura() + "º " + punto.getAltura0() + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + punto.getTiempo() + " \r\n");
                    txtData.add(btdata[0] + " " + (contador + 1) + " " + punto.getTemperatura() + "º " + punto.getAltura1() + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + punto.getTiempo() + " \r\n");
                    txtData.add(btdata[0] + " " + (contador + 2) + " " + punto.getTemperatura() + "º " + punto.getAltura2() + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + punto.getTiempo() + " \r\n");
                    txtData.add(btdata[0] + " " + (contador + 3) + " " + punto.getTemperatura() + "º " + punto.getAltura3() + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + punto.getTiempo() + " \r\n");
                    txtData.add(btdata[0] + " " + (contador + 3) + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + punto.getAltura() + "," + punto.getDireccion() + "," + punto.getGpsSpeed() + "," + punto.getTemperatura() + ",x\r\n");
                    Log.w("Velocidad espacial", Integer.toString(punto.getGpsSpeed()) + " , " + Integer.toString(punto.getAltura0() - punto.getAltura3()));
                    Log.w("Velocidad espacial" , Integer.toString(Metodos.calculoEspacial(punto.getAltura0(),punto.getAltura3(),punto.getGpsSpeed())));
                } else {
                    //Se actualizan los valores obtenidos sin almacenar el punto
                    punto = new Punto();
                    setPunto();
                    setLastKnownLocation(punto.getLatLng());
                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());
                }
                aceptada = true;
            }
        }
        return aceptada;
    }

    /**
     * Returns the live object; setTrama stores this same reference in puntos.
     */
    public Punto getPunto() {
        return punto;
    }

    public int getPuntosSize() {
        return puntos.size();
    }

    public LatLng getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(LatLng lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    /**
     * Field map: 0 is the ID, 3–4 the date identifier, 5–6 the latitude, 7–8 the longitude, 9 the
     * GPS speed, 10 the direction, 12 and 13 the batteries, 17 the temperature, 18/23/28/33 the
     * four altitudes, the triplets after each altitude the sensors, and 38 the time. The axis
     * timing and axis speed are set only when a previous counter exists. On the first frame the
     * point instead takes its own altitude as the previous altitude.
     */
    public void setPunto() {

        if(punteroAnterior != -1){
            punto.setIdRTS(btdata[0]);
            punto.setIdFecha(btdata[3],btdata[4]);//Se añade a cada punto el identificador.
            punto.setPunteroAnterior(punteroAnterior);
            punto.setPuntero(puntero);
            punto.setAlturaAnterior(alturaAnterior);
            punto.setLat(btdata[5],btdata[6]);
            punto.setLon(btdata[7],btdata[8]);
            punto.setLatLng();
            punto.setAltura(btdata[18],btdata[23],btdata[28],btdata[33],formato);
            punto.setDireccion(btdata[10]);
            punto.setTemperatura(btdata[17],formato);
            punto.setVelocidadGPS(btdata[9],formato);
            punto.setTiempo(btdata[38]);
            punto.setmSensores(btdata[19],btdata[20],btdata[21],btdata[24],btdata[25],btdata[26],btdata[29],btdata[30],btdata[31],btdata[34],btdata[35], btdata[36]);
            punto.setTiempoEje();
            punto.setAxisSpeed(formato);
            setBattery(btdata[12]);
            setBatteryrc(btdata[13]);
        }else {
            punto.setPunteroAnterior(punteroAnterior);
            punto.setPuntero(puntero);
            punto.setIdRTS(btdata[0]);
            punto.setIdFecha(btdata[3], btdata[4]);
            punto.setLat(btdata[5], btdata[6]);
            punto.setLon(btdata[7], btdata[8]);
            punto.setAltura(btdata[18], btdata[23], btdata[28], btdata[33],formato);
            punto.setDireccion(btdata[10]);
            punto.setLatLng();
            punto.setTemperatura(btdata[17], formato);
            punto.setVelocidadGPS(btdata[9], formato);
            punto.setTiempo(btdata[38]);
            punto.setmSensores(btdata[19], btdata[20], btdata[21], btdata[24], btdata[25], btdata[26], btdata[29], btdata[30], btdata[31], btdata[34], btdata[35], btdata[36]);
            setBattery(btdata[12]);
            setBatteryrc(btdata[13]);
            punto.setAlturaAnterior(punto.getAltura());
        }
    }

    /**
     * Returns null when no point is stored, whereas getLastPunto and the getters built on it throw
     * on an empty list.
     */
    public LatLng getLastLatLng(){
        if(!puntos.isEmpty())
            return puntos.get(puntos.size()-1).getLatLng();
        else
            return null;
    }

    /**
     * Throws IndexOutOfBoundsException when puntos is empty; getIdentificador, getDuracion and
     * getRtsID inherit this.
     */
    public Punto getLastPunto(){return puntos.get(puntos.size()-1);}

    public long getIdentificador(){return getLastPunto().getIdFecha();}

    public String getDuracion(){return getLastPunto().getTiempo();}

    public int getRtsID(){return getLastPunto().getIdRTS();}

    public int getNumeroPuntos(){return puntos.size();}

    public int getOffsetAltura() {
        return offsetAltura;
    }

    public void setOffsetAltura(int offsetAltura) {
        this.offsetAltura = offsetAltura;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }


    /**
     * Needs at least one stored point, since getIdentificador and puntos.get(0) read from the
     * list. The bdSession's max speed comes from maxGPS, not from maxSpeed. tramasBL and userGPS
     * are passed as they are.
     */
    public bdSession getBdSession() {

        bdSession bd = new bdSession();
        bdPunto puntobd;

        RealmList<bdPunto> bdPuntos= new RealmList<>();

        bd.setFormato(getFormato());
        bd.setId(getIdentificador());
        bd.setMaxAltura(getMaxAltura());
        bd.setMaxClimbingRate(getMaxClimb());
        bd.setMaxSpeed(getMaxGPS());
        bd.setMaxStoopSpeed(getMaxStoop());
        bd.setDuration(getDuracion());
        bd.setIdRTS(getRtsID());
        bd.setOffsetGPS(getOffsetGPS());
        bd.setOffsetAltura(offsetAltura);
        bd.setLatMaxAltura(posMaxAltura.latitude);
        bd.setLonMaxAltura(posMaxAltura.longitude);
        bd.setLatMaxClimb(posMaxClimb.latitude);
        bd.setLonMaxClimb(posMaxClimb.longitude);
        bd.setLatMaxSpeed(posMaxSpeed.latitude);
        bd.setLonMaxSpeed(posMaxSpeed.longitude);
        bd.setLatMaxStoop(posMaxStoop.latitude);
        bd.setLonMaxStoop(posMaxStoop.longitude);
        bd.setAlturaMaxStoop(alturaMaxStoop);
        bd.setTramasBL(tramasBL);
        bd.setUserGPS(userGPS);

        //Establecer datos de pájaro para KML
        float alturaPorMetro = formato == 2 ? 3.28084f : 1;

        for(int punt = 0; punt < puntos.size(); punt++){
            puntobd = new bdPunto();
            puntobd.setmAlturas(puntos.get(punt).getAltimetros());
            puntobd.setmSensores(puntos.get(punt).getStrSensores());
            puntobd.setTiempo(puntos.get(punt).getTiempo());
            puntobd.setAltura(puntos.get(punt).getAltura());
            puntobd.setLat(puntos.get(punt).getLat());
            puntobd.setLon(puntos.get(punt).getLon());

            int offsetPreciso;
            // offsetPreciso is the first point's altitude less alturaGoogle, and it is subtracted,
            // so the first point lands on the ground. First point 120 with alturaGoogle 100 gives
            // 20, so a point at 150 is written as 130; first point 80 gives -20, and 150 gives 170.
            if(Math.round(puntos.get(0).getAltura() / alturaPorMetro)>alturaGoogle){
                offsetPreciso = Math.round(puntos.get(0).getAltura() / alturaPorMetro) - alturaGoogle;
            }else{
                offsetPreciso = -(alturaGoogle - Math.round(puntos.get(0).getAltura() / alturaPorMetro));
            }
            // KML coordinates are lon,lat,alt tuples separated by spaces. Both strings are only
            // cleared by clearAll, so every call adds all points again.
            kmlData+= puntobd.getLon()+","+puntobd.getLat()+","+(Math.round(puntobd.getAltura() / alturaPorMetro)-offsetPreciso)+" ";
            // The ground-level copy of the same track puts every altitude at 0.
            kmlDataCero+= puntobd.getLon()+","+puntobd.getLat()+",0 ";
            bdPuntos.add(puntobd);
        }
        bd.setPuntos(bdPuntos);
        return bd;
    }

    public int getAlturaMaxStoop() {
        return alturaMaxStoop;
    }

    public String getKmlData() {
        return kmlData;
    }

    /**
     * Leaves maxima and segments as they are.
     */
    public void clearAll(){
        puntos.clear();
        birdLatLng.clear();
        tramasBL.clear();
        userGPS.clear();
        txtData.clear();
        kmlData = "";
        kmlDataCero = "";
    }

    /**
     * Clears only the points; birdLatLng, txtData and the KML strings keep their entries.
     */
    public void clearPuntos(){
        puntos.clear();
    }

    public String getKmlDataCero() {
        return kmlDataCero;
    }

    public ArrayList<String> getTxtData() {
        return txtData;
    }

    /**
     * Gives a bearing from the person to the bird in degrees clockwise from north, treating
     * latitude and longitude differences as a flat grid and handling each quadrant separately. For
     * example, a bird 0.001 north and 0.001 east gives 90 - 45 = 45, and 0.001 south and 0.001
     * east gives 45 + 90 = 135. If the two share a latitude or a longitude, no branch runs and the
     * previous angle (0 at first) is returned.
     */
    public double getAngle(Persona persona) {
        if((persona.getLat()<getLastKnownLocation().latitude)&&(persona.getLon() < getLastKnownLocation().longitude)){// NE
            angle = 90-Math.toDegrees(Math.atan((getLastKnownLocation().latitude - persona.getLat())/(getLastKnownLocation().longitude - persona.getLon())));
        }else if((persona.getLat()>getLastKnownLocation().latitude)&&(persona.getLon()<getLastKnownLocation().longitude)){// SE
            angle = Math.toDegrees(Math.atan((persona.getLat() - getLastKnownLocation().latitude)/(getLastKnownLocation().longitude - persona.getLon())))+90;
        }else if((persona.getLat()>getLastKnownLocation().latitude)&&(persona.getLon()>getLastKnownLocation().longitude)){// SO
            angle = 270-Math.toDegrees(Math.atan((persona.getLat() - getLastKnownLocation().latitude)/(persona.getLon()-getLastKnownLocation().longitude)));
        }else if((persona.getLat()<getLastKnownLocation().latitude)&&(persona.getLon()>getLastKnownLocation().longitude)){// NO
            angle = Math.toDegrees(Math.atan((getLastKnownLocation().latitude-persona.getLat())/(persona.getLon()-getLastKnownLocation().longitude)))+270;
        }
        return angle;
    }

    /**
     * Gives the elevation angle atan(altura / distancia) in degrees; the division is in double.
     * Altitude 100 at distance 100 gives 45. A distance of 0 gives 90 for a positive altitude and
     * NaN when the altitude is also 0.
     */
    public double getAngleVuelo(Persona persona,float distancia,int altura) {
        double distanciaSuelo = distancia;
        double anguloVuelo = Math.toDegrees(Math.atan(altura/distanciaSuelo));
        return anguloVuelo;
    }

    public int getMaxStoop2() {
        return maxStoop2;
    }

    public int getMaxStoop3() {
        return maxStoop3;
    }

    public void setLastKnownLocationUdp(LatLng posicion) {
        this.lastKnownLocationUdp = posicion;
    }

    public LatLng getLastKnownLocationUdp(){
        return lastKnownLocationUdp;
    }

    public ArrayList<String> getTramasBL(){
        return tramasBL;
    }

    public void addTramaBL(String cadena){
        tramasBL.add(cadena);
    }

    public void addUserGPS(LatLng posicion){
        userGPS.add(posicion);
    }

    public ArrayList<LatLng> getUserGPS(){
        return userGPS;
    }

    /**
     * Sets the ground elevation that getBdSession subtracts through offsetPreciso.
     */
    public void setAlturaGoogle(int alturaMenu) {
        alturaGoogle = alturaMenu;
    }

    /**
     * Closed segments only; the matching band of segment i is getTiposLineas().get(i).
     */
    public ArrayList<ArrayList<LatLng>> getLineas() {
        return birdLatLngStoop;
    }

    public ArrayList<Integer> getTiposLineas() {
        return birdStoopTipos;
    }

    /**
     * The open segment, which is not yet in getLineas.
     */
    public ArrayList<LatLng> getActual() {
        return birdLatLngActual;
    }

    /**
     * Band of the open segment.
     */
    public Integer getActualStoop() {
        return birdTipoStoopActual;
    }

    /**
     * Epoch seconds of the last rise seen by setMaxStoop. Starting at 0 means the first rise is
     * never dropped by the 2-second test.
     */
    private long segundos;
}
