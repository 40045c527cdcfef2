/*
 * Stand-in for the Realm database library (io.realm). The real library is native code built for
 * Android devices only, so it can't load here. Written from this app's callers: only the members
 * they call. Objects are kept per class in memory and saved as JSON to the database file on
 * commitTransaction; the file is read back whenever it changed since it was last read or written
 * (a backup restore copies another file over it).
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import io.realm.exceptions.RealmMigrationNeededException;

public class Realm {
    // One store per database file, shared by every getInstance of that file.
    private static final Map<String, Realm> instances = new HashMap<>();
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, c) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, c) -> new Date(json.getAsLong()))
            .serializeSpecialFloatingPointValues()
            .create();

    private final File file;
    private final Map<String, List<RealmObject>> objects = new LinkedHashMap<>();
    // The file's date and size when it was last read or written; -1 = never read.
    private long readModified = -1, readLength = -1;
    private final Set<RealmBaseAdapter<?>> adapters = Collections.newSetFromMap(new WeakHashMap<>());

    private Realm(File file) {
        this.file = file;
    }

    public static Realm getInstance(Context context) {
        return getInstance(new RealmConfiguration.Builder(context).build());
    }

    /**
     * Throws RealmMigrationNeededException when the file exists but holds no database of this kind.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm;
        synchronized (instances) {
            realm = instances.get(configuration.file.getAbsolutePath());
            if (realm == null) {
                realm = new Realm(configuration.file);
                instances.put(configuration.file.getAbsolutePath(), realm);
            }
        }
        realm.refresh();
        return realm;
    }

    public static void deleteRealm(RealmConfiguration configuration) {
        configuration.file.delete();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    public void beginTransaction() {
        refresh();
    }

    /**
     * Stores a copy of the object (with its lists) and returns that copy.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        E copy = (E) gson.fromJson(gson.toJsonTree(object), object.getClass());
        copy.realm = this;
        list(object.getClass()).add(copy);
        return copy;
    }

    public synchronized void commitTransaction() {
        JsonObject all = new JsonObject();
        for (Map.Entry<String, List<RealmObject>> entry : objects.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                array.add(gson.toJsonTree(object));
            }
            all.add(entry.getKey(), array);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(all, out);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        readModified = file.lastModified();
        readLength = file.length();
        Handler main = new Handler(Looper.getMainLooper());
        for (RealmBaseAdapter<?> adapter : new ArrayList<>(adapters)) {
            main.post(adapter::notifyDataSetChanged);
        }
    }

    /**
     * Nothing stays open between calls, so there is nothing to release.
     */
    public void close() {
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Writes the bytes of the database file to the destination, which must not exist yet.
     */
    public synchronized void writeCopyTo(File destination) throws IOException {
        if (!file.exists()) {
            commitTransaction();
        }
        Files.copy(file.toPath(), destination.toPath());
    }

    synchronized void notifyOnCommit(RealmBaseAdapter<?> adapter) {
        adapters.add(adapter);
    }

    synchronized void remove(RealmObject object) {
        list(object.getClass()).remove(object);
        object.realm = null;
    }

    /**
     * The stored objects of the class whose long fields equal the given values, in insertion order.
     */
    synchronized <E extends RealmObject> List<E> find(Class<E> clazz, Map<String, Long> equalTo) {
        refresh();
        List<E> found = new ArrayList<>();
        for (RealmObject object : list(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Long> condition : equalTo.entrySet()) {
                matches &= longField(object, condition.getKey()) == condition.getValue();
            }
            if (matches) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }

    private static long longField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(object)).longValue();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName(), e);
        }
    }

    private List<RealmObject> list(Class<?> clazz) {
        return objects.computeIfAbsent(clazz.getName(), name -> new ArrayList<>());
    }

    /**
     * Reads the file again when its date or size differ from the last read or write. A missing
     * file is an empty database.
     */
    private synchronized void refresh() {
        if (file.lastModified() == readModified && file.length() == readLength) {
            return;
        }
        objects.clear();
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    Class<?> clazz = Class.forName(entry.getKey());
                    for (JsonElement json : entry.getValue().getAsJsonArray()) {
                        RealmObject object = (RealmObject) gson.fromJson(json, clazz);
                        object.realm = this;
                        list(clazz).add(object);
                    }
                }
            } catch (Exception e) {
                objects.clear();
                throw new RealmMigrationNeededException(file.getAbsolutePath() + " is not a database of this stand-in: " + e);
            }
        }
        readModified = file.lastModified();
        readLength = file.length();
    }
}
