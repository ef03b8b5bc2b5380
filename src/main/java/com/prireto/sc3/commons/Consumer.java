package com.prireto.sc3.commons;

/**
 * Takes a value handed on by a producer (a callback, an observer).
 */
public interface Consumer<T> {
    void accept(T value);
}
