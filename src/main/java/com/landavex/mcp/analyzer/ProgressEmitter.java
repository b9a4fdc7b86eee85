package com.landavex.mcp.analyzer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.IProgressListener;

import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Turns progress reports into MCP {@code notifications/progress} lines for the progress token of
 * the running tool call, one line per report.
 *
 * <p>MCP wants the progress value to increase with every notification of a token, while the
 * engine restarts its counts per phase (0..100 twice) or reports 0 throughout. A report's count is
 * therefore sent only while it increases; otherwise the last value sent plus one is. One tool
 * call may create several emitters, so they share the call's last value.
 */
final class ProgressEmitter implements IProgressListener
{
	private final ObjectMapper m_json;
	private final JsonNode m_progressToken;
	private final Consumer<String> m_lineSink;
	/** The progress last sent in this tool call, -1 before the first notification; shared by the call's emitters. */
	private final AtomicLong m_lastProgress;

	ProgressEmitter(final ObjectMapper json, final JsonNode progressToken, final AtomicLong lastProgress, final Consumer<String> lineSink)
	{
		m_json = json;
		m_progressToken = progressToken;
		m_lastProgress = lastProgress;
		m_lineSink = lineSink;
	}

	@Override
	public void progress(final String message, final int worked, final int total)
	{
		final long progress = nextProgress(worked);
		final ObjectNode params = m_json.createObjectNode();
		params.set("progressToken", m_progressToken);
		params.put("progress", progress);
		// A total below the value sent would contradict it, so it goes out only while it still holds.
		if (total >= 0 && total >= progress)
		{
			params.put("total", total);
		}
		if (message != null)
		{
			params.put("message", message);
		}
		final ObjectNode notification = m_json.createObjectNode();
		notification.put("jsonrpc", "2.0");
		notification.put("method", "notifications/progress");
		notification.set("params", params);
		try
		{
			m_lineSink.accept(m_json.writeValueAsString(notification));
		}
		catch (final JsonProcessingException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** The reported count while it increases, else one more than the last value sent in this call. */
	private long nextProgress(final int worked)
	{
		return m_lastProgress.updateAndGet(last -> worked > last ? worked : last + 1);
	}
}
