package com.galsavel.myflight2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.galsavel.myflight2.Backup.CopiaSeguridad;
import com.galsavel.myflight2.Class.Evento;
import com.galsavel.myflight2.Rest.ClienteEventos;

import java.util.ArrayList;

/**
 * Home screen: the launcher. Lists the events of the tracking service and leads to every screen
 * through its drawer. Screens coming back with "OpenDrawer" true find the drawer open.
 */
public class MainActivity extends DrawerActivity {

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
        setupDrawerLayout();
        CopiaSeguridad.verifyStoragePermissions(this);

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

    @Override
    protected void selectDrawerItem(MenuItem menuItem) {
        // In mode 1, LiveMode needs Bluetooth enabled first, otherwise the user is asked.
        if (menuItem.getItemId() == R.id.drawer_live && mode == 1 && !bluetooth.isBluetoothEnabled()) {
            ConfirmDialog();
        } else {
            super.selectDrawerItem(menuItem);
        }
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
