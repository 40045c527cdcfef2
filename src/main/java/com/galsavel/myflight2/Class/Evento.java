/*
 * Holder for one event: an integer id, a name and three optional strings, each read and written
 * only through its getter and setter. MainActivity shows the name alone when fecha is null, and
 * otherwise shows the name with fecha on the line below.
 */
package com.galsavel.myflight2.Class;

/**
 * Evento recibido del servicio (appEvento). fecha, urlInfo y urlImg pueden faltar y quedan null.
 */
public class Evento {
    private int id;
    private String nombre;
    /**
     * fecha is kept as text and shown exactly as received. It is never parsed.
     */
    private String fecha;
    private String urlInfo;
    private String urlImg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getUrlInfo() {
        return urlInfo;
    }

    public void setUrlInfo(String urlInfo) {
        this.urlInfo = urlInfo;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }
}
