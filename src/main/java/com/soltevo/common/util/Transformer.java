package com.soltevo.common.util;

/**
 * Maps a value of one type to a value of another.
 */
public interface Transformer<A, B> {

    B transform(A a);
}
