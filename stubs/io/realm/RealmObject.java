/*
 * Stand-in for the Realm database library (io.realm). The real library is native code built for
 * Android devices only, so it can't load here. Written from this app's callers: only the members
 * they call.
 */
package io.realm;

/**
 * Base of the stored classes. The link to the store is not saved with the object.
 */
public abstract class RealmObject {
    transient Realm realm;

    public void removeFromRealm() {
        realm.remove(this);
    }
}
