package com.amazon.dcp.framework;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Helpers for collections.
 */
public final class CollectionHelpers {
    private CollectionHelpers() {
    }

    /**
     * @return a new array of {@code elementClass} holding the collection's elements in iteration order
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(final Collection<? extends T> collection, final Class<T> elementClass) {
        return collection.toArray((T[]) Array.newInstance(elementClass, collection.size()));
    }
}
