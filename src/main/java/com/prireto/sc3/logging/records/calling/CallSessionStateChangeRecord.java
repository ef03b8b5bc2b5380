/*
 * Immutable log record of one call session moving between two call states. It also carries the
 * media relay endpoint in use. Its string form groups them under a "[Calling]" tag.
 */
package com.prireto.sc3.logging.records.calling;

import com.soltavia.csg4.services.call.CsgCallState;
import com.prireto.sc3.logging.records.MetricRecord;

public class CallSessionStateChangeRecord extends MetricRecord
{
	public final CsgCallState fromState;
	public final CsgCallState toState;
	public final short callSessionId;
	public final String mediaRelayIp;
	public final int mediaRelayPort;

	/**
	 * No argument is checked, so any null reference is kept and later printed as "null".
	 */
	public CallSessionStateChangeRecord(CsgCallState fromState, CsgCallState toState, short callSessionId, String mediaRelayIp, int mediaRelayPort)
	{
		this.fromState = fromState;
		this.toState = toState;
		this.callSessionId = callSessionId;
		this.mediaRelayIp = mediaRelayIp;
		this.mediaRelayPort = mediaRelayPort;
	}

	@Override
	public String toString()
	{
		// Concatenation order fixes the field order, e.g. states A to B, session 3, relay port
		// 5000 gives "[Calling][CallSessionStateChangeRecord][fromState=A, toState=B,
		// callSessionId=3, mediaRelayIp='<ip>, mediaRelayPort=5000]".
		String message = "";
		message += "[Calling]";
		message += "[CallSessionStateChangeRecord]";
		message += "[fromState=" + fromState + ", ";
		message += "toState=" + toState + ", ";
		message += "callSessionId=" + callSessionId + ", ";
		message += "mediaRelayIp='" + mediaRelayIp + ", ";
		message += "mediaRelayPort=" + mediaRelayPort + "]";

		return message;
	}
}
