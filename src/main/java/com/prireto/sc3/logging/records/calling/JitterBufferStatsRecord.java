/*
 * Immutable log record wrapping an already formatted jitter buffer statistics string.
 */
package com.prireto.sc3.logging.records.calling;

import com.prireto.sc3.logging.records.MetricRecord;

public class JitterBufferStatsRecord extends MetricRecord
{
	public final String stats;

	public JitterBufferStatsRecord(String stats)
	{
		this.stats = stats;
	}

	@Override
	public String toString()
	{
		String message = "";
		message += "[Calling]";
		// The printed tag reads "JitterBufferStatsRecordable", not the class name, so log searches
		// must match this text.
		message += "[JitterBufferStatsRecordable]";
		message += "[stats=" + stats + "]";

		return message;
	}
}
