package com.landavex.mcp.sourceparser.java;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;
import com.landavex.mcp.sourceparser.spi.ILanguageModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Java language model: the declared types of the sources, indexed for the retrievers. Its JSON
 * form is the plain list of {@link DeclaredType}s.
 */
final class JavaLanguageModel implements ILanguageModel, JavaTypeIndex
{
    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Registered once by the caller, so the instances stay while the types change beneath them. */
    private final List<IAttributeRetriever> m_retrievers = List.of(new JavaIsClassRetriever(this), new JavaIsInterfaceRetriever(this),
        new JavaHasAnnotationRetriever(this), new JavaImplementsInterfaceRetriever(this), new JavaExtendsImplementsInterfaceRetriever(this));

    private List<DeclaredType> m_types = List.of();
    private Map<String, DeclaredType> m_byFqn = Map.of();
    private Map<String, DeclaredType> m_mainTypes = Map.of();

    @Override
    public List<IAttributeRetriever> retrievers()
    {
        return m_retrievers;
    }

    @Override
    public JsonNode toJson()
    {
        return JSON.valueToTree(m_types);
    }

    /** Takes over the types of an earlier run; a missing or unreadable payload leaves the model empty. */
    void adopt(final JsonNode payload)
    {
        if (payload == null || !payload.isArray())
        {
            replace(List.of());
            return;
        }
        try
        {
            replace(JSON.convertValue(payload, new TypeReference<List<DeclaredType>>()
            {
            }));
        }
        catch (final IllegalArgumentException e)
        {
            replace(List.of());
        }
    }

    /** Installs the types of a fresh parse and makes the retrievers forget what they computed. */
    void replace(final List<DeclaredType> types)
    {
        final Map<String, DeclaredType> byFqn = new HashMap<>();
        final Map<String, DeclaredType> mainTypes = new HashMap<>();
        for (final DeclaredType type : types)
        {
            byFqn.putIfAbsent(type.fqn(), type);
            // The main type is the one named like the file, else the first the component declares.
            final String fileName = type.componentId().substring(type.componentId().lastIndexOf('/') + 1);
            final DeclaredType main = mainTypes.get(type.componentId());
            if (main == null || !main.simpleName().equals(fileName) && type.simpleName().equals(fileName))
            {
                mainTypes.put(type.componentId(), type);
            }
        }
        m_types = List.copyOf(types);
        m_byFqn = byFqn;
        m_mainTypes = mainTypes;
        m_retrievers.forEach(IAttributeRetriever::reset);
    }

    @Override
    public DeclaredType mainType(final String componentId)
    {
        return m_mainTypes.get(componentId);
    }

    @Override
    public DeclaredType byFqn(final String fqn)
    {
        return m_byFqn.get(fqn);
    }
}
