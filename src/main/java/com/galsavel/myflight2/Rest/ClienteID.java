/*
 * Requests the device IDs available to an organization, username and password, and loads them into
 * LiveMode. doInBackground builds the appId request and turns a known error code into a localized
 * message. It also turns each entry of the id array into a string in idList. onPostExecute runs
 * afterwards on the UI thread. It hands the list to setAdaptador, resets the imgDireccion image,
 * hides the REST progress bar and shows any message. A first attempt that throws for any reason is
 * followed by one identical retry.
 */
package com.galsavel.myflight2.Rest;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   Clase: Cliente REST para obtener los IDs de geolocalización
 */

public class ClienteID extends AsyncTask<Void,Void,Void> {

    //Atributos
    LiveMode padre;
    String velocidad, altura, celda, fecha, bateria, dias, tramas,rtsid;
    Float direccion;
    Vista vista;
    GoogleMap mapa;
    String organismo;
    String username;
    String password;

    /**
     * This class never changes it, so onPostExecute writes "TGSM" to tiempoGprs whenever it shows
     * a message.
     */
    String cmd = "TGSM";

    Long tiempoRestante;

    ArrayList<String> idList = new ArrayList<>();

    /**
     * Stays empty unless a known error code or the noService case sets it, and only a non-empty
     * value is shown.
     */
    String mensaje ="";

    //Cliente REST
    public ClienteID(boolean first, String organismo, String username, String password, LiveMode liveudp){
        this.organismo=organismo;
        // A username of exactly "." is replaced with "movil"; other values are used as given, and
        // a null username throws here.
        if(username.equals(".")){
            this.username="movil";
            Log.w("Liveudp",this.username);
        }
        else{
            this.username=username;
        }
        this.password=password;
        padre=liveudp;
        tiempoRestante=0L;
        idList=new ArrayList<>();
        Log.w("Liveudp: ", "Valor de long:" + tiempoRestante);
    }

    @Override
    protected void onProgressUpdate(Void... values){
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs whether or not the request succeeded, so the adapter always gets a list, which may
        // be empty.
        padre.setAdaptador(idList);
        // The image and the progress bar are reset on every outcome, so the screen leaves its
        // loading state even when no IDs arrived.
        padre.getImgDireccion().setImageResource(R.drawable.inteoff);
        padre.getRestProgressBar().setVisibility(View.GONE);
        if(!mensaje.isEmpty()){
            padre.showMessage(mensaje);
            padre.getTiempoGprs().setText(cmd);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            // Uri.encode percent-encodes each credential, including any "+", so the literal "+"
            // signs stay the only separators in the path segment.
            URL url = new URL("https://www.service.example/v1/appId/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password));
            Log.w("Liveudp: ", url.getProtocol() + "://" + url.getHost());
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
                // The code is read through getString, so -1 and "-1" both parse; a non-integer
                // value throws and moves control to the retry.
                int i =(Integer.parseInt(jsoncompleto.getString("error")));
                Log.w("Liveudp", Integer.toString(i));
                // Only these four codes set a message; others leave it empty, and parsing goes on
                // to the id array in the same reply.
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

            if(jsoncompleto.has("id")){
                JSONArray vec = jsoncompleto.getJSONArray("id");
                for(int k=0; k<vec.length();k++){
                    // Each entry must be an object with an "id" key, and its value is turned into
                    // text. For example, {"id":7} adds "7" and {"id":"A1"} adds "A1". A missing
                    // key throws and sends control to the retry.
                    idList.add(vec.getJSONObject(k).get("id").toString());

                }
            }

        }
        catch ( Exception e ) {
            try{
                // Clears IDs the first attempt added before it threw. Without this, a reply that
                // failed at its third entry would list the first two IDs twice.
                idList.clear();
                URL url = new URL("https://www.service.example/v1/appId/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password));
                Log.w("Liveudp: ", url.getProtocol() + "://" + url.getHost());
                // The URL is still https, so this connection is HTTPS too; only the declared type
                // differs from the first attempt.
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
                if(jsoncompleto.has("id")){
                    JSONArray vec = jsoncompleto.getJSONArray("id");
                    for(int k=0; k<vec.length();k++){
                        idList.add(vec.getJSONObject(k).get("id").toString());
                    }
                }
            }
            catch(Exception e2){
                // Only the first failure's message is checked: the exact text "Connection timed
                // out" sets the noService message, and any other failure shows nothing.
                if("Connection timed out".equals(e.getMessage()))
                mensaje = padre.getResources().getString(R.string.noService);
                Log.w("Liveudp: ", "Catch: " + e.getMessage());

            }
        }
        return null;
    }

}
