package com.prireto.sc3.eventbus.events.rtstack;

/**
 * Carries the call's secured state; the state is fixed once the event is created.
 */
public class OnCallSecuredEvent {

	/**
	 * Indicates the state:
	 * 	- true: call is secured,
	 * 	- false: call is unsecured.
	 */
	public final boolean secured;

	/**
	 * Creates new instance.
	 *
	 * @param secured indicates the state:
	 *                - true: call is secured;
	 *                - false: call is unsecured.
	 */
	public OnCallSecuredEvent(final boolean secured) {
		this.secured = secured;
	}
}
