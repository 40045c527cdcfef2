/*
 * Reads the whole file into one byte array sized by the file's current length, for callers that
 * need all of its contents at once.
 */
package com.galsavel.myflight2.Backup;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Fichero que entrega su contenido entero, para copiarlo a un Uri.
 */
public class CustomFile extends File {

    public CustomFile(File parent, String child) {
        super(parent, child);
    }

    public byte[] getSerialData() throws IOException {
        // The buffer is sized before the stream opens, and readFully must fill it completely: it
        // throws EOFException if the stream ends sooner.
        byte[] datos = new byte[(int) length()];
        DataInputStream in = new DataInputStream(new FileInputStream(this));
        try {
            in.readFully(datos);
        } finally {
            in.close();
        }
        return datos;
    }
}
