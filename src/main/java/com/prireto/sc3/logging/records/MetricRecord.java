/*
 * Abstract Record subtype with no members; the calling and connectivity records extend it.
 */
package com.prireto.sc3.logging.records;

public abstract class MetricRecord extends Record
{
	//empty
}
