/*
 * Checks that MainActivity is the launcher entry and that its drawer works. A launcher query
 * resolves to MainActivity, and drawer_recorded starts TrainingMode. An OpenDrawer extra of true
 * opens the drawer during setup. With storage denied, the activity requests read and write access
 * when it is created.
 */
package com.galsavel.myflight2;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIsMainActivityAndDrawerOpensScreens() {
        // setPackage limits the query to this app's own activities, so launchers from other
        // packages cannot come first.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        // getNextStartedActivity returns the intent MainActivity started without running it. Only
        // its component class is compared.
        assertEquals(TrainingMode.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openDrawerExtraOpensTheDrawer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("OpenDrawer", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // No gesture is made: the extra alone must leave the drawer open after setup.
        assertEquals(true, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void startAsksForStorage() {
        // Permissions are denied before the activity exists, so its start-up check finds storage
        // missing. The request must list read before write.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
