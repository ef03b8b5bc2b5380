/*
 * Fieldless messaging record whose string is always "[Messaging][AllMessagesReceivedRecord]".
 */
package com.prireto.sc3.logging.records.messaging;

import com.prireto.sc3.logging.records.Record;

public class AllMessagesReceivedRecord extends Record
{
	@Override
	public String toString()
	{
		String message = "";
		message += "[Messaging]";
		message += "[AllMessagesReceivedRecord]";

		return message;
	}
}
