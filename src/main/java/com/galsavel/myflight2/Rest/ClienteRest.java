/*
 * Fetches one tracking record for an organisation, user and ID from a REST endpoint on a
 * background thread, then hands the result to the LiveMode screen on the main thread.
 * doInBackground builds the request, reads the JSON reply and fills shared fields that
 * onPostExecute later reads: error text, track points, command label, remaining minutes and the
 * latest position data. If anything in the first attempt throws, the same request is sent once
 * more and parsed the same way. When the reply carries a time window that is open now,
 * onPostExecute starts a per-minute countdown. In that countdown, calculoTiempo and empezarOtraVez
 * call each other through one-shot timers until the minutes run out and the task cancels itself.
 */
package com.galsavel.myflight2.Rest;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight2.Class.Vista;
import com.galsavel.myflight2.LiveMode;
import com.galsavel.myflight2.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClienteRest extends AsyncTask<Void, Void, Void> {
    LiveMode padre;

    /**
     * Label shown in the time view whenever no countdown runs; it is replaced by the first word of
     * the reply's command when the reply has one.
     */
    String cmd = "TGSM";
    /**
     * Track points parsed on the background thread and read by onPostExecute; the first element is
     * passed on as the current position.
     */
    ArrayList<LatLng> puntos = new ArrayList<>();

    String password;
    String rtsid;

    Vista vista;
    GoogleMap mapa;

    /**
     * Remaining minutes of the open window, where 0 means no countdown is started; it is set in
     * doInBackground and then lowered once a minute on the main thread by calculoTiempo.
     */
    Long tiempoRestante ;

    String tramas;
    String username;
    String organismo;
    String dias;


    String fecha;
    String altura;
    String velocidad ;
    Float direccion;
    String bateria;
    String celda;

    /**
     * Error text for the user; it stays empty on success, and any non-empty value makes
     * onPostExecute show it instead of the data.
     */
    String mensaje = "";

    /**
     * Only stores the request values and the LiveMode screen that receives the results; no work
     * happens until the task is executed.
     */
    public ClienteRest(boolean maps, String organismo, String username, String password, String rtsid, String tramas,String dias, Vista vista, GoogleMap mapa, LiveMode padre)
    {
        this.organismo = organismo;
        // A username of a single dot is replaced by the fixed account name movil before it goes
        // into the request URL.
        if(username.equals("."))
        {
            this.username = "movil";
            Log.w("Liveudp",this.username);
        }
        else
        {
            this.username = username;
        }
        this.password = password;
        this.rtsid = rtsid;
        this.vista = vista;
        this.mapa = mapa;
        this.padre = padre;
        // Starting at 0 means onPostExecute skips the timer unless the reply sets an open window.
        this.tiempoRestante = 0L;
        this.tramas = tramas;
        this.dias = dias;
        puntos = new ArrayList<>();
        Log.w("Liveudp: ", "Valor de long:"+this.tiempoRestante);


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // An error message takes priority over any data: the user sees the message, the time view
        // falls back to the command label and no countdown starts.
        if(!mensaje.isEmpty())
        {
            padre.showMessage(mensaje);
            padre.getTiempoGprs().setText(cmd);
        }
        else if (!puntos.isEmpty()) {

            if (!puntos.isEmpty()) {
                // The first point is passed as the current position and the full list as the
                // track, together with the fields parsed from the datos section.
                padre.showDatos(fecha, altura, velocidad, direccion, bateria, cmd, celda, puntos.get(0), puntos);
            } else {
                padre.showMessage(padre.getResources().getString(R.string.noCoordenadas));
                padre.getTiempoGprs().setText(cmd);
            }

            // Example: a reply leaving 2 minutes shows "2 min.". After 60 s it shows "1 min.",
            // after 120 s "0 min.", and after 180 s calculoTiempo finds the value below 1,
            // restores TGSM and cancels, which stops the chain.
            if (tiempoRestante != 0) {

                padre.getTiempoGprs().setText(tiempoRestante + " min.");

                // The Handler is created here on the main thread, so work posted to it from the
                // timer's own thread runs on the main thread, where the views may be changed.
                final Handler handler = new Handler();

                // A new Timer is made for each tick, and each task cancels its own timer when it
                // fires, so no timer thread stays alive between ticks.
                Timer timer = new Timer(false);

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                calculoTiempo();
                                // The order matters: the minutes are lowered first and the next
                                // tick is scheduled after, so empezarOtraVez sees a cancellation
                                // that calculoTiempo has just made.
                                empezarOtraVez();
                            }
                        });
                    }
                };
                // The task fires once after 60000 ms, which is one minute.
                timer.schedule(timerTask, 1000*60);
            } else {
                padre.getTiempoGprs().setText(cmd);
            }

        }

        // These two lines run on every outcome, including a reply with neither message nor points,
        // in which case the time view keeps its earlier text.
        padre.getImgDireccion().setImageResource(R.drawable.inteoff);
        padre.getRestProgressBar().setVisibility(View.GONE);
    }

    /**
     * Schedules one more one-minute tick, built the same way as the first one in onPostExecute.
     * Each tick calls calculoTiempo and then this method again, so the countdown goes on as a
     * chain of single-use timers on the main thread.
     */
    public void empezarOtraVez() {
        // calculoTiempo cancels the task once the time is up, which ends the countdown
        if (isCancelled())
            return;
        final Handler handler = new Handler();

        Timer timer = new Timer(false);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        calculoTiempo();
                        empezarOtraVez();
                    }
                });
            }
        };
        timer.schedule(timerTask, 1000*60);
    }


    /**
     * Runs on the main thread once a minute. At 0 or below it shows TGSM and cancels the task;
     * otherwise it lowers the minutes by one and shows the new value.
     */
    public void calculoTiempo() {
        if (tiempoRestante < 1) {
            padre.getTiempoGprs().setText("TGSM");
            cancel(true);
        } else {
            tiempoRestante--;
            padre.getTiempoGprs().setText(tiempoRestante + " min.");


        }
    }

    /**
     * Sends the request and parses the reply. Each section is optional and is parsed only if its
     * key is present, and the results are left in fields for onPostExecute instead of being
     * returned.
     */
    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Each value is encoded before being joined with '+' separators, so a '+' inside a
            // value is sent as %2B and cannot be read as a separator.
            java.net.URL url = new URL("https://www.tracking-service.example/v1/aplicacion/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password)+"+"+Uri.encode(rtsid)+"+"+Uri.encode(dias)+"+"+Uri.encode(tramas));
            // The URL carries the password, so only the endpoint is logged
            Log.w("Liveudp: ", url.getProtocol() + "://" + url.getHost());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            Log.w("Liveudp: ", "1");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.w("Liveudp: ", "2");
            StringBuilder content = new StringBuilder();
            Log.w("Liveudp: ", "3");
            String line;
                // The whole body is read into one string; the dropped line breaks are not needed
                // for JSON parsing.
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                reader.close();
                urlConnection.disconnect();
                Log.w("Liveudp: ", "4");

                JSONObject jsoncompleto = new JSONObject(content.toString());
                Log.w("Liveudp: ", "5");

                // The error value is read as a string and parsed to int. A code other than the
                // four listed leaves mensaje empty, and a non-numeric value throws and sends
                // control to the second attempt in the catch.
                if(jsoncompleto.has("error"))
                {
                    int error = Integer.parseInt(jsoncompleto.getString("error"));
                    Log.w("Liveudp", Integer.toString(error));

                    switch (error)
                    {
                        case -1:
                            mensaje = padre.getResources().getString(R.string.noLogin);
                            break;
                        case -2:
                            mensaje = padre.getResources().getString(R.string.noID);
                            break;
                        case -14:
                            mensaje = padre.getResources().getString(R.string.noCoordenadas);
                            break;
                        case -100:
                            mensaje = padre.getResources().getString(R.string.noBBDD);
                            break;

                    }
                }

                // Each entry is turned into text and cut by position, not by key: field 1 is the
                // latitude and field 2 the longitude. Example: {"a":"1","b":"40.5","c":"-3.25"}
                // splits on commas into three parts. Field 1 split on ':' gives "40.5", and
                // removing the quotes leaves 40.5. A comma or colon inside any value would shift
                // these cuts.
                if(jsoncompleto.has("coordenadas")) {
                    JSONArray jsonCoordenadas = new JSONArray(jsoncompleto.getString("coordenadas"));
                    for (int i = 0; i < jsonCoordenadas.length(); i++) {
                        String[] cadenaTemporal = jsonCoordenadas.get(i).toString().split(",");

                        //latitud
                        String latitud = cadenaTemporal[1];
                        latitud = latitud.split(":")[1];
                        latitud = latitud.replace("{", "");
                        latitud = latitud.replace("\"", "");
                        latitud = latitud.replace("}", "");

                        //longitud
                        String longitud = cadenaTemporal[2];
                        longitud = longitud.split(":")[1];
                        longitud = longitud.replace("{", "");
                        longitud = longitud.replace("\"", "");
                        longitud = longitud.replace("}", "");

                        // Double.parseDouble throws on a non-numeric value, which abandons this
                        // attempt and leads to the second request.
                        puntos.add(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
                    }
                    Log.w("Liveudp: ", puntos.toString());
                }

                // Only the first command entry is used. Its field 1 value is cut at the first
                // space, so a value of ABC 10 becomes ABC.
                if(jsoncompleto.has("comando")) {

                    JSONArray jsonComandos = new JSONArray(jsoncompleto.getString("comando"));
                    String comando =jsonComandos.get(0).toString().split(",")[1];
                    comando=comando.split(":")[1];
                    comando=comando.replace("{","");
                    comando=comando.replace("\"","");
                    comando=comando.replace("}","");
                    comando=comando.split(" ")[0];
                    cmd = comando;
                    Log.w("Liveudp: ", cmd);
                }

                // Field 1 is taken as the window end and field 2 as its start; both are compared
                // with the current time in whole seconds since the epoch.
                if(jsoncompleto.has("tiempo")) {
                    JSONArray jsonTiempo = new JSONArray(jsoncompleto.getString("tiempo"));
                    String[] cadenaTemporal = jsonTiempo.get(0).toString().split(",");

                    String fin = cadenaTemporal[1];
                    fin = fin.split(":")[1];
                    fin = fin.replace("{","");
                    fin = fin.replace("\"","");
                    fin = fin.replace("}","");
                    Log.w("Liveudp: ", fin);

                    String inicio = cadenaTemporal[2];
                    inicio = inicio.split(":")[1];
                    inicio = inicio.replace("{","");
                    inicio = inicio.replace("\"","");
                    inicio = inicio.replace("}","");
                    Log.w("Liveudp: ", inicio);

                    // Only a window that is open now sets a countdown, with start < now < end and
                    // both bounds strict; otherwise tiempoRestante stays 0.
                    if (System.currentTimeMillis() / 1000 < Long.parseLong(fin) && System.currentTimeMillis() / 1000 > Long.parseLong(inicio))
                    {
                        this.tiempoRestante = Long.parseLong(fin) - (System.currentTimeMillis() / 1000);
                        Log.w("Liveudp: ","Actual: "+(System.currentTimeMillis() / 1000)+" Base datos: "+fin);
                        // Integer division rounds down: 150 seconds left gives 2 minutes, and
                        // anything under 60 seconds gives 0, which starts no countdown.
                        this.tiempoRestante = this.tiempoRestante / 60;
                        Log.w("Liveudp: ", "Tiempo restante: " + this.tiempoRestante + " min");

                    }
                    else{
                        Log.w("Liveudp: ","Tiempo pasado");
                    }

                }

                // Only the first data entry is read. Its fields are taken by position, 1 to 5 and
                // then 7, so field 6 is skipped.
                if(jsoncompleto.has("datos")) {
                    JSONArray jsonDatos = new JSONArray(jsoncompleto.getString("datos"));
                    String[] cadenaTemporal = jsonDatos.get(0).toString().split(",");

                    //fecha_hora
                    String fecha_hora = cadenaTemporal[1];
                    fecha_hora = fecha_hora.replace("{", "");
                    fecha_hora = fecha_hora.replace("\"", "");
                    fecha_hora = fecha_hora.replace("}", "");
                    // Instead of splitting on ':', the code drops the first 11 characters of the
                    // quote-free key:value text, so colons inside the value are kept. The key text
                    // with its colon must be exactly 11 characters long, and shorter text throws
                    // and ends this attempt.
                    fecha_hora = fecha_hora.substring(11,fecha_hora.length());

                    this.fecha = fecha_hora;
                    Log.w("Liveudp: ", fecha);

                    //altura
                    String altura = cadenaTemporal[2];
                    altura = altura.split(":")[1];
                    altura = altura.replace("{", "");
                    altura = altura.replace("\"", "");
                    altura = altura.replace("}", "");

                    this.altura = altura;
                    Log.w("Liveudp: ", this.altura);

                    //velocidad
                    String velocidad = cadenaTemporal[3].split(":")[1]
                            .replace("{", "")
                            .replace("\"", "")
                            .replace("}", "");

                    this.velocidad = velocidad;
                    Log.w("Liveudp: ", this.velocidad);

                    //direccion
                    String direccion = cadenaTemporal[4];
                    direccion = direccion.split(":")[1];
                    direccion = direccion.replace("{", "");
                    direccion = direccion.replace("\"", "");
                    direccion = direccion.replace("}", "");

                    // Stored as a Float for showDatos; a non-numeric value throws and ends this
                    // attempt.
                    this.direccion = Float.parseFloat(direccion);
                    Log.w("Liveudp: ", Float.toString(this.direccion));

                    //bateria
                    String bateria = cadenaTemporal[5];
                    bateria = bateria.split(":")[1];
                    bateria = bateria.replace("{", "");
                    bateria = bateria.replace("\"", "");
                    bateria = bateria.replace("}", "");
                    this.bateria = bateria;
                    Log.w("Liveudp: ", this.bateria);

                    //celda
                    String celda = cadenaTemporal[7];
                    celda = celda.split(":")[1];
                    celda = celda.replace("{", "");
                    celda = celda.replace("\"", "");
                    celda = celda.replace("}", "");
                    this.celda = celda;
                    Log.w("Liveudp: ", "estado" + this.celda);
                }

                // Returning here skips the second attempt, which only an exception can reach.
                return null;

            } catch (Exception e) {
                // Any exception from the first attempt sends the same request once more and parses
                // it the same way, whether the failure came from the network, the JSON or the
                // field parsing.
                try {
                    // Points added before the failure are cleared so the second attempt does not
                    // append to a partial list; the other fields keep whatever the first attempt
                    // set.
                    puntos.clear();

                    java.net.URL url2 = new URL("https://www.tracking-service.example/v1/aplicacion/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password)+"+"+Uri.encode(rtsid)+"+"+Uri.encode(dias)+"+"+Uri.encode(tramas));
                    // The URL carries the password, so only the endpoint is logged
                    Log.w("Liveudp: ", url2.getProtocol() + "://" + url2.getHost());
                    // The cast is to HttpURLConnection, the superclass of HttpsURLConnection, so
                    // it also accepts the connection opened for this https address.
                    HttpURLConnection urlConnection2 = (HttpURLConnection) url2.openConnection();
                    Log.w("Liveudp: ", "1");
                    InputStream in2 = new BufferedInputStream(urlConnection2.getInputStream());
                    BufferedReader reader2 = new BufferedReader(new InputStreamReader(in2));
                    Log.w("Liveudp: ", "2");
                    StringBuilder content2 = new StringBuilder();
                    Log.w("Liveudp: ", "3");
                    String line2;
                    while ((line2 = reader2.readLine()) != null) {
                        content2.append(line2);
                    }
                    reader2.close();
                    urlConnection2.disconnect();
                    Log.w("Liveudp: ", "4");

                    JSONObject jsoncompleto2 = new JSONObject(content2.toString());
                    Log.w("Liveudp: ", "5");

                    // From here on the parsing mirrors the first attempt line by line, so a change
                    // to the reply format must be made in both places.
                    if(jsoncompleto2.has("error"))
                    {
                        int error = Integer.parseInt(jsoncompleto2.getString("error"));
                        Log.w("Liveudp", Integer.toString(error));

                        switch (error)
                        {
                            case -1:
                                mensaje = padre.getResources().getString(R.string.noLogin);
                                break;
                            case -2:
                                mensaje = padre.getResources().getString(R.string.noID);
                                break;
                            case -14:
                                mensaje = padre.getResources().getString(R.string.noCoordenadas);
                                break;
                            case -100:
                                mensaje = padre.getResources().getString(R.string.noBBDD);
                                break;

                        }
                    }

                    if(jsoncompleto2.has("coordenadas")) {
                        JSONArray jsonCoordenadas = new JSONArray(jsoncompleto2.getString("coordenadas"));
                        for (int i = 0; i < jsonCoordenadas.length(); i++) {
                            String[] cadenaTemporal = jsonCoordenadas.get(i).toString().split(",");

                            //latitud
                            String latitud = cadenaTemporal[1];
                            latitud = latitud.split(":")[1];
                            latitud = latitud.replace("{", "");
                            latitud = latitud.replace("\"", "");
                            latitud = latitud.replace("}", "");

                            //longitud
                            String longitud = cadenaTemporal[2];
                            longitud = longitud.split(":")[1];
                            longitud = longitud.replace("{", "");
                            longitud = longitud.replace("\"", "");
                            longitud = longitud.replace("}", "");

                            puntos.add(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
                        }
                        Log.w("Liveudp: ", puntos.toString());
                    }

                    if(jsoncompleto2.has("comando")) {

                        JSONArray jsonComandos = new JSONArray(jsoncompleto2.getString("comando"));
                        String comando =jsonComandos.get(0).toString().split(",")[1];
                        comando=comando.split(":")[1];
                        comando=comando.replace("{","");
                        comando=comando.replace("\"","");
                        comando=comando.replace("}","");
                        comando=comando.split(" ")[0];
                        cmd = comando;
                        Log.w("Liveudp: ", cmd);
                    }

                    if(jsoncompleto2.has("tiempo")) {
                        JSONArray jsonTiempo = new JSONArray(jsoncompleto2.getString("tiempo"));
                        String[] cadenaTemporal = jsonTiempo.get(0).toString().split(",");

                        String fin = cadenaTemporal[1];
                        fin = fin.split(":")[1];
                        fin = fin.replace("{","");
                        fin = fin.replace("\"","");
                        fin = fin.replace("}","");
                        Log.w("Liveudp: ", fin);

                        String inicio = cadenaTemporal[2];
                        inicio = inicio.split(":")[1];
                        inicio = inicio.replace("{","");
                        inicio = inicio.replace("\"","");
                        inicio = inicio.replace("}","");
                        Log.w("Liveudp: ", inicio);

                        if (System.currentTimeMillis() / 1000 < Long.parseLong(fin) && System.currentTimeMillis() / 1000 > Long.parseLong(inicio))
                        {
                            this.tiempoRestante = Long.parseLong(fin) - (System.currentTimeMillis() / 1000);
                            Log.w("Liveudp: ","Actual: "+(System.currentTimeMillis() / 1000)+" Base datos: "+fin);
                            this.tiempoRestante = this.tiempoRestante / 60;
                            Log.w("Liveudp: ", "Tiempo restante: " + this.tiempoRestante + " min");

                        }
                        else{
                            Log.w("Liveudp: ","Tiempo pasado");
                        }

                    }

                    if(jsoncompleto2.has("datos")) {
                        JSONArray jsonDatos = new JSONArray(jsoncompleto2.getString("datos"));
                        String[] cadenaTemporal = jsonDatos.get(0).toString().split(",");

                        //fecha_hora
                        String fecha_hora = cadenaTemporal[1];
                        fecha_hora = fecha_hora.replace("{", "");
                        fecha_hora = fecha_hora.replace("\"", "");
                        fecha_hora = fecha_hora.replace("}", "");
                        fecha_hora = fecha_hora.substring(11,fecha_hora.length());

                        this.fecha = fecha_hora;
                        Log.w("Liveudp: ", fecha);

                        //altura
                        String altura = cadenaTemporal[2];
                        altura = altura.split(":")[1];
                        altura = altura.replace("{", "");
                        altura = altura.replace("\"", "");
                        altura = altura.replace("}", "");

                        this.altura = altura;
                        Log.w("Liveudp: ", this.altura);

                        //velocidad
                        String velocidad = cadenaTemporal[3].split(":")[1]
                                .replace("{", "")
                                .replace("\"", "")
                                .replace("}", "");

                        this.velocidad = velocidad;
                        Log.w("Liveudp: ", this.velocidad);

                        //direccion
                        String direccion = cadenaTemporal[4];
                        direccion = direccion.split(":")[1];
                        direccion = direccion.replace("{", "");
                        direccion = direccion.replace("\"", "");
                        direccion = direccion.replace("}", "");

                        this.direccion = Float.parseFloat(direccion);
                        Log.w("Liveudp: ", Float.toString(this.direccion));

                        //bateria
                        String bateria = cadenaTemporal[5];
                        bateria = bateria.split(":")[1];
                        bateria = bateria.replace("{", "");
                        bateria = bateria.replace("\"", "");
                        bateria = bateria.replace("}", "");
                        this.bateria = bateria;
                        Log.w("Liveudp: ", this.bateria);

                        //celda
                        String celda = cadenaTemporal[7];
                        celda = celda.split(":")[1];
                        celda = celda.replace("{", "");
                        celda = celda.replace("\"", "");
                        celda = celda.replace("}", "");
                        this.celda = celda;
                        Log.w("Liveudp: ", "estado" + this.celda);
                    }

                    return null;

                } catch (Exception e2) {
                    // The noService text is set only when the first attempt's exception, not the
                    // second's, carries exactly the message Connection timed out. Any other double
                    // failure leaves mensaje empty and is only logged.
                    if("Connection timed out".equals(e.getMessage()))
                    {
                        mensaje = padre.getResources().getString(R.string.noService);
                    }
                    Log.w("Liveudp: ", "Catch: " + e.getMessage());
                }

            }



        // Reached only after both attempts have failed.
        return null;
    }

    /**
     * publishProgress is never called in this class, so this override adds nothing to the
     * superclass.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
