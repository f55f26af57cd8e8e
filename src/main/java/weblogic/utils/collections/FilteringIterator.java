/*
 * Wraps another iterator and lazily skips every element that the subclass's accept rejects,
 * looking ahead by at most one accepted element.
 */
package weblogic.utils.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of another Iterator that {@link #accept(Object)} lets through.
 */
public abstract class FilteringIterator<T> implements Iterator<T> {
    private final Iterator<T> iterator;
    /**
     * next holds the looked-ahead element and hasNext says it is still unreturned, so repeated
     * hasNext calls consume no more of the source.
     */
    private T next;
    private boolean hasNext;

    public FilteringIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public abstract boolean accept(Object o);

    public boolean hasNext() {
        while (!hasNext && iterator.hasNext()) {
            T o = iterator.next();
            if (accept(o)) {
                next = o;
                hasNext = true;
            }
        }
        return hasNext;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the next hasNext fetch a fresh element, and nulling next drops
        // the reference to the returned one.
        hasNext = false;
        T o = next;
        next = null;
        return o;
    }
}
