/*
 * Converts one telemetry record, delivered as separate strings, into position, altitudes, speeds,
 * temperature and tilt readings for a single point. Most setters parse their own field and fall
 * back to a marker value or zero when parsing fails. Some depend on others: setLatLng needs setLat
 * and setLon first, setAltura uses alturaAnterior for unreadable altimeters, and setAxisSpeed
 * needs altitudes, pointers and setTiempoEje in place. The constructor sets punteroAnterior to -1
 * to mark the first point, which makes the vertical speed zero.
 */
package com.galsavel.myflight2.Class;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Punto {
    private double lat=0.0;
    private double lon= 0.0;
    private int mediaAltura=0;
    /**
     * Four altimeter readings from the last setAltura call, after sign correction; every call
     * replaces the array with a fresh one.
     */
    private int[] mAltura = new int[4];
    String strSensores;
    private int[][] mSensores;
    private LatLng latLng = new LatLng(0,0);
    private int gpsSpeed = -1;
    private int axisSpeed= 0;
    /**
     * Boxed; the constructor sets -99999 so getAltura can unbox before setAltura has run.
     */
    private Integer altura;
    private String axisUnidad;  //Unidad del Axis speed
    private boolean pajaroAscenso; //Determina si el pajaro asciende o desciende
    private float tiempoEje;  //Tiempo entre puntos del eje
    private int alturaAnterior;
    private int idRTS; //id del vuelo realizado
    private long idFecha;  //fecha id vuelo

    /**
     * Created with an empty provider name in the constructor and updated in place by setLatLng;
     * getLocationBird returns this same object.
     */
    private Location locationBird;

    private int puntero=0;
    private int punteroAnterior = 0;


    public double getLat() {
        return lat;
    }
    /**
     * Expects nine characters as two degree digits followed by minutes, so "4030.0000" gives 40 +
     * 30/60 = 40.5, and "S" makes it -40.5. Any other length stores 0.0.
     */
    public void setLat(String LatInString, String Sur) {
        Double latitude = 0.0;
        if ( LatInString.length() == 9) {
            String grados = LatInString.substring(0, 2);
            String minutos= LatInString.substring(2, LatInString.length());
            Float latD = 0f;
            try {
                latD = Float.parseFloat(minutos) / 60;
                latD += Float.parseFloat(grados);
            } catch (NumberFormatException e ) {
                latD = 0f;
            }
            String sLat;
            if (Sur.contentEquals("S") )
                sLat = Float.valueOf(latD * -1).toString();
            else
                sLat = latD.toString();
            // Going through the float's decimal text gives a double matching that text, e.g. 40.4
            // rather than the widened 40.40000152587891.
            latitude = Double.valueOf(sLat);
        }
        this.lat = latitude;
    }


    public double getLon() {
        return lon;
    }
    /**
     * Same scheme as setLat with three degree digits in a ten-character field, e.g. "00330.0000"
     * gives 3.5, and "W" makes it negative; other lengths store 0.0.
     */
    public void setLon(String LonInString, String Este) {
        Double longitude= 0.0;
        if (LonInString.length() ==10) {
            String grados = LonInString.substring(0, 3);
            String minutos = LonInString.substring(3, LonInString.length());
            Float lonF = 0f;
            try {
                lonF = Float.parseFloat(minutos) / 60;
                lonF +=Float.parseFloat(grados);
            } catch (NumberFormatException e) {
                lonF = 0f;
            }
            String sLon;
            if (Este.contentEquals("W"))
                sLon = Float.valueOf(lonF * -1).toString();
            else
                sLon = lonF.toString();
            longitude = Double.valueOf(sLon);
        }
        this.lon = longitude;
    }

    public LatLng getLatLng () {
        return latLng;
    }

    public  Location getLocationBird(){
        return  locationBird;
    }
    /**
     * Copies the coordinates only when both are non-zero, so a missing fix keeps the previous
     * latLng and locationBird.
     */
    public void setLatLng() {
        if (getLat() != 0.0 && getLon() != 0.0)  {
            latLng = new LatLng(getLat(), getLon());
            locationBird.setLatitude(getLat());
            locationBird.setLongitude(getLon());
        }
    }

    public int getAltura() {
        return altura;
    }
    public String getStrSensores(){
        return  strSensores;
    }
    /**
     * Unparsable readings take alturaAnterior, so setAlturaAnterior must run first for that
     * fallback to mean anything.
     */
    public void setAltura(String alt0, String alt1,String alt2,String alt3, int unidades) {
        Float sumAltura = 0f;
        mAltura = new int[4];

        try {
            mAltura[0] = Math.round(Float.parseFloat(alt0));
        } catch (NumberFormatException e) {
            mAltura[0] = alturaAnterior;
        }
        try {
            mAltura[1] = Math.round(Float.parseFloat(alt1));
        } catch (NumberFormatException e) {
            mAltura[1] = alturaAnterior;
        }
        try {
            mAltura[2] = Math.round(Float.parseFloat(alt2));
        } catch (NumberFormatException e) {
            mAltura[2] = alturaAnterior;
        }
        try {
            mAltura[3] = Math.round(Float.parseFloat(alt3));
        } catch (NumberFormatException e) {
            mAltura[3] = alturaAnterior;
        }
        for (int i = 0; i< 4; i++)
        {
            // Raw values are unsigned 16-bit, so anything above 32767 is read as two's complement,
            // e.g. 65535 becomes -1 and 40000 becomes -25536.
            if (mAltura[i] >32767)
                mAltura[i] =  (65536-mAltura[i])*-1;
            sumAltura += mAltura[i];
        }
        // Unit code 2 converts metres to feet; altura takes only the fourth reading while
        // mediaAltura averages all four, e.g. 100, 102, 98, 100 give 100, or 328 in feet.
        if (unidades == 2) {
            altura = Math.round(mAltura[3] * 3.28084f);
            mediaAltura = Math.round(sumAltura/4 * 3.28084f);
        } else {
            altura = Math.round(mAltura[3]);
            mediaAltura = Math.round(sumAltura/4);
        }
    }
    public int getMediaAltura() {
        return mediaAltura;
    }

    private int direccion = -1;
    public int getDireccion() {
        return direccion;
    }
    /**
     * Non-numeric text stores -1; otherwise the value is rounded to whole units.
     */
    public void setDireccion(String direccionInString) {
        try {
            direccion = Math.round(Float.parseFloat(direccionInString));
        } catch (NumberFormatException e) {
            direccion = -1;
        }
    }


    private String tiempo="";

    public String getTiempo() {
        return tiempo;
    }
    public void setTiempo(String tiempoInString) {
        tiempo = tiempoInString;
    }


    public int getPuntero() {
        return puntero;
    }
    public void setPuntero (String punteroInString) {
        try {
            puntero = Integer.parseInt(punteroInString);
        } catch (NumberFormatException e) {
            puntero = -1;
        }
    }

    /**
     * -200 until setTemperatura runs; unparsable text later gives -459 in either unit system.
     */
    private float temperatura = -200;
    public float getTemperatura() {
        return temperatura;
    }
    /**
     * Unit code 2 converts Celsius to Fahrenheit, e.g. 20 becomes 68.
     */
    public void setTemperatura(String tempInString, int unidades) {
        if (unidades ==2) {
            try {
                temperatura = Float.parseFloat(tempInString) * 1.8f + 32f;
            } catch (NumberFormatException e) {
                temperatura = -459;
            }
        } else {
            try {
                temperatura = Float.parseFloat(tempInString);
            } catch (NumberFormatException e) {
                temperatura = -459;
            }
        }
    }



    public int getGpsSpeed() {
        return gpsSpeed;
    }
    /**
     * Input is in knots: unit code 2 gives miles per hour and anything else km/h, e.g. 10 knots
     * give 12 or 19. Unparsable text gives 0, replacing the initial -1.
     */
    public void setVelocidadGPS(String velocidadInString, Integer unidades) {
        int gspSpeed=0;
        if (unidades == 2) {
            try {
                gspSpeed =Math.round(Float.parseFloat(velocidadInString)*1.1507795f);
            } catch (NumberFormatException e) {

            }
        }
        else {
            try {
                gspSpeed = Math.round(Float.parseFloat(velocidadInString) * 1.852f);
            } catch (NumberFormatException e) {

            }
        }
        gpsSpeed= gspSpeed;
    }

    public int getAlturaAnterior(){
        return  alturaAnterior;
    }

    public void setAlturaAnterior(int alturaAnterior){
        this.alturaAnterior = alturaAnterior;

    }

    public void setmSensores(String x0, String y0, String z0, String x1, String y1, String z1, String x2, String y2, String z2, String x3, String y3, String z3){
        // A new array each call, so a failed parse cannot leave values from an earlier record.
        mSensores = new int[4][3];
        try {
            mSensores[0][0] = Integer.parseInt(x0);
            mSensores[0][1] = Integer.parseInt(y0);
            mSensores[0][2] = Integer.parseInt(z0);
            mSensores[1][0] = Integer.parseInt(x1);
            mSensores[1][1] = Integer.parseInt(y1);
            mSensores[1][2] = Integer.parseInt(z1);
            mSensores[2][0] = Integer.parseInt(x2);
            mSensores[2][1] = Integer.parseInt(y2);
            mSensores[2][2] = Integer.parseInt(z2);
            mSensores[3][0] = Integer.parseInt(x3);
            mSensores[3][1] = Integer.parseInt(y3);
            mSensores[3][2] = Integer.parseInt(z3);
            for (int i = 0 ; i <= 3; i++ ) {
                for ( int j= 0; j <= 2; j++ ) {
                    // Each axis value is an unsigned byte, so values above 127 become negative,
                    // e.g. 200 becomes -56.
                    if (mSensores[i][j]>127)
                        mSensores[i][j] =  (256-mSensores[i][j])*-1;
                }
            }
            }catch (NumberFormatException e) {
                // One unparsable field zeroes all twelve values, including those already parsed.
                for (int i = 0 ; i <= 3; i++ ) {
                    for (int j = 0; j <= 2; j++) {
                        mSensores[i][j] = 0;
                    }
                }

            }
            // Values are joined with '-', so a negative value produces a doubled dash, e.g. 3 and
            // -56 give "3--56".
            strSensores = (mSensores[0][0] + "-"+mSensores[0][1] + "-"+mSensores[0][2] + "-" +mSensores[1][0] + "-"+mSensores[1][1] + "-"+mSensores[1][2] + "-" +
                    mSensores[2][0] + "-"+mSensores[2][1] + "-"+mSensores[2][2] + "-" +mSensores[3][0] + "-"+mSensores[3][1] + "-"+mSensores[3][2]);

    }

    public int getAltura0(){
        return mAltura[0];
    }

    public int getAltura1(){
        return mAltura[1];
    }

    public int getAltura2(){
        return mAltura[2];
    }

    public int getAltura3(){
        return mAltura[3];
    }

    public int getPunteroAnterior( ){
        return  punteroAnterior;
    }

    public  void  setPunteroAnterior(int punteroAnterior){
        this.punteroAnterior = punteroAnterior;
    }




    public float getTiempoEje( ){
        return tiempoEje;
    }
    public void setTiempoEje() {
        // Each pointer step counts 250/1000 = 0.25, e.g. pointers 6 and 10 give 1.0; the integer
        // product is formed before the float division.
        tiempoEje  = (getPuntero()-getPunteroAnterior())*250/1000.0f;
    }

    public boolean getPajaroAscenso() {
        return pajaroAscenso;
    }

    public int getAxisSpeed() {
        return axisSpeed;
    }
    /**
     * Vertical speed is the altitude change divided by tiempoEje, e.g. 100 to 120 over 0.5 gives
     * 40 rising; rising speed stays per second while falling speed is converted below.
     */
    public void setAxisSpeed( int unidades) {
        if (punteroAnterior !=-1) {   //Si el puntero anterior no existe no existe velocidad Axis
            // A zero tiempoEje matches neither branch, so axisSpeed and pajaroAscenso keep their
            // earlier values; equal altitudes count as falling at 0.
            if (getAltura() > getAlturaAnterior() && getTiempoEje() != 0) {
                pajaroAscenso = true;
                axisSpeed = Math.round((getAltura() - getAlturaAnterior()) / getTiempoEje());
            } else if (getAltura() <= getAlturaAnterior() && getTiempoEje() != 0) {
                pajaroAscenso = false;
                axisSpeed = Math.round((getAlturaAnterior() - getAltura()) / getTiempoEje());
            }
        }
        else {
            axisSpeed = 0;
        }
        // Falling speed is rescaled: ft/s times 0.68182 gives miles per hour and m/s times 3.6
        // gives km/h, e.g. 20 m/s down becomes 72 Km/h.
        if (unidades == 2) {
            if (!getPajaroAscenso()) {
                axisSpeed = Math.round(axisSpeed * 0.68182f);
                axisUnidad = "M/h";
            } else {
                axisUnidad = "ft/s";
            }
        } else {
            if (!getPajaroAscenso()) {
                axisSpeed = Math.round(axisSpeed * 3.6f);
                axisUnidad = "Km/h";
            } else {
                axisUnidad = "m/s";
            }
        }
    }

    public String getAxisUnidad(){
        return axisUnidad;
    }

    public long getIdFecha( ){
        return idFecha;
    }

    /**
     * Both strings are joined before parsing, so their order decides the value; non-numeric text
     * or a number beyond the long range gives 0.
     */
    public void setIdFecha(String fecha, String hora){
        try {
            idFecha = Long.parseLong(fecha + hora);
        }catch (NumberFormatException e) {
            idFecha = 0;
        }
    }

    public int getIdRTS() {
        return idRTS;
    }

    public void setIdRTS(String rts){
        try {
            idRTS = Integer.parseInt(rts);
        }catch (NumberFormatException e) {
            idRTS = 0;
        }
    }

    /**
     * Returns the internal array itself; a later setAltura installs a new array, so an earlier
     * reference keeps the old readings.
     */
    public int[] getAlturas(){
        return  mAltura;
    }

    /**
     * Readings joined with '_', e.g. "100_102_98_100".
     */
    public String getAltimetros(){
        return ( mAltura[0] + "_" +mAltura[1] +"_" + mAltura[2] + "_" +mAltura[3]);
    }

    public  void setPuntero(int puntero){
        this.puntero =puntero;
    }
    /**
     * altura starts at -99999 until setAltura runs, and alturaAnterior at 0, which setAltura uses
     * for unreadable readings.
     */
    public Punto() {
        puntero =0;
        punteroAnterior = -1; //-1 indica que es el primer puntero de la secuencia
        tiempoEje=0;
        axisUnidad="";
        altura = -99999;
        alturaAnterior = 0;
        idFecha=0;
        strSensores = "";
        locationBird  = new Location("");
    }
}
