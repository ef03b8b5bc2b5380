/*
 * Empty marker interface that Record implements, so all record types share one common type.
 */
package com.prireto.sc3.logging.records;

public interface Recordable
{
	//empty
}
