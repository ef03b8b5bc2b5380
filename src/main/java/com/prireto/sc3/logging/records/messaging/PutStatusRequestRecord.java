/*
 * Immutable messaging record of a status update request: a message guid and the MessagingAPI
 * status sent for it.
 */
package com.prireto.sc3.logging.records.messaging;

import com.prireto.sc3.logging.records.Record;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class PutStatusRequestRecord extends Record
{
	public final String guid;
	public final MessagingAPI.Status status;

	public PutStatusRequestRecord(String guid, MessagingAPI.Status status)
	{
		this.guid = guid;
		this.status = status;
	}

	@Override
	public String toString()
	{
		// For guid "g1" and status S this yields "[Messaging][PutStatusRequestRecord][guid=g1,
		// status=S]".
		String message = "";
		message += "[Messaging]";
		message += "[PutStatusRequestRecord]";
		message += "[guid=" + guid + ", ";
		message += "status=" + status + "]";

		return message;
	}
}
