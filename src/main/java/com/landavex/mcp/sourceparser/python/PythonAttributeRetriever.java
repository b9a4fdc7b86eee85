/*
 * Memoizes one string attribute per component id over a shared type index. getAttribute calls the
 * subclass's computeAttribute on the first request for an id and serves the stored result after
 * that, until reset drops the whole cache. The params are not part of the cache key, so the first
 * call for an id fixes its value.
 */
package com.landavex.mcp.sourceparser.python;

import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared machinery for the Python retrievers: a per-component memo over the
 * shared model, cleared by {@link #reset()}.
 */
abstract class PythonAttributeRetriever implements IAttributeRetriever
{
	private final PythonTypeIndex m_index;
	private Map<String, String> m_cache;

	protected PythonAttributeRetriever(final PythonTypeIndex index)
	{
		assert index != null : "Parameter 'index' of method 'PythonAttributeRetriever' must not be null";
		m_index = index;
	}

	protected final PythonTypeIndex index()
	{
		return m_index;
	}

	@Override
	public final String getAttribute(final String componentId, final String[] params)
	{
		assert componentId != null : "Parameter 'componentId' of method 'getAttribute' must not be null";
		// The check uses containsKey rather than a null test, so a null result is cached too and
		// never recomputed.
		if (m_cache == null || !m_cache.containsKey(componentId)) {
			final String attribute = computeAttribute(componentId, params);
			if (m_cache == null) {
				m_cache = new HashMap<>();
			}
			m_cache.put(componentId, attribute);
		}
		return m_cache.get(componentId);
	}

	protected abstract String computeAttribute(String componentId, String[] params);

	protected static String createAttribute(final Collection<String> values)
	{
		assert values != null : "Parameter 'values' of method 'createAttribute' must not be null";
		// An empty collection gives null rather than an empty string, while values a and b give
		// "a;b".
		if (values.isEmpty()) {
			return null;
		}
		return String.join(";", values);
	}

	@Override
	public String getBreakCharacters()
	{
		return ".";
	}

	@Override
	public int getNumberOfParameters()
	{
		return 0;
	}

	@Override
	public void reset()
	{
		// The map is rebuilt lazily by the next getAttribute.
		m_cache = null;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
