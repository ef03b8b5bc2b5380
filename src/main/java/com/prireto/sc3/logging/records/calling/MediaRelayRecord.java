/*
 * Immutable media relay log record that holds either an rtstack Error or a state text, plus the
 * relay ip and port. The three constructors choose which of the two is set. toString picks its
 * output format from that choice.
 */
package com.prireto.sc3.logging.records.calling;

import com.prireto.sc3.logging.records.MetricRecord;

public class MediaRelayRecord extends MetricRecord
{
	public final String ip;
	public final int port;
	public final String state;
	public final com.ralsalix.rtstack.Error error;

	/**
	 * Leaves state null, so toString takes the error branch whenever the error passed in is
	 * non-null.
	 */
	public MediaRelayRecord(com.ralsalix.rtstack.Error error, String ip, int port)
	{
		this.error = error;
		this.state = null;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Leaves error null, so toString always uses the state format.
	 */
	public MediaRelayRecord(String state, String ip, int port)
	{
		this.error = null;
		this.state = state;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Stores the exception's message as state text, e.g. a message "refused" becomes "Exception:
	 * refused"; a null exception throws NullPointerException here.
	 */
	public MediaRelayRecord(Exception exception, String ip, int port)
	{
		this.error = null;
		this.state = "Exception: " + exception.getMessage();
		this.ip = ip;
		this.port = port;
	}

	@Override
	public String toString()
	{
		String message = "";

		// The error branch wins whenever error is set, and state is then ignored.
		if (error != null)
		{
			message += "[Calling]";
			message += "[MediaRelayError]";
			message += "[error=%s, ip=%s, port=%s]";

			return String.format(message, error, ip, port);
		}

		message += "[Calling]";
		message += "[MediaRelay]";
		message += "[%s, ip=%s, port=%s]";

		// For state "Connected" and port 5000 this gives "[Calling][MediaRelay][Connected,
		// ip=<ip>, port=5000]".
		return String.format(message, state, ip, port);
	}
}
