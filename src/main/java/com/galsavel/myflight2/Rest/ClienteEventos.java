/*
 * Fetches the list of events from the remote service and hands it to MainActivity. doInBackground
 * reads the JSON reply and turns a known error code into a localized message. It also turns each
 * entry of the eventos array into an Evento. onPostExecute then runs on the UI thread, passes the
 * list to configAdapter and shows any message as a toast. If the first attempt throws for any
 * reason, the same request is made once more. Both fields are shared by the two attempts and by
 * the UI step.
 */
package com.galsavel.myflight2.Rest;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galsavel.myflight2.Class.Evento;
import com.galsavel.myflight2.MainActivity;
import com.galsavel.myflight2.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   Clase: Cliente REST para obtener los eventos
 */

public class ClienteEventos extends AsyncTask{

    //Atributos
    private MainActivity padre;
    /**
     * Stays empty unless the reply has a known error code or the noService case applies, and only
     * a non-empty value is shown.
     */
    private String mensaje="";
    /**
     * Filled in the background and read in onPostExecute; AsyncTask makes the background writes
     * visible to the UI step.
     */
    private ArrayList<Evento> eventos = new ArrayList<>();

    //Cliente REST
    public ClienteEventos(MainActivity padre){
        this.padre=padre;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        try{
            URL url = new URL("https://www.service.example/v1/appEvento");
            Log.w("Liveudp: ", url.toString());
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            Log.w("Liveudp: ", "1");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.w("Liveudp: ", "2");
            StringBuilder content = new StringBuilder();
            String line;
            Log.w("Liveudp: ", "3");
            while ((line = reader.readLine()) != null)
                content.append(line);
            reader.close();
            urlConnection.disconnect();
            Log.w("Liveudp: ", "4");
            JSONObject jsoncompleto = new JSONObject(content.toString());
            Log.w("Liveudp: ", "5");
            if(jsoncompleto.has("error")){
                // The code is read through getString, so both -1 and "-1" parse. A value that is
                // not an integer makes parseInt throw, which moves control to the retry.
                int i =(Integer.parseInt(jsoncompleto.getString("error")));
                Log.w("Liveudp", Integer.toString(i));
                // Only -1, -2, -14 and -100 set a message; any other code leaves mensaje
                // unchanged. Parsing continues either way, so events in the same reply are still
                // read.
                switch (i){
                    case -1:
                        mensaje =  padre.getResources().getString(R.string.noLogin);
                        break;
                    case -2:
                        mensaje = padre.getResources().getString(R.string.noID);
                        break;
                    case -14:
                        mensaje=padre.getResources().getString(R.string.noIDList);
                        break;
                    case -100:
                        mensaje=padre.getResources().getString(R.string.noBBDD);
                        break;
                }
            }

            if(jsoncompleto.has("eventos")) {
                JSONArray vec = jsoncompleto.getJSONArray("eventos");
                // id and nombre are required, and if either is missing or of the wrong type the
                // whole attempt throws and moves to the retry. fecha, urlinfo and urlimagen are
                // optional and are left unset on the Evento when absent.
                for(int k=0; k<vec.length();k++) {
                    Evento evento = new Evento();
                    evento.setId((vec.getJSONObject(k).getInt("id")));
                    evento.setNombre(vec.getJSONObject(k).getString("nombre"));
                    if (vec.getJSONObject(k).has("fecha")) {
                        evento.setFecha(vec.getJSONObject(k).getString("fecha"));
                    }
                    if (vec.getJSONObject(k).has("urlinfo")) {
                        evento.setUrlInfo(vec.getJSONObject(k).getString("urlinfo"));
                    }
                    if (vec.getJSONObject(k).has("urlimagen")) {
                        evento.setUrlImg(vec.getJSONObject(k).getString("urlimagen"));
                    }
                    eventos.add(evento);
                }
            }

        }
        catch ( Exception e ) {
            try{
                // Clearing first removes events the failed attempt had already added. For example,
                // if the third entry lacks "id", the first two were already added and would
                // otherwise appear twice.
                eventos.clear();
                URL url = new URL("https://www.service.example/v1/appEvento");
                Log.w("Liveudp: ", url.toString());
                // The URL is still https, so openConnection returns an HTTPS connection here too;
                // only the declared type differs from the first attempt.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                Log.w("Liveudp: ", "1");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Log.w("Liveudp: ", "2");
                StringBuilder content = new StringBuilder();
                String line;
                Log.w("Liveudp: ", "3");
                while ((line = reader.readLine()) != null)
                    content.append(line);
                reader.close();
                urlConnection.disconnect();
                Log.w("Liveudp: ", "4");
                JSONObject jsoncompleto = new JSONObject(content.toString());
                Log.w("Liveudp: ", "5");

                if(jsoncompleto.has("error")){
                    int i =(Integer.parseInt(jsoncompleto.getString("error")));
                    Log.w("Liveudp", Integer.toString(i));
                    switch (i){
                        case -1:
                            mensaje =  padre.getResources().getString(R.string.noLogin);
                            break;
                        case -2:
                            mensaje = padre.getResources().getString(R.string.noID);
                            break;
                        case -14:
                            mensaje=padre.getResources().getString(R.string.noIDList);
                            break;
                        case -100:
                            mensaje=padre.getResources().getString(R.string.noBBDD);
                            break;
                    }
                }
                if(jsoncompleto.has("eventos")) {
                    JSONArray vec = jsoncompleto.getJSONArray("eventos");
                    for(int k=0; k<vec.length();k++) {
                        Evento evento = new Evento();
                        evento.setId((vec.getJSONObject(k).getInt("id")));
                        evento.setNombre(vec.getJSONObject(k).getString("nombre"));
                        if (vec.getJSONObject(k).has("fecha")) {
                            evento.setFecha(vec.getJSONObject(k).getString("fecha"));
                        }
                        if (vec.getJSONObject(k).has("urlinfo")) {
                            evento.setUrlInfo(vec.getJSONObject(k).getString("urlinfo"));
                        }
                        if (vec.getJSONObject(k).has("urlimagen")) {
                            evento.setUrlImg(vec.getJSONObject(k).getString("urlimagen"));
                        }
                        eventos.add(evento);
                    }
                }

            }
            catch(Exception e1){
                // Only the first failure's exact message "Connection timed out" sets the noService
                // text. After any other failure no toast appears, and eventos holds only what the
                // retry added before it failed.
                if("Connection timed out".equals(e.getMessage()))
                mensaje = padre.getResources().getString(R.string.noService);
                Log.w("Liveudp: ", "Catch: " + e.getMessage());

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o){
        super.onPostExecute(o);
        // Called after every outcome, so the adapter always receives a list, which may be empty.
        padre.configAdapter(eventos);
        if(!mensaje.isEmpty())
            Toast.makeText(padre, mensaje, Toast.LENGTH_SHORT).show();
    }
}
