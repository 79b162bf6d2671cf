/*
 * Stand-in for the support library's small-memory set under its shortened name
 * (android.support.v4.f.b). Written from its callers; it hands on to the real
 * android.support.v4.util.ArraySet of the support collections.
 */
package android.support.v4.f;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public final class b<E> extends AbstractSet<E> {
    private final ArraySet<E> mSet = new ArraySet<>();

    @Override
    public int size() {
        return mSet.size();
    }

    @Override
    public boolean isEmpty() {
        return mSet.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mSet.contains(o);
    }

    @Override
    public boolean add(E e) {
        return mSet.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return mSet.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return mSet.iterator();
    }
}
