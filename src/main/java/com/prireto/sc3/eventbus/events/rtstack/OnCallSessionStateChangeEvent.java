package com.prireto.sc3.eventbus.events.rtstack;

import com.soltavia.csg4.services.call.CsgCallState;

/**
 * Carries the new call state; the field stays mutable after creation.
 */
public class OnCallSessionStateChangeEvent {

	/**
	 * Indicates the state.
	 */
	public CsgCallState state;

	/**
	 * Creates new instance.
	 *
	 * @param state indicates the state.
	 */
	public OnCallSessionStateChangeEvent(final CsgCallState state) {
		this.state = state;
	}
}
