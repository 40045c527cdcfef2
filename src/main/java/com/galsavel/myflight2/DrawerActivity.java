/*
 * Shared base for screens with a toolbar and a navigation drawer. A subclass's onCreate sets its
 * layout and then calls setupDrawerLayout, which binds the views and installs the toggle that
 * onPostCreate later syncs. Menu picks go through selectDrawerItem, which a subclass may override
 * to intercept an item before passing it up. Picking the current screen only closes the drawer,
 * while any other item starts its activity and finishes this one.
 */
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

/**
 * Toolbar (re_toolbar) and drawer (drawer_layout, navigation_view) of the home, recorded-flights
 * and diary screens. A drawer item opens its screen in place of this one; "OpenDrawer" true opens
 * the drawer on arrival.
 */
public abstract class DrawerActivity extends AppCompatActivity {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    // Llamar tras setContentView
    protected void setupDrawerLayout() {
        toolbar = (Toolbar) findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });
        // The toggle draws the toolbar's drawer icon and, once registered as the drawer listener,
        // changes that icon as the drawer opens and closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        if (getIntent().getBooleanExtra("OpenDrawer", false)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so drawerToggle is only set here if setupDrawerLayout
        // was called from onCreate. syncState makes the icon match a drawer that was restored open
        // or closed.
        drawerToggle.syncState();
    }

    //Controlan los eventos del Drawer
    protected void selectDrawerItem(MenuItem menuItem) {
        Class destino;
        switch (menuItem.getItemId()) {
            case R.id.drawer_live:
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
            // Any item id without a case here, such as a new menu entry, leads to MainActivity.
            default:
                destino = MainActivity.class;
                break;
        }
        // This compares the exact runtime class. For example, MainActivity given an unmapped item
        // just closes its drawer instead of starting a second copy of itself.
        if (destino == getClass()) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // The other screens come back to a new one, so this one leaves the stack.
        startActivity(new Intent(getApplicationContext(), destino));
        finish();
    }
}
