/*
 * Immutable messaging record of how many messages arrived in one received list.
 */
package com.prireto.sc3.logging.records.messaging;

import com.prireto.sc3.logging.records.Record;

public class ReceivedListOfMessagesRecord extends Record
{
	public final int size;

	public ReceivedListOfMessagesRecord(int size)
	{
		this.size = size;
	}

	@Override
	public String toString()
	{
		String message = "";
		message += "[Messaging]";
		// The tag printed is "ReceivedListMessages", so log filters must match this text, not the
		// class name.
		message += "[ReceivedListMessages]";
		message += "[size=" + size + "]";

		return message;
	}
}
