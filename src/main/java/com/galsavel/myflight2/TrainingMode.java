package com.galsavel.myflight2;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
public class TrainingMode extends AppCompatActivity {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        setupToolbar();
        setupDrawerLayout();
        if (getIntent().getBooleanExtra("OpenDrawer", false)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        final RealmResults<bdSession> sesiones = Realm.getInstance(getApplicationContext()).allObjects(bdSession.class);
        ListView lista = (ListView) findViewById(R.id.lista);
        lista.setAdapter(new myAdapterVuelos(this, R.layout.list_item, sesiones, true));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), Grafica.class);
                intent.putExtra("id", sesiones.get(i).getId());
                startActivity(intent);
                finish();
            }
        });
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    //Controlan los eventos del Drawer
    private void selectDrawerItem(MenuItem menuItem) {
        Class destino;
        switch (menuItem.getItemId()) {
            case R.id.drawer_live:
                destino = LiveMode.class;
                break;
            case R.id.drawer_recorded:
                // This screen is already shown, so the item only closes the drawer.
                drawerLayout.closeDrawer(GravityCompat.START);
                return;
            case R.id.drawer_diary:
                destino = DiarioPajaroActivity.class;
                break;
            case R.id.drawer_settings:
                destino = Settings.class;
                break;
            case R.id.drawer_backup:
                destino = BackupActivity.class;
                break;
            case R.id.drawer_info:
                destino = Info.class;
                break;
            default:
                destino = MainActivity.class;
                break;
        }
        startActivity(new Intent(getApplicationContext(), destino));
        finish();
    }

    //Acción del boton Atras
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("OpenDrawer", true);
        startActivity(intent);
        finish();
    }
}
