/*
 * Shows every bdSession stored in the Realm database in a ListView and turns a tap on a row into a
 * Grafica screen for that row's id. Both ways out, a row tap and Back, call finish(), so this list
 * is not kept underneath the next screen.
 */
package com.galsavel.myflight2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.Views.myAdapterVuelos;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Vuelos grabados: las sesiones guardadas en la base de datos. Un vuelo abre Grafica con su id; el
 * icono de borrar de cada fila lo gestiona myAdapterVuelos.
 */
public class TrainingMode extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        setupDrawerLayout();

        // The results are final because the click listener reads them by position: row i maps
        // straight to sesiones.get(i), so the adapter must keep the results in their order.
        final RealmResults<bdSession> sesiones = Realm.getInstance(getApplicationContext()).allObjects(bdSession.class);
        ListView lista = (ListView) findViewById(R.id.lista);
        lista.setAdapter(new myAdapterVuelos(this, R.layout.list_item, sesiones, true));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), Grafica.class);
                // Only the session id travels to Grafica, not the object itself.
                intent.putExtra("id", sesiones.get(i).getId());
                startActivity(intent);
                finish();
            }
        });
    }

    //Acción del boton Atras
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Back starts MainActivity with OpenDrawer set to true instead of returning to whatever
        // screen opened this one.
        intent.putExtra("OpenDrawer", true);
        startActivity(intent);
        finish();
    }
}
