/*
 * Looks up the ground elevation of one coordinate through the Google Maps Elevation web service on
 * a background thread and delivers it to the screen that started the lookup. The constructor used
 * decides both which parent field is set and the modo code, and onPostExecute switches on modo to
 * call the matching screen method with the height. A failed lookup sets a message that is shown as
 * a toast instead.
 */
package com.galsavel.myflight2.Rest;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.BackupActivity;
import com.galsavel.myflight2.Grafica;
import com.galsavel.myflight2.LiveMode;
import com.galsavel.myflight2.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ClienteRestMaps extends AsyncTask<Void, Void, Void> {

    LiveMode padreLiveMode;
    BackupActivity padreBackupActivity;
    Grafica padreGrafica;



    /**
     * Height handed to the parent; it stays 0 if the reply has no results key and is still
     * delivered in that case.
     */
    int altura = 0;

    double latitud = 0.0;
    double longitud = 0.0;

    boolean backupPreparado = false;

    String mensaje = "";

    int offset = -9999;

    /**
     * Selects the receiver: 0 means abrirMapa, 1 showEdit and 10 sendKml on Grafica, 2 means
     * LiveMode and 3 BackupActivity. Each constructor that takes a parent sets only the parent
     * field that matches its code.
     */
    int modo;

    public ClienteRestMaps(){

    }

    public ClienteRestMaps(Grafica padre, double latitud, double longitud) {
        this.padreGrafica = padre;
        this.latitud = latitud;
        this.longitud = longitud;
        modo = 1;

    }

    public ClienteRestMaps(Grafica padre, double latitud, double longitud, boolean nuevo) {
        this.padreGrafica = padre;
        this.latitud = latitud;
        this.longitud = longitud;
        if(nuevo)
            modo = 0;
        else
            modo = 10;

    }

    public ClienteRestMaps(LiveMode padre, LatLng latilong) {
        this.padreLiveMode = padre;
        this.latitud = latilong.latitude;
        this.longitud = latilong.longitude;
        modo = 2;

    }
    public ClienteRestMaps(BackupActivity padre, LatLng latilong) {
        this.padreBackupActivity = padre;
        this.latitud = latilong.latitude;
        this.longitud = latilong.longitude;
        modo = 3;

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // A failed lookup is reported instead of handing on a height of 0
        if (!mensaje.isEmpty()) {
            // The toast uses whichever parent is set, checking LiveMode first, then Grafica, then
            // BackupActivity.
            Toast.makeText(padreLiveMode != null ? padreLiveMode : padreGrafica != null ? padreGrafica : padreBackupActivity, mensaje, Toast.LENGTH_SHORT).show();
            return;
        }
        switch(modo){
            case 2:
                padreLiveMode.setAlturaGoogle(altura);
            break;
            case 1:
                padreGrafica.showEdit(altura);
                break;
            case 0:
                padreGrafica.abrirMapa(altura);
                break;
            case 3:
                offset = altura;
                padreBackupActivity.setAlturaGoogle(altura);
                break;
            case 10:
                padreGrafica.sendKml(altura);
                break;
        }

    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // The coordinates are appended with Java's default double text, which always uses a
            // dot for decimals, as in 40.5,-3.25.
            java.net.URL url = new URL("https://maps.googleapis.com/maps/api/elevation/json?locations="+latitud+","+longitud+"&key=YOUR_API_KEY");
            Log.w("Liveudp: ", url.toString());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            Log.w("Liveudp: ", "1");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.w("Liveudp: ", "2");
            StringBuilder content = new StringBuilder();
            Log.w("Liveudp: ", "3");
            String line;

                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                Log.w("Liveudp: ", "4");

                JSONObject jsoncompleto = new JSONObject(content.toString());
                Log.w("Liveudp: ", "5");

                if(jsoncompleto.has("results")) {

                    // Only the first result is read. getInt truncates the decimal elevation and
                    // then 2 is added, so 612.7 becomes 614. An empty results array throws and
                    // goes to the catch.
                    altura = jsoncompleto.getJSONArray("results").getJSONObject(0).getInt("elevation") + 2;
                    Log.w("Altura",altura+"");
                }

                return null;

            } catch (Exception e) {
                // LiveMode asks again on each frame while it has no height, so only a timeout is reported there
                if("Connection timed out".equals(e.getMessage()) || modo != 2)
                {
                    // Resources come from the parent that matches modo, because only that parent
                    // field is set.
                    switch (modo)
                    {
                        case 2:
                            mensaje = padreLiveMode.getResources().getString(R.string.noService);
                            break;
                        case 0:
                        case 10:
                        case 1:
                            mensaje = padreGrafica.getResources().getString(R.string.noService);
                            break;
                        case 3:
                            mensaje = padreBackupActivity.getResources().getString(R.string.noService);
                            break;
                    }

                }
                Log.w("Liveudp: ", "Catch: " + e.getMessage());
            }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
