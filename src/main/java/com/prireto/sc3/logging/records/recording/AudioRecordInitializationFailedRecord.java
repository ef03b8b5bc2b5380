/*
 * Record of an audio capture setup failure that keeps the AudioPropertyRequest used. When
 * rendered, it prints that request's format, channel, buffer, rate and source values.
 */
package com.prireto.sc3.logging.records.recording;

import com.prireto.sc3.audio.AudioPropertyRequest;
import com.prireto.sc3.logging.records.Record;

public class AudioRecordInitializationFailedRecord extends Record
{
	/**
	 * Unlike the other record fields this one is not final, so it can be replaced after
	 * construction.
	 */
	public AudioPropertyRequest request;

	public AudioRecordInitializationFailedRecord(AudioPropertyRequest request)
	{
		this.request = request;
	}

	@Override
	public String toString()
	{
		String message = "";
		message += "[Recording]";
		message += "[AudioRecordInitializationFailed]";
		// Reads fields straight off request, so a null request throws NullPointerException here.
		message += "[audioFormat=" + request.audioFormat + ", ";
		message += "channelConfig=" + request.channelConfig + ", ";
		// The label says minBufferSize but the value printed is request.bufferSize.
		message += "minBufferSize=" + request.bufferSize + ", ";
		message += "sampleRate=" + request.sampleRate + ", ";
		message += "source=" + request.source + "]";

		return message;
	}
}
