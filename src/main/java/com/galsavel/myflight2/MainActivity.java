package com.galsavel.myflight2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.galsavel.myflight2.Class.Evento;
import com.galsavel.myflight2.Rest.ClienteEventos;

import java.util.ArrayList;

/**
 * Home screen: the launcher. Lists the events of the tracking service and leads to every screen
 * through its drawer. Screens coming back with "OpenDrawer" true find the drawer open.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ListView listaEventos;

    BluetoothSPP bluetooth;
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bluetooth = new BluetoothSPP(this);
        // Same rule as the other screens: "1" is Bluetooth, anything else UDP.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("rtsmode", "1").equals("1")) {
            mode = 1;
        } else {
            mode = 2;
        }

        listaEventos = (ListView) findViewById(R.id.listaEventos);
        setupToolbar();
        setupDrawerLayout();

        Bundle b = getIntent().getExtras();
        if (b != null && b.getBoolean("OpenDrawer", false)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        new ClienteEventos(this).execute();
    }

    // Llamado por ClienteEventos con los eventos recibidos.
    public void configAdapter(ArrayList<Evento> eventos) {
        ArrayList<String> datos = new ArrayList<>();
        for (Evento evento : eventos) {
            datos.add(evento.getFecha() == null ? evento.getNombre() : evento.getNombre() + "\n" + evento.getFecha());
        }
        listaEventos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datos));
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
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
                // In mode 1, LiveMode needs Bluetooth enabled first, otherwise the user is asked.
                if (mode == 1 && !bluetooth.isBluetoothEnabled()) {
                    ConfirmDialog();
                    return;
                }
                destino = LiveMode.class;
                break;
            case R.id.drawer_recorded:
                destino = TrainingMode.class;
                break;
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
                // This screen is already shown, so the item only closes the drawer.
                drawerLayout.closeDrawer(GravityCompat.START);
                return;
        }
        // The other screens come back to a new MainActivity, so this one leaves the stack.
        startActivity(new Intent(getApplicationContext(), destino));
        finish();
    }

    //Pide activar el bluetooth
    public void ConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth")
                .setMessage(getResources().getString(R.string.askBluetooth))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bluetooth.enable();
                        startActivity(new Intent(getApplicationContext(), LiveMode.class));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), null);
        builder.show();
    }
}
