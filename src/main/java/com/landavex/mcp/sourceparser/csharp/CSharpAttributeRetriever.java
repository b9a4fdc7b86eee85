package com.landavex.mcp.sourceparser.csharp;

import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the {@code CSharp*} attribute retrievers; they all read the {@link CSharpTypeIndex}
 * through one type-hierarchy traversal.
 * <p>
 * Attributes are computed on demand from the component's primary type and memoized per component
 * until {@link #reset()}.
 */
abstract class CSharpAttributeRetriever implements IAttributeRetriever
{
    private final CSharpTypeIndex m_index;
    /**
     * Created lazily and dropped by reset(), so it is null until the first lookup after
     * construction or reset.
     */
    private Map<String, String> m_cache;

    protected CSharpAttributeRetriever(CSharpTypeIndex index)
    {
        assert index != null : "Parameter 'index' of method 'CSharpAttributeRetriever' must not be null";
        m_index = index;
    }

    protected final CSharpTypeIndex index()
    {
        return m_index;
    }

    @Override
    public final String getAttribute(String componentId, String[] parameters)
    {
        assert componentId != null : "Parameter 'componentId' of method 'getAttribute' must not be null";

        // Uses containsKey rather than a null check on get, so null results are memoized too and
        // are not recomputed.
        if (m_cache != null && m_cache.containsKey(componentId))
        {
            return m_cache.get(componentId);
        }

        CSharpDeclaredType primary = m_index.primaryTypeOf(componentId);
        // A component with no primary type, or whose primary type this retriever does not apply
        // to, yields null, and that null is cached.
        String attribute = primary != null && appliesTo(primary) ? computeAttribute(primary) : null;

        if (m_cache == null)
        {
            m_cache = new HashMap<>();
        }
        m_cache.put(componentId, attribute);

        return attribute;
    }

    /**
     * @return true when this retriever must compute an attribute for the given type; by default
     *         it applies to all types
     */
    protected boolean appliesTo(CSharpDeclaredType type)
    {
        return true;
    }

    /**
     * @return the attribute value for the component's primary type; may be null
     */
    protected abstract String computeAttribute(CSharpDeclaredType primaryType);

    /**
     * Gathers the supertypes of the given type through the index: the extended types of all
     * declarations sharing the FQN, transitively through their own supertypes.
     *
     * @param followInterfaces
     *            whether implemented types are collected and followed as well
     * @param collectInterfacesOnly
     *            when true, extended types are only followed, not collected
     */
    protected final Set<String> supertypes(CSharpDeclaredType type, boolean followInterfaces, boolean collectInterfacesOnly)
    {
        Set<String> result = new LinkedHashSet<>();
        // The visited set is shared across the whole walk, so each FQN is expanded once and cyclic
        // hierarchies terminate.
        collect(type.fqn(), followInterfaces, collectInterfacesOnly, result, new LinkedHashSet<>());
        return result;
    }

    private void collect(String fqn, boolean followInterfaces, boolean collectInterfacesOnly, Set<String> result, Set<String> done)
    {
        if (!done.add(fqn))
        {
            return;
        }

        // Every declaration sharing the FQN contributes, for example each part of a partial type.
        for (CSharpDeclaredType declaration : m_index.declarationsOf(fqn))
        {
            // Even when extended types are not collected, they are still followed below, so
            // interfaces inherited through base classes are found.
            if (!collectInterfacesOnly)
            {
                result.addAll(declaration.extended());
            }
            for (String entry : declaration.extended())
            {
                collect(entry, followInterfaces, collectInterfacesOnly, result, done);
            }

            if (followInterfaces)
            {
                result.addAll(declaration.implemented());
                for (String entry : declaration.implemented())
                {
                    collect(entry, true, collectInterfacesOnly, result, done);
                }
            }
        }
    }

    /**
     * @return the joined attribute value, or null when there is nothing to report
     */
    protected static String createAttribute(Collection<String> values)
    {
        assert values != null : "Parameter 'values' of method 'createAttribute' must not be null";
        // An empty collection gives null, the same as having no primary type. For example, [A, B]
        // gives "A;B".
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
        // After reset the next lookup recomputes against the index's current content.
        m_cache = null;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
