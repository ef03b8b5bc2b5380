/*
 * Immutable log record of an rtstack session state reported for one call session and its media
 * relay address and port. It renders all four values as one "[Calling]" line.
 */
package com.prireto.sc3.logging.records.calling;

import com.ralsalix.rtstack.SessionState;
import com.prireto.sc3.logging.records.MetricRecord;

public class MediaRelayStateChangeRecord extends MetricRecord
{
	public final SessionState state;
	public final short callSessionId;
	public final String mediaRelayAddress;
	public final int mediaRelayPort;

	public MediaRelayStateChangeRecord(SessionState state, short callSessionId, String mediaRelayAddress, int mediaRelayPort)
	{
		this.state = state;
		this.callSessionId = callSessionId;
		this.mediaRelayAddress = mediaRelayAddress;
		this.mediaRelayPort = mediaRelayPort;
	}

	@Override
	public String toString()
	{
		// Example: state S, session 3, port 5000 gives
		// "[Calling][MediaRelayStateChangeRecord][state=S, callSessionId=3,
		// mediaRelayAddress='<addr>, mediaRelayPort=5000]".
		String message = "";
		message += "[Calling]";
		message += "[MediaRelayStateChangeRecord]";
		message += "[state=" + state + ", ";
		message += "callSessionId=" + callSessionId + ", ";
		message += "mediaRelayAddress='" + mediaRelayAddress + ", ";
		message += "mediaRelayPort=" + mediaRelayPort + "]";

		return message;
	}
}
