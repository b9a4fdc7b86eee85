/*
 * Computes one attribute per component id by looking up the component's main declared type in the
 * shared index and passing it to the subclass's computeAttribute. Results, null included, are
 * memoized per component id until reset drops the cache. The cache is keyed by component id alone,
 * and getNumberOfParameters reports zero.
 */
package com.landavex.mcp.sourceparser.java;

import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

abstract class JavaAttributeRetriever implements IAttributeRetriever
{
    private final JavaTypeIndex m_types;
    /**
     * Created lazily on the first lookup; null means nothing is cached yet, as after reset.
     */
    private Map<String, String> m_cache;

    protected JavaAttributeRetriever(final JavaTypeIndex types)
    {
        assert types != null : "Parameter 'types' of method 'JavaAttributeRetriever' must not be null";

        m_types = types;
    }

    protected final JavaTypeIndex types()
    {
        return m_types;
    }

    @Override
    public final String getAttribute(final String componentId, final String[] params)
    {
        assert componentId != null : "Parameter 'componentId' of method 'getAttribute' must not be null";

        if (m_cache != null)
        {
            // containsKey rather than a null check on get, so a cached null result is returned
            // without recomputing it.
            if (m_cache.containsKey(componentId))
            {
                return m_cache.get(componentId);
            }
        }

        final DeclaredType type = m_types.mainType(componentId);
        // A component with no main type yields null without calling the subclass.
        final String attribute = type == null ? null : computeAttribute(type, params);
        if (m_cache == null)
        {
            m_cache = new HashMap<>();
        }
        m_cache.put(componentId, attribute);

        return attribute;
    }

    protected abstract String computeAttribute(final DeclaredType type, final String[] params);

    /**
     * Joins collected values into a semicolon-separated attribute, and maps an empty collection to null.
     */
    protected static String createAttribute(final Collection<String> values)
    {
        assert values != null : "Parameter 'values' of method 'createAttribute' must not be null";

        // For example, values "A" and "B" give "A;B"; an empty collection gives null rather than
        // an empty string.
        return values.isEmpty() ? null : String.join(";", values);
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
        m_cache = null;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
