/*
 * Sends one command for a device to the remote command endpoint and reports the outcome on the
 * LiveMode screen. The constructor stores the URL parameters, and doInBackground builds the
 * request from them. It reads the JSON reply and fills cmd and respuesta. The AsyncTask framework
 * then runs onPostExecute on the UI thread, which pushes those two fields into LiveMode's views.
 * If the first request throws for any reason, the same request is sent once more before giving up.
 */
package com.galsavel.myflight2.Rest;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galsavel.myflight2.LiveMode;
import com.galsavel.myflight2.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   Clase: Cliente REST para enviar los comandos
 */

public class ClienteCMD extends AsyncTask<Void,Void,Void> {

    //Atributos
    LiveMode padre;
    String organismo;
    String username;
    String password;
    String rtsid;
    String comando;
    /**
     * Starts as "TGSM" and keeps that value unless a reply carries a comando field that parses.
     */
    String cmd = "TGSM";
    String tiempo1;
    String tiempo2;
    String modoGSM;
    private String respuesta = "";

    //Cliente REST
    public ClienteCMD(boolean first, String organismo, String username, String password, String rtsid, String comando, String t1, String t2, String gsm, LiveMode liveudp){
        this.organismo=organismo;
        // A username of exactly "." is sent as "movil"; any other value is sent unchanged, and a
        // null username throws here.
        if(username.equals(".")){
            this.username="movil";
            Log.w("Liveudp",this.username);
        }
        else{
            this.username=username;
        }
        this.password=password;
        this.rtsid=rtsid;
        padre=liveudp;
        this.comando=comando;
        this.tiempo1=t1;
        this.tiempo2=t2;
        this.modoGSM=gsm;
    }

    @Override
    protected void onPostExecute(Void aVoid){
        super.onPostExecute(aVoid);
        // The message and the cmd text are shown together or not at all, so a command other than
        // "1", "2" or "3" leaves both views unchanged.
        if(!respuesta.isEmpty()){
            padre.showMessage(respuesta);
            padre.getTiempoGprs().setText(cmd);
        }
        // Runs after every request, successful or not, so the imgDireccion click handler fires
        // once per command.
        padre.getImgDireccion().performClick();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            // Uri.encode percent-encodes each value, turning a "+" inside a value into %2B, so the
            // literal "+" signs stay the only separators in the path segment.
            URL url = new URL("https://www.service.example/v1/comando/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password)+"+"+Uri.encode(rtsid)+"+"+Uri.encode(comando)+"+"+Uri.encode(tiempo1)+"+"+Uri.encode(tiempo2)+"+"+Uri.encode(modoGSM));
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

            JSONObject jsoncompleto = new JSONObject(content.toString());
            if(jsoncompleto.has("comando")){
                    JSONArray vec = new JSONArray(jsoncompleto.getString("comando"));
                    // Takes the first element's text, keeps what follows its first comma and then
                    // what follows the next colon, and strips braces and quotes. For an element
                    // {"a":1,"b":"X Y"} this gives "X Y", and the next line keeps "X". An element
                    // with no comma or colon throws, which sends control to the retry.
                    String veca = vec.get(0).toString().split(",")[1].split(":")[1].replace("{","").replace("\"","").replace("}","");
                    cmd = veca.split(" ")[0];
                    Log.w("Liveudp: ", cmd);
            }

                // The message depends only on the command sent, and it is set only once the whole
                // reply has parsed.
                if (comando.equals("1")){
                    respuesta="Comando aceptado: Sleep";
                }
                else if (comando.equals("2")){
                    respuesta="Comando aceptado: Lost";
                }
                else if(comando.equals("3")){
                    respuesta="Comando aceptado: Clear";
                }

        }
        catch (Exception e){
            Log.w("Liveudp: ", "Catch: "+ e.getMessage());
            // The retry uses the same https URL, so openConnection still returns an HTTPS
            // connection; only the declared type differs from the first attempt.
            try{
                URL url = new URL("https://www.service.example/v1/comando/"+Uri.encode(organismo)+"+"+Uri.encode(username)+"+"+Uri.encode(password)+"+"+Uri.encode(rtsid)+"+"+Uri.encode(comando)+"+"+Uri.encode(tiempo1)+"+"+Uri.encode(tiempo2)+"+"+Uri.encode(modoGSM));
                Log.w("Liveudp: ", url.getProtocol() + "://" + url.getHost());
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

                JSONObject jsoncompleto = new JSONObject(content.toString());
                if(jsoncompleto.has("comando")){
                    JSONArray vec = new JSONArray(jsoncompleto.getString("comando"));
                    String veca = vec.get(0).toString().split(",")[1].split(":")[1].replace("{","").replace("\"","").replace("}","");
                    cmd = veca.split(" ")[0];
                    Log.w("Liveudp: ", cmd);
                }

                if (comando.equals("1")){
                    respuesta="Comando aceptado: Sleep";
                }
                else if (comando.equals("2")){
                    respuesta="Comando aceptado: Lost";
                }
                else if(comando.equals("3")){
                    respuesta="Comando aceptado: Clear";
                }
            }
            catch(Exception e2){
                // Only the first failure's message is checked. Only the exact text "Connection
                // timed out" yields the noService message, and any other failure leaves respuesta
                // as it was.
                if("Connection timed out".equals(e.getMessage()))
                respuesta = padre.getResources().getString(R.string.noService);
                Log.w("Catch", String.valueOf(e2.getMessage()));
            }
        }
        return null;
    }

}
