/*
 * Stand-in for the Realm database library (io.realm). The real library is native code built for
 * Android devices only, so it can't load here. Written from this app's callers: only the members
 * they call.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * The objects a query matches. The query runs again on every read, so the results follow the
 * objects added and removed since they were made.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    public E first() {
        return get(0);
    }

    @Override
    public int size() {
        return query.find().size();
    }

    /**
     * Goes over the objects matched when the iteration starts.
     */
    @Override
    public Iterator<E> iterator() {
        return query.find().iterator();
    }
}
