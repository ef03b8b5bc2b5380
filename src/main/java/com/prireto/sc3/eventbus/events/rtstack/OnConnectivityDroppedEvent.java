/*
 * Declares an empty event type that carries no data beyond its class.
 */
package com.prireto.sc3.eventbus.events.rtstack;

public class OnConnectivityDroppedEvent {}
