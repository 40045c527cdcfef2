package com.galsavel.myflight2.Backup;

import io.realm.RealmObject;

/**
 * One stored frame, as received from the tracker.
 */
public class bdString extends RealmObject {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
