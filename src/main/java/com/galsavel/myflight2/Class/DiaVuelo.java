/*
 * Holds one flight record as plain fields with getters and setters, plus a picture kept as text. A
 * bitmap passed to the full constructor or to setImageBitmap is compressed to PNG and
 * Base64-encoded into image, and getImageBitmap decodes that string again on every call, so the
 * object carries no Bitmap itself. Strings start empty and numbers at zero, so a record built with
 * the no-argument or name-only constructor is complete but blank.
 */
package com.galsavel.myflight2.Class;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class DiaVuelo {

    /**
     * Fixed at 1 for every instance; only getVersion reads it.
     */
    private final int version= 1;
    private String nombre = "";
    private String alimentacion = "";
    private String presa = "";
    private String lance = "";
    private String clima = "";
    private String direccionViento = "";
    /**
     * Base64 text of a PNG image; empty until a bitmap or string is given.
     */
    private String image="";
    private int velocidadViento = 0;
    private int velocidadPicado = 0;
    private int temperatura = 0;

    private int velocidadHorizontal = 0;
    private int barometro =0;
    private int altura = 0;
    private int id = 0;
    private int tiempoVuelo = 0;
    private float pesoInicial=0;
    private float pesoFinal=0;
    private long fecha;

    private double latitud = 0.0;
    private double longitud = 0.0;


    public DiaVuelo() {
    }

    public DiaVuelo(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Takes values in its own parameter order, in which velocidadHorizontal comes before
     * temperatura and barometro, so callers must follow the signature rather than the field list.
     * A null bitmap leaves image empty instead of being encoded.
     */
    public DiaVuelo(String nombre, Bitmap bitmap, String alimentacion, String presa, String lance, String clima, String direccionViento, int velocidadViento, int velocidadPicado, int velocidadHorizontal,  int temperatura,int barometro, int altura, int id, int tiempoVuelo, float pesoInicial, float pesoFinal, long fecha, double latitud, double longitud) {
        this.nombre = nombre;
        this.alimentacion = alimentacion;
        this.presa = presa;
        this.lance = lance;
        this.clima = clima;
        this.direccionViento = direccionViento;
        this.velocidadViento = velocidadViento;
        this.velocidadPicado = velocidadPicado;
        this.latitud = latitud;
        this.longitud = longitud;
        this.altura = altura;
        this.id = id;
        this.tiempoVuelo = tiempoVuelo;
        this.pesoInicial = pesoInicial;
        this.pesoFinal = pesoFinal;
        this.fecha = fecha;

        this.temperatura = temperatura;
        this.velocidadHorizontal = velocidadHorizontal;
        this.barometro = barometro;
        if (bitmap!= null){
            this.image = getStringFromBitmap(bitmap);
        }
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getAlimentacion() {
        return alimentacion;
    }

    public void setAlimentacion(String alimentacion) {
        this.alimentacion = alimentacion;
    }

    public int getAltura() {
        return altura;
    }

    public void setAltura(int altura) {
        this.altura = altura;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTiempoVuelo() {
        return tiempoVuelo;
    }

    public void setTiempoVuelo(int tiempoVuelo) {
        this.tiempoVuelo = tiempoVuelo;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String getPresa() {
        return presa;
    }

    public void setPresa(String presa) {
        this.presa = presa;
    }

    public String getLance() {
        return lance;
    }

    public void setLance(String lance) {
        this.lance = lance;
    }

    public float getPesoInicial() {
        return pesoInicial;
    }

    public void setPesoInicial(float pesoInicial) {
        this.pesoInicial = pesoInicial;
    }

    public float getPesoFinal() {
        return pesoFinal;
    }

    public void setPesoFinal(float pesoFinal) {
        this.pesoFinal = pesoFinal;
    }

    public String getClima() {
        return clima;
    }

    public void setClima(String clima) {
        this.clima = clima;
    }

    public String getDireccionViento() {
        return direccionViento;
    }

    public void setDireccionViento(String direccionViento) {
        this.direccionViento = direccionViento;
    }

    public int getVelocidadViento() {
        return velocidadViento;
    }

    public void setVelocidadViento(int velocidadViento) {
        this.velocidadViento = velocidadViento;
    }

    public int getVelocidadPicado() {
        return velocidadPicado;
    }

    public void setVelocidadPicado(int velocidadPicado) {
        this.velocidadPicado = velocidadPicado;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Decodes anew on each call, so callers that need the picture repeatedly should keep the
     * returned Bitmap.
     */
    public Bitmap getImageBitmap() {
        return getBitmapFromString(image);
    }

    /**
     * Encodes the given bitmap at once through getStringFromBitmap; the Bitmap object itself is
     * not kept.
     */
    public void setImageBitmap(Bitmap image) {
        this.image = getStringFromBitmap(image);
    }

    public String getImage() {
        return image;
    }

    /**
     * Stores the text as given without checking it; getImageBitmap later treats it as
     * Base64-encoded image data.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public int getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(int temperatura) {
        this.temperatura = temperatura;
    }

    public int getVelocidadHorizontal() {
        return velocidadHorizontal;
    }

    public void setVelocidadHorizontal(int velocidadHorizontal) {
        this.velocidadHorizontal = velocidadHorizontal;
    }

    public int getBarometro() {
        return barometro;
    }

    public void setBarometro(int barometro) {
        this.barometro = barometro;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }



    /**
     * Lists the text fields and most numbers but leaves out image, temperatura,
     * velocidadHorizontal, barometro, latitud, longitud and version.
     */
    @Override
    public String toString() {
        return "DiaVuelo{" +
                "nombre='" + nombre + '\'' +
                ", alimentacion='" + alimentacion + '\'' +
                ", presa='" + presa + '\'' +
                ", lance='" + lance + '\'' +
                ", clima='" + clima + '\'' +
                ", direccionViento='" + direccionViento + '\'' +
                ", velocidadViento=" + velocidadViento +
                ", velocidadPicado=" + velocidadPicado +
                ", altura=" + altura +
                ", id=" + id +
                ", tiempoVuelo=" + tiempoVuelo +
                ", pesoInicial=" + pesoInicial +
                ", pesoFinal=" + pesoFinal +
                ", fecha=" + fecha +
                '}';
    }

    private static String getStringFromBitmap(Bitmap bitmapPicture) {

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output; decoding with the same flag accepts
        // them.
        String encodedBitmap = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedBitmap;
    }

    /**
     * Reverses getStringFromBitmap; BitmapFactory returns null when the bytes are not an image it
     * can decode, and Base64.decode throws IllegalArgumentException on malformed text.
     */
    public static Bitmap getBitmapFromString(String encodedString) {
        byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
