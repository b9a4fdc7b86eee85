/*
 * Keeps the C# type payload as JSON, together with two lookup maps built from it, and acts as the
 * CSharpTypeIndex for the six retrievers it creates over itself. Both adopt and replace feed the
 * same indexing: declarations are grouped by FQN, and each component is mapped to its primary
 * declaration. The retrievers hold a reference to this model rather than to the maps, so each
 * lookup reads the maps set by the latest adopt.
 */
package com.landavex.mcp.sourceparser.csharp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;
import com.landavex.mcp.sourceparser.spi.ILanguageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The C# language model: the attribute retrievers and the type hierarchy payload they read. A
 * payload that cannot be read degrades to an empty model with a {@code null} payload.
 */
final class CSharpLanguageModel implements ILanguageModel, CSharpTypeIndex
{
    /**
     * Disabling FAIL_ON_UNKNOWN_PROPERTIES lets payloads with extra fields still parse, both at
     * the top level and in nested declarations.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Payload round-trip shape; missing fields become empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Payload(List<CSharpDeclaredType> types, Map<String, String> primaryByComponent)
    {
        /**
         * Turning null into an empty collection lets adopt iterate without null checks.
         */
        Payload
        {
            types = types == null ? List.of() : types;
            primaryByComponent = primaryByComponent == null ? Map.of() : primaryByComponent;
        }
    }

    /**
     * Passing this makes every retriever query this model's current maps.
     */
    private final List<IAttributeRetriever> m_retrievers = buildRetrievers();

    /**
     * Stays null until a payload is accepted, so toJson returns null before then and after a
     * failed parse.
     */
    private JsonNode m_payload;
    /**
     * One FQN can map to several declarations, for example partial ones. The list keeps payload
     * order.
     */
    private Map<String, List<CSharpDeclaredType>> m_byFqn = Map.of();
    private Map<String, CSharpDeclaredType> m_primaryByComponent = Map.of();

    private List<IAttributeRetriever> buildRetrievers()
    {
        List<IAttributeRetriever> result = new ArrayList<>();
        result.add(new CSharpTypeOfRetriever(this));
        result.add(new CSharpExtendsClassRetriever(this));
        result.add(new CSharpImplementsInterfaceRetriever(this));
        result.addAll(CSharpIsKindRetriever.all(this));
        return List.copyOf(result);
    }

    @Override
    public List<IAttributeRetriever> retrievers()
    {
        return m_retrievers;
    }

    @Override
    public JsonNode toJson()
    {
        return m_payload;
    }

    void adopt(JsonNode payload)
    {
        // Covers both a missing node and an explicit JSON null.
        if (payload == null || payload.isNull())
        {
            // no payload: degrade to empty
            m_payload = null;
            m_byFqn = Map.of();
            m_primaryByComponent = Map.of();
            return;
        }
        try
        {
            Payload parsed = JSON.treeToValue(payload, Payload.class);
            Map<String, List<CSharpDeclaredType>> byFqn = new HashMap<>();
            for (CSharpDeclaredType type : parsed.types())
            {
                // Appending in payload order means getFirst below picks the earliest listed
                // declaration.
                byFqn.computeIfAbsent(type.fqn(), k -> new ArrayList<>()).add(type);
            }
            Map<String, CSharpDeclaredType> primary = new HashMap<>();
            parsed.primaryByComponent().forEach((componentId, fqn) -> {
                List<CSharpDeclaredType> declared = byFqn.get(fqn);
                // A component whose FQN has no declaration is dropped, so primaryTypeOf returns
                // null and every retriever yields null for it.
                if (declared != null && !declared.isEmpty())
                {
                    // the first declaration of the FQN is taken as the component's primary type
                    primary.put(componentId, declared.getFirst());
                }
            });

            // Fields change only after the whole payload is indexed. Map.copyOf rejects null keys,
            // so a declaration without an fqn lands in the catch and empties the model.
            m_payload = payload;
            m_byFqn = Map.copyOf(byFqn);
            m_primaryByComponent = Map.copyOf(primary);
        }
        catch (RuntimeException | JsonProcessingException e)
        {
            // an unreadable payload degrades to empty
            m_payload = null;
            m_byFqn = Map.of();
            m_primaryByComponent = Map.of();
        }
    }

    void replace(List<CSharpDeclaredType> types, Map<String, String> primaryByComponent)
    {
        // Routing through JSON keeps toJson consistent with the replaced data.
        adopt(JSON.valueToTree(new Payload(types, primaryByComponent)));
    }

    @Override
    public CSharpDeclaredType primaryTypeOf(String componentId)
    {
        return m_primaryByComponent.get(componentId);
    }

    boolean hasPartialDeclaration(String fqn)
    {
        // Returns false for an unknown FQN.
        for (CSharpDeclaredType declaration : declarationsOf(fqn))
        {
            if (declaration.partial())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<CSharpDeclaredType> declarationsOf(String fqn)
    {
        // An unknown FQN yields an empty list, which ends the supertype walk at that name.
        return m_byFqn.getOrDefault(fqn, List.of());
    }
}
