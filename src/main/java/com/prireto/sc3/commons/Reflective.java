/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.prireto.sc3.commons;

public interface Reflective {}
