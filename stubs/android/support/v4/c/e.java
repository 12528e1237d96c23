/*
 * Stand-in for the support library's LruCache under the shrunk name that AdCache extends:
 * a(key) gets, a(key, value) puts, b(key, value) sizes an entry. It hands the work on to
 * android.support.v4.util.LruCache from support-v4.
 */
package android.support.v4.c;

import android.support.v4.util.LruCache;

public class e {
    private final LruCache<Object, Object> cache;

    public e(int maxSize) {
        cache = new LruCache<Object, Object>(maxSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return b(key, value);
            }
        };
    }

    public final Object a(Object key) {
        return cache.get(key);
    }

    public final Object a(Object key, Object value) {
        return cache.put(key, value);
    }

    /**
     * Size of one entry in the cache's units; 1 unless a subclass says otherwise.
     */
    protected int b(Object key, Object value) {
        return 1;
    }
}
