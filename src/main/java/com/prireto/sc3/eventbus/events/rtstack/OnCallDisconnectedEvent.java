package com.prireto.sc3.eventbus.events.rtstack;

import com.soltavia.csg4.services.call.CsgDisconnectCause;

/**
 * Carries why a call was disconnected; the cause may be null.
 */
public class OnCallDisconnectedEvent {

	/**
	 * Indicates the reason.
	 */
	public CsgDisconnectCause cause;

	/**
	 * Creates new instance.
	 *
	 * @param cause indicates the reason.
	 */
	public OnCallDisconnectedEvent(final CsgDisconnectCause cause) {
		this.cause = cause;
	}
}
