/*
 * Checks that the drawer item drawer_info opens Info with the app's name and version. It also
 * checks that pressing back in Info starts an activity whose OpenDrawer extra is true.
 */
package com.galsavel.myflight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void infoOpensFromTheDrawerWithNameAndVersion() {
        Intent toInfo = SettingsTest.drawer(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.drawer_info);
        Info info = Robolectric.buildActivity(Info.class, toInfo).setup().get();
        assertEquals("MyFlight", ((TextView) info.findViewById(R.id.infoName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.infoVersion)).getText().toString());

        // The extra is read with false as the default, so an intent that lacks it fails the
        // assertion.
        info.onBackPressed();
        assertTrue(shadowOf(info).getNextStartedActivity().getBooleanExtra("OpenDrawer", false));
    }
}
