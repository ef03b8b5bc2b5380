/*
 * Event that carries one mutable reason string, set at construction.
 */
package com.prireto.sc3.eventbus.events.rtstack;

public class OnCallRestrictedEvent {

	public String reason;

	public OnCallRestrictedEvent(final String reason) {
		this.reason = reason;
	}
}
