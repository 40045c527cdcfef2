/*
 * Stand-in for the Realm database library (io.realm). The real library is native code built for
 * Android devices only, so it can't load here. Written from this app's callers: only the members
 * they call.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A list held by a stored object; it is saved and copied with that object.
 */
public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
