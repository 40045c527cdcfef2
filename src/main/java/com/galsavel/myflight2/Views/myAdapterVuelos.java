/*
 * Shows stored sessions as list rows with their name, date and duration, each row carrying a
 * delete icon. getView builds a row or reuses a recycled one through a ViewHolder kept in the
 * view's tag, and wires the icon to ConfirmDelete with the row's session id. After the user
 * confirms, ConfirmDelete removes the matching record inside a Realm transaction. It then deletes
 * that session's .kml and .txt files from the app's external files directories and refreshes the
 * list.
 */
package com.galsavel.myflight2.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavel.myflight2.Backup.bdSession;
import com.galsavel.myflight2.R;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;

public class myAdapterVuelos extends RealmBaseAdapter<bdSession> implements ListAdapter
{
    Toolbar toolbar;

    public myAdapterVuelos(Context context, int resId, RealmResults<bdSession> realmResults, boolean automaticUpdate) {
        super(context, realmResults, automaticUpdate);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A null convertView means no recycled row is available, so the layout is inflated once
        // and its child views are cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.fecha = (TextView)convertView.findViewById(R.id.fecha);
            viewHolder.duracion = (TextView)convertView.findViewById(R.id.duration);
            viewHolder.delete = (ImageView)convertView.findViewById(R.id.imDelete);
            viewHolder.nombre = (TextView)convertView.findViewById(R.id.nombre);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // realmResults is the field inherited from RealmBaseAdapter, so position indexes the live
        // query results.
        bdSession item = realmResults.get(position);

        viewHolder.nombre.setText(item.getNombre() + "");
        viewHolder.fecha.setText(item.getFecha() + "");
        viewHolder.duracion.setText(item.getDuration());
        viewHolder.id = item.getId();
        // The listener reads holder.id when the icon is clicked, not when it is bound. Because the
        // holder travels with a recycled row, the click deletes whichever session the row shows at
        // that moment.
        final ViewHolder holder = viewHolder;
        viewHolder.delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public  void onClick(View v)
            {
                ConfirmDelete(holder.id, context);
            }
        });

        return convertView;
    }
    /**
     * Being static, the holder keeps no reference to the adapter.
     */
    private static class ViewHolder
    {
        TextView fecha, duracion, nombre;
        ImageView delete;
        long id;
    }
    public RealmResults<bdSession> getRealmResults()
    {
        return realmResults;
    }

    /**
     * Nothing is changed until the user answers Yes, and the No handler only lets the dialog
     * close.
     */
    public void ConfirmDelete(final long idSesion, final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want to delete this session?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A Realm instance is opened for this one deletion and closed only after
                        // the commit, so the query and the removal run in the same transaction.
                        Realm realm = Realm.getInstance(context);
                        realm.beginTransaction();
                        RealmResults<bdSession> borrar = realm.where(bdSession.class).equalTo("id", idSesion).findAll();
                        // A second confirmation of the same row finds the session already gone.
                        if (borrar.size() > 0)
                            borrar.first().removeFromRealm();
                        realm.commitTransaction();
                        realm.close();

                        // Remove the session's exported files from every external files directory
                        File[] archivos;
                        try{
                            // ContextCompat returns one directory per storage volume, so the files
                            // are looked for on every volume.
                            archivos = ContextCompat.getExternalFilesDirs(context, null);
                            Log.w("NPE", ": " + archivos.toString());
                        }
                        catch (NullPointerException e)
                        {
                            Log.w("NPE: ", "Error ruta de ficheros");
                            archivos = null;
                        }
                        if (archivos != null)
                        {
                            try{
                                for( int i = 0; i < archivos.length; i++)
                                {
                                    // Files are named after the session id, so session 42 owns
                                    // 42.kml and 42.txt.
                                    File KML = new File(archivos[i], idSesion + ".kml");
                                    if(KML.exists())
                                    {
                                        KML.delete();
                                    }
                                    File TXT = new File(archivos[i], idSesion + ".txt");
                                    if(TXT.exists())
                                    {
                                        TXT.delete();
                                    }

                                }
                            }
                            catch (NullPointerException e)
                            {
                                // Failures while deleting files are ignored
                            }
                        }
                        // The record is already gone from Realm here, so redrawing the list drops
                        // its row.
                        myAdapterVuelos.this.notifyDataSetChanged();
                        Toast toast = Toast.makeText(context, "Session " +" " + idSesion + " has been deleted", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

}
