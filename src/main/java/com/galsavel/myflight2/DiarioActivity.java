/*
 * Lists one bird's saved flights and hands the chosen one to DiaVueloActivity. cargarVuelos parses
 * every .json file under journals/<pajaro> with Gson and fills vuelos and ficheros in step with
 * the list rows, so a row index picks out the same flight and file name. abrirVuelo copies that
 * flight's fields into extras, writes its Base64 photo to temp.png and then replaces this screen.
 * The new-entry button opens DiaVueloActivity with only the bird name.
 */
package com.galsavel.myflight2;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.galsavel.myflight2.Class.DiaVuelo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Diario de un pájaro (extra "pajaro"): los vuelos que DiaVueloActivity guarda como JSON en
 * journals/<pajaro>. Abre un vuelo nuevo o uno guardado para editarlo.
 */
public class DiarioActivity extends DrawerActivity {

    /**
     * Taken from the "pajaro" extra. If the extra is missing, the value is null and the folder
     * path becomes journals/null.
     */
    String pajaro;
    /**
     * vuelos and ficheros run parallel to the adapter rows: index i in each belongs to row i.
     */
    ArrayList<DiaVuelo> vuelos = new ArrayList<>();
    ArrayList<String> ficheros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario);
        pajaro = getIntent().getStringExtra("pajaro");
        setupDrawerLayout();
        setTitle(pajaro);

        ListView listaVuelos = (ListView) findViewById(R.id.lista);
        // cargarVuelos fills vuelos and ficheros while it builds the row texts, so both lists are
        // ready before any click can reach abrirVuelo.
        listaVuelos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cargarVuelos()));
        listaVuelos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                abrirVuelo(i);
            }
        });

        Button nuevo = (Button) findViewById(R.id.btNuevo);
        nuevo.setText(R.string.newEntry);
        nuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DiaVueloActivity.class);
                intent.putExtra("pajaro", pajaro);
                startActivity(intent);
                // finish takes this screen off the stack. The list is read again only when
                // DiarioActivity is started anew.
                finish();
            }
        });
    }

    // Lee los vuelos del pájaro, ordenados por el nombre del fichero (empieza por la fecha)
    private ArrayList<String> cargarVuelos() {
        ArrayList<String> datos = new ArrayList<>();
        File[] lista = new File(getExternalFilesDir(null), "journals" + File.separator + pajaro).listFiles();
        // listFiles returns null when the bird's folder is missing or is not a directory. In that
        // case the screen shows an empty list.
        if (lista == null) return datos;
        Arrays.sort(lista);
        Gson gson = new Gson();
        for (File f : lista) {
            // Files that are not JSON add no row and no entry to the parallel lists.
            if (!f.getName().endsWith(".json")) continue;
            try {
                FileReader fr = new FileReader(f);
                // A parse error throws here, before any of the three adds, so that file leaves no
                // trace in any list.
                DiaVuelo vuelo = gson.fromJson(fr, DiaVuelo.class);
                fr.close();
                vuelos.add(vuelo);
                ficheros.add(f.getName());
                // The flight's time is in milliseconds and appears under its name as
                // day/month/year and 24-hour time.
                datos.add(vuelo.getNombre() + "\n" + DateFormat.format("dd/MM/yyyy HH:mm", vuelo.getFecha()));
            } catch (Exception e) {
                Log.w("Diario", "No se pudo leer " + f.getName());
            }
        }
        return datos;
    }

    // Pasa el vuelo a DiaVueloActivity con los extras que lee loadBundle; la foto va en temp.png
    private void abrirVuelo(int i) {
        // The row index is valid here because vuelos was filled in row order.
        DiaVuelo vuelo = vuelos.get(i);
        Bundle b = new Bundle();
        b.putString("pajaro", pajaro);
        b.putString("fichero", ficheros.get(i));
        b.putString("nombre", vuelo.getNombre());
        b.putString("presa", vuelo.getPresa());
        b.putString("lance", vuelo.getLance());
        b.putString("alimentacion", vuelo.getAlimentacion());
        b.putString("clima", vuelo.getClima());
        b.putString("direccionViento", vuelo.getDireccionViento());
        b.putInt("velocidadViento", vuelo.getVelocidadViento());
        b.putInt("id", vuelo.getId());
        b.putInt("altura", vuelo.getAltura());
        b.putDouble("pesoInicial", vuelo.getPesoInicial());
        b.putDouble("pesoFinal", vuelo.getPesoFinal());
        b.putInt("tiempoVuelo", vuelo.getTiempoVuelo());
        b.putInt("velocidadPicado", vuelo.getVelocidadPicado());
        b.putInt("temperatura", vuelo.getTemperatura());
        b.putInt("velocidadHorizontal", vuelo.getVelocidadHorizontal());
        b.putInt("barometro", vuelo.getBarometro());
        b.putDouble("latitud", vuelo.getLatitud());
        b.putDouble("longitud", vuelo.getLongitud());
        b.putLong("fecha", vuelo.getFecha());
        // An empty image string means the flight has no photo, so no temp.png is written and no
        // "bitmap" flag is sent.
        if (!vuelo.getImage().equals("")) {
            try {
                FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), "temp.png"));
                out.write(Base64.decode(vuelo.getImage(), Base64.DEFAULT));
                out.close();
                // The flag is set only after the whole photo has been written and the file closed.
                // If writing fails, "bitmap" stays unset.
                b.putBoolean("bitmap", true);
            } catch (IOException e) {
                Log.w("Diario", "No se pudo escribir temp.png");
            }
        }
        Intent intent = new Intent(getApplicationContext(), DiaVueloActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    //Acción del boton Atras: vuelve a la lista de pájaros
    @Override
    public void onBackPressed() {
        // Back starts the bird list as a new screen instead of returning to an earlier one on the
        // stack.
        startActivity(new Intent(getApplicationContext(), DiarioPajaroActivity.class));
        finish();
    }
}
