/*
 * Stand-in for the analytics SDK's record list (Java-serialised to the collector's files): elements kept in
 * the order added, safe to use from the collector's threads.
 */
package com.yy.statis.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Info<E extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<E> mElems = new ArrayList<E>();

    public synchronized int getElemsCount() {
        return mElems.size();
    }

    public synchronized void clear() {
        mElems.clear();
    }

    public synchronized void addElem(E elem) {
        mElems.add(elem);
    }

    public synchronized E getElem(int index) {
        return mElems.get(index);
    }

    /** appends the other list's elements */
    public void add(Info<E> other) {
        List<E> elems;
        synchronized (other) {
            elems = new ArrayList<E>(other.mElems);
        }
        synchronized (this) {
            mElems.addAll(elems);
        }
    }

    /** over a copy, so the list may change meanwhile */
    public synchronized Iterator<E> iterator() {
        return new ArrayList<E>(mElems).iterator();
    }

    @Override
    public synchronized String toString() {
        return mElems.toString();
    }
}
