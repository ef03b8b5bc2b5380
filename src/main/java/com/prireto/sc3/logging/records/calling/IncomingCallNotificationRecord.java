/*
 * Immutable log record noting an incoming call notification for one call id.
 */
package com.prireto.sc3.logging.records.calling;

import com.prireto.sc3.logging.records.MetricRecord;

public class IncomingCallNotificationRecord extends MetricRecord
{
	public final short callId;

	public IncomingCallNotificationRecord(short callId)
	{
		this.callId = callId;
	}

	@Override
	public String toString()
	{
		// For callId 12 this yields "[Calling][IncomingCallNotificationRecord][callId=12]".
		return "[Calling]" + "[IncomingCallNotificationRecord]" + "[callId=" + callId + "]";
	}
}
