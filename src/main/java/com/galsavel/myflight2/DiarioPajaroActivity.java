/*
 * Shows each folder under journals/ as one bird, sorted by name. Tapping a bird opens
 * DiarioActivity with that name in its "pajaro" extra. The add button asks for a name, creates the
 * folder and reloads the list, so the new bird appears at once. Back returns to MainActivity with
 * its drawer open.
 */
package com.galsavel.myflight2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Diario: los pájaros, una carpeta cada uno en journals/ de la carpeta externa de la app (donde
 * DiaVueloActivity guarda sus vuelos). Añade un pájaro y abre su diario.
 */
public class DiarioPajaroActivity extends DrawerActivity {

    ListView listaPajaros;
    ArrayList<String> pajaros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario);
        setupDrawerLayout();

        listaPajaros = (ListView) findViewById(R.id.lista);
        cargarPajaros();
        listaPajaros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), DiarioActivity.class);
                intent.putExtra("pajaro", pajaros.get(i));
                startActivity(intent);
                finish();
            }
        });

        Button nuevo = (Button) findViewById(R.id.btNuevo);
        nuevo.setText(R.string.addBird);
        nuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPajaro();
            }
        });
    }

    // Una carpeta por pájaro
    private void cargarPajaros() {
        // Clearing first lets the list be reloaded after each addition without repeating names.
        pajaros.clear();
        // listFiles returns null when journals/ does not exist yet, which leaves the list empty.
        File[] carpetas = new File(getExternalFilesDir(null), "journals").listFiles();
        if (carpetas != null) {
            for (File carpeta : carpetas) {
                // Only directories count as birds; plain files in journals/ are ignored.
                if (carpeta.isDirectory()) pajaros.add(carpeta.getName());
            }
        }
        // The list is sorted before the adapter is set, so row i is pajaros.get(i) in the click
        // listener.
        Collections.sort(pajaros);
        listaPajaros.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pajaros));
    }

    // Pide el nombre del pájaro y crea su carpeta
    public void dialogPajaro() {
        final EditText nombre = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.birdName)
                .setView(nombre)
                .setPositiveButton(R.string.ps_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // mkdirs also creates journals/ if it is missing. The name is trimmed, so
                        // " Halcón " and "Halcón" give the same folder, and an existing name adds
                        // no second row because the list is rebuilt from disk.
                        new File(getExternalFilesDir(null), "journals" + File.separator + nombre.getText().toString().trim()).mkdirs();
                        cargarPajaros();
                    }
                })
                .setNegativeButton(R.string.keepApp, null);
        builder.show();
    }

    //Acción del boton Atras
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // DrawerActivity reads "OpenDrawer" in setupDrawerLayout and opens the drawer when the
        // main screen arrives.
        intent.putExtra("OpenDrawer", true);
        startActivity(intent);
        finish();
    }
}
