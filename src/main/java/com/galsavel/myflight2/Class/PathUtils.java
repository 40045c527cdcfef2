package com.galsavel.myflight2.Class;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

public class PathUtils {

    /**
     * Ruta en disco de un Uri: la del propio Uri si es file://, la de la memoria externa para un
     * documento "primary:..." y la columna _data para el resto de content://. null si no la hay.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] partes = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(partes[0]))
                return Environment.getExternalStorageDirectory() + "/" + (partes.length > 1 ? partes[1] : "");
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columna = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columna >= 0)
                        return cursor.getString(columna);
                }
            } catch (Exception e) {
                Log.w("PathUtils", "Sin ruta para " + uri + ": " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }
}
