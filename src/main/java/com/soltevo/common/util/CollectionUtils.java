package com.soltevo.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Joins the elements, one a line.
     */
    public static String collectionToString(Collection<?> c) {
        return collectionToString(c, "\n");
    }

    public static String collectionToString(Collection<?> c, String separator) {
        return collectionToString(c, separator, "", "");
    }

    /**
     * Joins the elements with the separator, each element wrapped in the prefix and suffix.
     */
    public static String collectionToString(Collection<?> c, String separator, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (Object element : c) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(prefix).append(element).append(suffix);
        }
        return sb.toString();
    }

    /**
     * Adds each element of the source, transformed, to the target and returns the target.
     */
    public static <A, B, C extends Collection<? super B>> C transform(Collection<? extends A> source, C target,
            Transformer<? super A, ? extends B> transformer) {
        for (A a : source) {
            target.add(transformer.transform(a));
        }
        return target;
    }

    /**
     * Returns a new map with each key and value transformed.
     */
    public static <K, V, K2, V2> Map<K2, V2> transform(Map<? extends K, ? extends V> map,
            Transformer<? super K, ? extends K2> keyTransformer, Transformer<? super V, ? extends V2> valueTransformer) {
        Map<K2, V2> result = new HashMap<>();
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            result.put(keyTransformer.transform(entry.getKey()), valueTransformer.transform(entry.getValue()));
        }
        return result;
    }

    public static <T> Set<T> nullSafe(Set<T> set) {
        return set == null ? Collections.<T>emptySet() : set;
    }
}
