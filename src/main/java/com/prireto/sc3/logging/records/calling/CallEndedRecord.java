/*
 * Immutable log record of a call ending that pairs a call id with the stack's disconnect cause and
 * renders both as one tagged line.
 */
package com.prireto.sc3.logging.records.calling;

import com.prireto.sc3.logging.records.MetricRecord;
import com.prireto.sc3.sstack.SStack;

public class CallEndedRecord extends MetricRecord
{
	/**
	 * Java short, so ids range from -32768 to 32767.
	 */
	public final short callId;
	public final SStack.CallDisconnectCause cause;

	public CallEndedRecord(short callId, SStack.CallDisconnectCause cause)
	{
		this.callId = callId;
		this.cause = cause;
	}

	@Override
	public String toString()
	{
		// For callId 7 this gives "[Calling][CallEndedRecord][callId=7, cause=<cause>]"; a null
		// cause prints as "null".
		return "[Calling]" + "[CallEndedRecord]" + "[callId=" + callId + ", " + "cause=" + cause + "]";
	}
}
