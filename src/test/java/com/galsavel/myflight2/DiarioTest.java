/*
 * Robolectric tests walk the flight journal from MainActivity's drawer: the bird list
 * (DiarioPajaroActivity), one bird's entries (DiarioActivity) and one entry's form
 * (DiaVueloActivity). Each screen is built from the Intent that the previous one started, through
 * siguiente and abrir, so extras travel as in the app. Saved entries are checked on disk: the
 * single file under journals/Halcon is read with Gson into a DiaVuelo. The @Before method must run
 * before any helper, because it mounts storage, grants write permission and sets journals to the
 * app's external files folder.
 */
package com.galsavel.myflight2;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galsavel.myflight2.Class.DiaVuelo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DiarioTest {

    /**
     * The journals folder under the app's external files directory; each bird is a subfolder of
     * it, and each entry a file in that subfolder.
     */
    private File journals;

    @Before
    public void almacenamiento() {
        // Storage is mounted and write access granted before any screen opens, since the screens
        // create folders and files under journals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        journals = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "journals");
    }

    @Test
    public void j26_anadePajaroYAbreSuDiario() {
        DiarioPajaroActivity pajaros = pajaros();
        pajaros.findViewById(R.id.btNuevo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Halcon");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog creates a folder named after the bird.
        assertTrue(new File(journals, "Halcon").isDirectory());

        ListView lista = (ListView) pajaros.findViewById(R.id.lista);
        // The list shows the bird folder's name, so the new bird appears as Halcon at position 0.
        assertEquals("Halcon", lista.getAdapter().getItem(0));
        lista.performItemClick(null, 0, 0);
        assertEquals("Halcon", siguiente(pajaros, DiarioActivity.class).getStringExtra("pajaro"));
        pajaros.onBackPressed();
        // Back from the bird list goes to MainActivity with OpenDrawer true.
        assertTrue(siguiente(pajaros, MainActivity.class).getBooleanExtra("OpenDrawer", false));
    }

    @Test
    public void j27_elVueloGuardadoSeLeeYSeAbreConTodosSusDatos() throws Exception {
        DiaVueloActivity vuelo = nuevo();
        texto(vuelo, R.id.vNomSel, "Primer vuelo");
        texto(vuelo, R.id.vPIniSel, "850.5");
        texto(vuelo, R.id.vAlturaSel, "120");
        texto(vuelo, R.id.vMinSel, "2");
        texto(vuelo, R.id.vSecSel, "15");
        texto(vuelo, R.id.vPreySel, "perdiz");
        texto(vuelo, R.id.vTempSel, "-4");
        texto(vuelo, R.id.vLonSel, "-3.25");
        vuelo.findViewById(R.id.vSaveButton).performClick();
        // Saving writes exactly one file; unico() fails otherwise.
        DiaVuelo guardado = leer(unico());

        vuelo.onBackPressed();
        DiarioActivity diario = abrir(vuelo, DiarioActivity.class);
        // DiarioActivity, reached through the form's Back, starts with its drawer open.
        assertTrue(((DrawerLayout) diario.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ListView lista = (ListView) diario.findViewById(R.id.lista);
        assertEquals(1, lista.getAdapter().getCount());
        // The row text starts with the entry's name and a newline; the rest of the row is not
        // checked.
        assertTrue(lista.getAdapter().getItem(0).toString().startsWith("Primer vuelo\n"));
        lista.performItemClick(null, 0, 0);

        // peekNextStartedActivity leaves the Intent queued, so abrir() can still take it to build
        // the edit screen.
        Intent editar = shadowOf(diario).peekNextStartedActivity();
        Bundle b = editar.getExtras();
        assertEquals(unico().getName(), b.getString("fichero"));
        assertEquals(guardado.getFecha(), b.getLong("fecha"));
        // The edit Intent carries the entry's file name and its saved date. Its bitmap flag is
        // false because no photo was added.
        assertFalse(b.getBoolean("bitmap"));
        DiaVueloActivity editado = abrir(diario, DiaVueloActivity.class);
        assertEquals("Primer vuelo", campo(editado, R.id.vNomSel));
        assertEquals("850.5", campo(editado, R.id.vPIniSel));
        assertEquals("2", campo(editado, R.id.vMinSel));
        assertEquals("15", campo(editado, R.id.vSecSel));
        assertEquals("perdiz", campo(editado, R.id.vPreySel));
        assertEquals("-4", campo(editado, R.id.vTempSel));
        assertEquals("-3.25", campo(editado, R.id.vLonSel));
        // A reopened entry starts with Save disabled; the photo test shows a change enabling it.
        assertFalse(editado.findViewById(R.id.vSaveButton).isEnabled());
        diario.onBackPressed();
        // Back from a bird's entries returns to the bird list.
        assertNotNull(siguiente(diario, DiarioPajaroActivity.class));
    }

    @Test
    public void j28_fechaHoraTiempoYSalirGuardando() throws Exception {
        DiaVueloActivity vuelo = nuevo();
        vuelo.findViewById(R.id.vFechaSel).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: 2 is March. The field shows it as 3, and the saved Calendar
        // reads it back as 2.
        fecha.updateDate(2019, 2, 15);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        vuelo.findViewById(R.id.vTimeSel).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(9, 5);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date field shows the weekday, then day / month / year with the month counted from 1.
        // The time field pads hours and minutes to two digits.
        assertEquals("Friday, 15 / 3 / 2019", campo(vuelo, R.id.vFechaSel));
        assertEquals("09:05", campo(vuelo, R.id.vTimeSel));

        texto(vuelo, R.id.vMinSel, "1");
        texto(vuelo, R.id.vSecSel, "75");
        // Leaving the seconds field normalises 1 min 75 s: the 75 s carry 1 minute and leave 15,
        // giving 02 and 15, both padded.
        vuelo.findViewById(R.id.vSecSel).getOnFocusChangeListener().onFocusChange(vuelo.findViewById(R.id.vSecSel), false);
        assertEquals("02", campo(vuelo, R.id.vMinSel));
        assertEquals("15", campo(vuelo, R.id.vSecSel));

        vuelo.onBackPressed();
        // Back with unsaved changes asks first; the positive button saves and goes on to
        // DiarioActivity for the same bird.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Halcon", siguiente(vuelo, DiarioActivity.class).getStringExtra("pajaro"));
        DiaVuelo guardado = leer(unico());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(guardado.getFecha());
        assertEquals(2019, c.get(Calendar.YEAR));
        assertEquals(2, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, c.get(Calendar.MINUTE));
        // 135 = 2 * 60 + 15, so the flight time is stored in seconds.
        assertEquals(135, guardado.getTiempoVuelo());
        assertEquals("Halcon", guardado.getNombre());
    }

    @Test
    public void j28_camposNumericosVaciosCuentanComoCero() throws Exception {
        DiaVueloActivity vuelo = nuevo();
        texto(vuelo, R.id.vMinSel, "");
        texto(vuelo, R.id.vSecSel, "");
        vuelo.findViewById(R.id.vMinSel).getOnFocusChangeListener().onFocusChange(vuelo.findViewById(R.id.vMinSel), false);
        // An empty minutes field becomes 00 when it loses focus.
        assertEquals("00", campo(vuelo, R.id.vMinSel));
        // The seconds field is emptied again just before its own focus-loss check.
        texto(vuelo, R.id.vSecSel, "");
        vuelo.findViewById(R.id.vSecSel).getOnFocusChangeListener().onFocusChange(vuelo.findViewById(R.id.vSecSel), false);
        assertEquals("00", campo(vuelo, R.id.vSecSel));

        texto(vuelo, R.id.vMinSel, "");
        texto(vuelo, R.id.vVelSel, "");
        texto(vuelo, R.id.vPIniSel, "");
        texto(vuelo, R.id.vAlturaSel, "30");
        // On saving, empty wind speed and flight time fields count as 0, and the height of 30 is
        // kept.
        vuelo.findViewById(R.id.vSaveButton).performClick();
        DiaVuelo guardado = leer(unico());
        assertEquals(0, guardado.getVelocidadViento());
        assertEquals(0, guardado.getTiempoVuelo());
        assertEquals(30, guardado.getAltura());
    }

    @Test
    public void salida_cajonArribaYAtrasSinGuardar() {
        DiaVueloActivity vuelo = nuevo();
        ((DrawerLayout) vuelo.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) vuelo.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_recorded, 0);
        // Drawer navigation leaves the untouched form directly for TrainingMode.
        assertNotNull(siguiente(vuelo, TrainingMode.class));
        vuelo.onBackPressed();
        assertNotNull(siguiente(vuelo, DiarioActivity.class));   // nothing changed: no dialog

        vuelo = nuevo();
        texto(vuelo, R.id.vPreySel, "liebre");
        Toolbar barra = (Toolbar) vuelo.findViewById(R.id.re_toolbar);
        for (int i = 0; i < barra.getChildCount(); i++) {
            // The toolbar's Up arrow is its ImageButton child; with an unsaved change it raises
            // the same question as Back.
            if (barra.getChildAt(i) instanceof ImageButton) barra.getChildAt(i).performClick();   // up
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button only dismisses the question: the form stays, and nothing is started.
        assertEquals(null, shadowOf(vuelo).getNextStartedActivity());
        vuelo.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leaves without saving, so DiarioActivity starts and the bird folder
        // stays empty.
        assertNotNull(siguiente(vuelo, DiarioActivity.class));
        assertEquals(0, new File(journals, "Halcon").list().length);
    }

    @Test
    public void j29_fotoDeLaGaleriaSeGuardaYSeConservaAlEditar() throws Exception {
        DiaVueloActivity vuelo = nuevo();
        vuelo.findViewById(R.id.addPhoto).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(vuelo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, selector.intent.getAction());
        // The photo button starts a chooser wrapping an ACTION_PICK for the gallery.
        assertEquals(Intent.ACTION_PICK, ((Intent) selector.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Bitmap foto = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        foto.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri galeria = Uri.parse("content://media/external/images/media/7");
        // A real 40x30 PNG is served from a media Uri, so the activity decodes an actual image
        // from the resolver.
        shadowOf(vuelo.getContentResolver()).registerInputStreamSupplier(galeria, () -> new ByteArrayInputStream(bytes));
        shadowOf(vuelo).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(galeria));
        // Picking a photo counts as a change and enables Save.
        assertTrue(vuelo.findViewById(R.id.vSaveButton).isEnabled());
        vuelo.findViewById(R.id.vSaveButton).performClick();
        DiaVuelo guardado = leer(unico());
        // The stored bitmap's width of 40 shows that the picked image itself was saved.
        assertEquals(40, guardado.getImageBitmap().getWidth());

        // edited without a new photo, under another name: one entry, still with its photo
        vuelo.onBackPressed();
        DiarioActivity diario = abrir(vuelo, DiarioActivity.class);
        ((ListView) diario.findViewById(R.id.lista)).performItemClick(null, 0, 0);
        DiaVueloActivity editado = abrir(diario, DiaVueloActivity.class);
        texto(editado, R.id.vNomSel, "Con foto");
        editado.findViewById(R.id.vSaveButton).performClick();
        // unico() again requires one file, so saving under a new name rewrote the entry rather
        // than adding a second one.
        DiaVuelo reeditado = leer(unico());
        assertEquals("Con foto", reeditado.getNombre());
        // An equal getImage shows that editing without choosing a photo keeps the stored image.
        assertEquals(guardado.getImage(), reeditado.getImage());
    }

    // Home, drawer item "diary": the bird list
    private DiarioPajaroActivity pajaros() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_diary, 0);
        // MainActivity is built, and its drawer_diary item starts the bird list.
        return abrir(main, DiarioPajaroActivity.class);
    }

    // The bird list, bird Halcon, "new entry"
    private DiaVueloActivity nuevo() {
        // The Halcon folder is made directly, so the bird list shows it as item 0 without going
        // through the add dialog.
        new File(journals, "Halcon").mkdirs();
        DiarioPajaroActivity pajaros = pajaros();
        ((ListView) pajaros.findViewById(R.id.lista)).performItemClick(null, 0, 0);
        DiarioActivity diario = abrir(pajaros, DiarioActivity.class);
        diario.findViewById(R.id.btNuevo).performClick();
        return abrir(diario, DiaVueloActivity.class);
    }

    private static Intent siguiente(Activity desde, Class<?> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        // Takes the next started Intent and fails unless it targets the given class.
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        // Building the activity from that Intent keeps its extras, as a real launch would.
        return Robolectric.buildActivity(clase, siguiente(desde, clase)).setup().get();
    }

    private static void texto(Activity a, int id, String valor) {
        ((TextView) a.findViewById(id)).setText(valor);
    }

    private static String campo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private File unico() {
        File[] ficheros = new File(journals, "Halcon").listFiles();
        // Every test that reads an entry relies on the bird folder holding exactly one file.
        assertEquals(1, ficheros.length);
        return ficheros[0];
    }

    private static DiaVuelo leer(File f) throws Exception {
        try (FileReader fr = new FileReader(f)) {
            // Entries are stored as JSON and are read back into DiaVuelo with Gson.
            return new Gson().fromJson(fr, DiaVuelo.class);
        }
    }
}
