/*
 * Shows "Version " followed by the versionName that the package manager reports for this app. Back
 * returns to MainActivity with its drawer open.
 */
package com.galsavel.myflight2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Info screen: the app's name and the version from the manifest.
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        String version;
        try {
            // The app looks itself up by its own package name. The checked NameNotFoundException
            // still has to be caught, and in that case the text reads just "Version ".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.infoVersion)).setText("Version " + version);
    }

    //Override la funcion del boton Atras
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // This extra opens MainActivity's drawer when it arrives, just as DiarioPajaroActivity
        // does on back.
        intent.putExtra("OpenDrawer",true);
        startActivity(intent);
        finish();
    }
}
