/*
 * Abstract Recordable base with no members; every record in these files extends it directly or
 * through MetricRecord.
 */
package com.prireto.sc3.logging.records;

public abstract class Record implements Recordable
{
	//empty
}
