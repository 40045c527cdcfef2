/*
 * Walks a user through choosing UDP in Settings and checks that LiveMode then refuses to start
 * without a UDP server address. Each screen is built from the intent the previous one started: the
 * drawer item opens Settings, a tap on the Connection row opens its list dialog, and an item is
 * picked. Back then starts MainActivity with OpenDrawer set, and its drawer opens LiveMode, which
 * reports a configuration error and returns to MainActivity.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // Opens the drawer of a screen and taps an item; returns the intent the screen sent.
    static Intent drawer(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // The intent comes from the shadow's queue of started activities; if the item starts
        // nothing it is null.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void udpChosenInSettingsMakesLiveModeCheckTheUdpSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent toSettings = drawer(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.drawer_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, toSettings).setup().get();
        // Pending main-thread work is run so the preference fragment and its list exist before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The user taps "Connection" and picks UDP in its list.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference rtsmode = (ListPreference) fragment.findPreference("rtsmode");
        // The stored value starts as 1; picking item 1 of the dialog below switches it to the
        // entry summarized as UDP.
        assertEquals("1", rtsmode.getValue());
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The row's position depends on the preference layout, so the rows are scanned for the one
        // bound to rtsmode and that row is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == rtsmode) list.performItemClick(null, i, i);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.dismiss();   // the list posts its dismissal to the dialog's window, which is not attached here
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UDP", rtsmode.getSummary().toString());

        settings.onBackPressed();
        // Back from Settings starts MainActivity again and asks it to reopen its drawer.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("OpenDrawer", false));

        // LiveMode, started again, is in UDP mode and finds no server address: back to Main.
        Intent toLive = drawer(Robolectric.buildActivity(MainActivity.class, back).setup().get(), R.id.drawer_live);
        // No server address was ever set, so the check fails as soon as LiveMode is set up.
        LiveMode live = Robolectric.buildActivity(LiveMode.class, toLive).setup().get();
        assertTrue(ShadowToast.showedToast(live.getString(R.string.configurationError)));
        assertTrue(live.isFinishing());
        Intent main = shadowOf(live).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("OpenDrawer", false));
    }
}
