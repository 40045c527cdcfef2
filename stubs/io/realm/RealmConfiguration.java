/*
 * Stand-in for the Realm database library (io.realm). The real library is native code built for
 * Android devices only, so it can't load here. Written from this app's callers: only the members
 * they call.
 */
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * Names the database file: default.realm in the app's files folder.
 */
public class RealmConfiguration {
    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File folder;

        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, "default.realm"));
        }
    }
}
