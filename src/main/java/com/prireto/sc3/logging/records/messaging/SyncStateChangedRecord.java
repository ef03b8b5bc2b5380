/*
 * Immutable record of a message sync state machine transition. Its string form uses an arrow
 * between the two state names.
 */
package com.prireto.sc3.logging.records.messaging;

import com.prireto.sc3.logging.records.Record;
import com.prireto.sc3.webservices.messaging.MessageSyncStateMachine;

public class SyncStateChangedRecord extends Record
{
	public final MessageSyncStateMachine.MessageSyncState fromState;
	public final MessageSyncStateMachine.MessageSyncState toState;

	public SyncStateChangedRecord(MessageSyncStateMachine.MessageSyncState fromState, MessageSyncStateMachine.MessageSyncState toState)
	{
		this.fromState = fromState;
		this.toState = toState;
	}

	@Override
	public String toString()
	{
		String message = "";
		// Uses name(), so both states must be non-null or toString throws NullPointerException.
		String stateChange = String.format("[%s -> %s]", fromState.name(), toState.name());

		// No category tag comes first, e.g. A to B gives "[MessageSyncStateChanged][A -> B]".
		message += "[MessageSyncStateChanged]";
		message += stateChange;

		return message;
	}
}
