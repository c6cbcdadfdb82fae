/*
 * Wraps an iterable so that iterating it yields only the elements a predicate accepts, testing
 * them lazily as the caller advances. Each iterator() call starts a fresh base iterator, so
 * separate passes do not interfere. The inner iterator reads one element ahead and holds it until
 * next() hands it out.
 */
package biz.evvimex.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public class WhereIterable<T> implements Iterable<T> {

    private final Iterable<T> baseIterable;
    private final Predicate<T> predicate;

    public WhereIterable(Iterable<T> baseIterable, Predicate<T> predicate) {
        this.baseIterable = baseIterable;
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return new WhereIterator<T>(this.baseIterable.iterator(), this.predicate);
    }

    private static class WhereIterator<T> implements Iterator<T> {

        private final Iterator<T> baseIterator;
        private final Predicate<T> predicate;

        /**
         * True while buffer holds an element read from the base but not yet returned, so repeated
         * hasNext calls never skip it.
         */
        private boolean haveOneBuffered = false;
        private T buffer = null;

        public WhereIterator(Iterator<T> baseIterator, Predicate<T> predicate) {
            this.baseIterator = baseIterator;
            this.predicate = predicate;
        }

        @Override
        public boolean hasNext() {
            if(!this.haveOneBuffered) {
                if(!this.baseIterator.hasNext()) {
                    return false;
                } else {
                    this.buffer = this.baseIterator.next();
                    this.haveOneBuffered = true;
                }
            }

            // Skips rejected elements; e.g. base [1,2,3] with an is-even test reads 1, rejects it,
            // reads 2 and stops with 2 buffered.
            while(!this.predicate.test(this.buffer)) {
                this.haveOneBuffered = false;

                if(!this.baseIterator.hasNext()) {
                    return false;
                } else {
                    this.buffer = this.baseIterator.next();
                    this.haveOneBuffered = true;
                }
            }

            return true;
        }

        @Override public T next() {
            // Going through hasNext lets next() work without a prior hasNext call.
            if(this.hasNext()) {
                // the buffered element is consumed by this call
                this.haveOneBuffered = false;
                return this.buffer;
            } else {
                throw new NoSuchElementException();
            }
        }
    }
}
