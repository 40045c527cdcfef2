package com.galsavel.myflight2.Backup;

import com.google.android.gms.maps.model.LatLng;

/**
 * Trozos de texto de los ficheros de un vuelo. El KML se escribe en este orden:
 * getKml1, id, getKml2, id, getKml3, coordenadas "lon,lat,alt " del vuelo, getKml4, las mismas a
 * altura 0, getKml5, getEtiquetaAltura, getEtiquetaStoop, getKml6.
 * El TXT empieza por getTxt1 y getTxt2, seguidos de las líneas de datos.
 * Formato 2 es imperial (ft, Mi/h); cualquier otro, métrico (m, Km/h).
 */
public class Ficheros {

    public String getKml1() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                + "<Document>\n"
                + "<name>Vuelo ";
    }

    public String getKml2() {
        return "</name>\n"
                + "<Style id=\"vuelo\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle>"
                + "<PolyStyle><color>400000ff</color></PolyStyle></Style>\n"
                + "<Style id=\"sombra\"><LineStyle><color>ff00ffff</color><width>2</width></LineStyle></Style>\n"
                + "<Style id=\"etiqueta\"><LabelStyle><scale>1.2</scale></LabelStyle></Style>\n"
                + "<Placemark>\n"
                + "<name>Vuelo ";
    }

    public String getKml3() {
        return "</name>\n"
                + "<styleUrl>#vuelo</styleUrl>\n"
                + "<LineString>\n"
                + "<extrude>1</extrude>\n"
                + "<altitudeMode>absolute</altitudeMode>\n"
                + "<coordinates>";
    }

    public String getKml4() {
        return "</coordinates>\n"
                + "</LineString>\n"
                + "</Placemark>\n"
                + "<Placemark>\n"
                + "<name>Suelo</name>\n"
                + "<styleUrl>#sombra</styleUrl>\n"
                + "<LineString>\n"
                + "<tessellate>1</tessellate>\n"
                + "<altitudeMode>clampToGround</altitudeMode>\n"
                + "<coordinates>";
    }

    public String getKml5() {
        return "</coordinates>\n"
                + "</LineString>\n"
                + "</Placemark>\n";
    }

    public String getKml6() {
        return "</Document>\n"
                + "</kml>\n";
    }

    /** Marca de la altura máxima: en posicion a la altura alturaKml, con el texto alturaMostrada. */
    public String getEtiquetaAltura(LatLng posicion, int alturaKml, int formato, int alturaMostrada) {
        return getEtiqueta("Altura max. " + alturaMostrada + (formato == 2 ? " ft" : " m"), posicion, alturaKml);
    }

    /** Marca del picado máximo: en posicion a la altura alturaKml, con la velocidad. */
    public String getEtiquetaStoop(LatLng posicion, int velocidad, int alturaKml, int formato) {
        return getEtiqueta("Picado max. " + velocidad + (formato == 2 ? " Mi/h" : " Km/h"), posicion, alturaKml);
    }

    private String getEtiqueta(String texto, LatLng posicion, int altura) {
        return "<Placemark>\n"
                + "<name>" + texto + "</name>\n"
                + "<styleUrl>#etiqueta</styleUrl>\n"
                + "<Point>\n"
                + "<altitudeMode>absolute</altitudeMode>\n"
                + "<coordinates>" + posicion.longitude + "," + posicion.latitude + "," + altura + "</coordinates>\n"
                + "</Point>\n"
                + "</Placemark>\n";
    }

    public String getTxt1() {
        return "Datos del vuelo\r\n";
    }

    /** Leyenda de las líneas de datos que siguen. */
    public String getTxt2() {
        return "Por trama, 4 lineas: id n temperatura altura sensores(3) tiempo\r\n"
                + "y 1 de resumen: id n fecha,hora,lat,N/S,lon,E/W,datos,temperatura,x\r\n";
    }
}
