/*
 * Immutable connectivity record of a signal stack notification, with a reason text and integer
 * code, logged under the "[Connectivity]" tag.
 */
package com.prireto.sc3.logging.records.connectivity;

import com.prireto.sc3.logging.records.MetricRecord;
import com.prireto.sc3.sstack.SStack;

public class SStackErrorRecord extends MetricRecord
{
	public final SStack.SignalStackNotification error;
	public final String reason;
	public final int code;

	public SStackErrorRecord(SStack.SignalStackNotification error, String reason, int code)
	{
		this.error = error;
		this.reason = reason;
		this.code = code;
	}


	@Override
	public String toString()
	{

		String message = "";
		message += "[Connectivity]";
		message += "[SStackErrorRecord]";
		// The three values are joined with no separators, e.g. error E, reason "busy", code 5
		// gives "[error=Ereason=busycode=5]".
		message += "[error=" + error + "reason=" + reason + "code=" + code + "]";

		return message;
	}
}
