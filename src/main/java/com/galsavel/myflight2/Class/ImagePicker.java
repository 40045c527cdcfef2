package com.galsavel.myflight2.Class;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Selector de foto: galería o cámara. La cámara escribe en foto_camara.jpg, en la carpeta externa
 * de la app, que se comparte por el FileProvider de la app.
 */
public class ImagePicker {
    private static final String AUTORIDAD = "com.galsavel.myflight2.fileprovider";
    private static final int LADO_MAX = 1024; //La foto se guarda en Base64 dentro del JSON del vuelo

    public static Intent getPickImageIntent(Context context) {
        Intent galeria = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        getFotoCamara(context).delete(); //Para no leer una foto anterior si la cámara no escribe
        Uri salida = getUriCamara(context);
        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camara.putExtra(MediaStore.EXTRA_OUTPUT, salida);
        camara.setClipData(ClipData.newRawUri("", salida));
        camara.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent selector = Intent.createChooser(galeria, null);
        selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camara});
        return selector;
    }

    /**
     * La imagen elegida y si la hizo la cámara (sin Uri en la respuesta, o con el de la foto).
     * Cancelado o ilegible: imagen null.
     */
    public static Pair<Bitmap, Boolean> getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return new Pair<>(null, false);
        boolean esCamara = data == null || data.getData() == null || data.getData().equals(getUriCamara(context));
        Uri uri = esCamara ? Uri.fromFile(getFotoCamara(context)) : data.getData();
        return new Pair<>(decodificar(context, uri), esCamara);
    }

    private static File getFotoCamara(Context context) {
        return new File(context.getExternalFilesDir(null), "foto_camara.jpg");
    }

    private static Uri getUriCamara(Context context) {
        return FileProvider.getUriForFile(context, AUTORIDAD, getFotoCamara(context));
    }

    // Lee la imagen reduciéndola a potencias de 2 hasta que su lado mayor no pase de LADO_MAX.
    private static Bitmap decodificar(Context context, Uri uri) {
        try {
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opciones);
            in.close();
            opciones.inSampleSize = 1;
            while (Math.max(opciones.outWidth, opciones.outHeight) / opciones.inSampleSize > LADO_MAX)
                opciones.inSampleSize *= 2;
            opciones.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opciones);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
