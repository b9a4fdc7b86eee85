package com.landavex.mcp.sourceparser.python;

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
 * Python's detail model: the index the retrievers compute from. The adopted
 * payload is kept as-is for {@link #toJson()}; on top of it the declared types
 * are indexed by component and by fully qualified name, and the decorators by
 * component.
 *
 * <p>Until a payload has been adopted the retrievers answer with empty values.
 */
final class PythonLanguageModel implements ILanguageModel, PythonTypeIndex
{
	/**
	 * Unknown fields in the payload are ignored, so extra extractor output does not fail adoption.
	 */
	private static final ObjectMapper JSON = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Wire shape of {@code pythonModel}. */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	record Payload(List<PythonDeclaredType> types, List<PythonComponentFacts> components)
	{
		Payload
		{
			// Absent sections become empty lists. Unlike the element records, these lists are not
			// copied.
			types = types == null ? List.of() : types;
			components = components == null ? List.of() : components;
		}
	}

	private final List<IAttributeRetriever> m_retrievers =
		List.of(new PythonTypeOfRetriever(this), new PythonHasDecoratorRetriever(this));
	private JsonNode m_payload;

	/**
	 * The indexes start empty, so lookups answer with empty lists or null before any payload is
	 * adopted.
	 */
	private Map<String, List<PythonDeclaredType>> m_typesByComponent = Map.of();
	private Map<String, PythonDeclaredType> m_byFqn = Map.of();
	private Map<String, List<String>> m_decoratorsByComponent = Map.of();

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

	/** Adopt a parsed payload as the current state: the raw tree is retained
	 *  and the indexes the retrievers read are rebuilt from it. */
	void adopt(final JsonNode node)
	{
		// A missing or JSON-null payload leaves the current indexes and the retained tree
		// untouched.
		if (node == null || node.isNull()) {
			return;
		}
		try {
			final Payload payload = JSON.treeToValue(node, Payload.class);
			final Map<String, List<PythonDeclaredType>> byComponent = new HashMap<>();
			final Map<String, PythonDeclaredType> byFqn = new HashMap<>();
			for (final PythonDeclaredType type : payload.types()) {
				// A duplicate fqn stays listed under its component, but in byFqn the later type
				// replaces the earlier one.
				byComponent.computeIfAbsent(type.componentId(), k -> new ArrayList<>()).add(type);
				byFqn.put(type.fqn(), type);
			}
			final Map<String, List<String>> decorators = new HashMap<>();
			for (final PythonComponentFacts facts : payload.components()) {
				// If a componentId appears twice, the later entry's decorators replace the earlier
				// ones.
				decorators.put(facts.componentId(), facts.decorators());
			}
			// Map.copyOf throws on a null key, so a type or component without an id ends in the
			// catch below.
			m_typesByComponent = Map.copyOf(byComponent);
			m_byFqn = Map.copyOf(byFqn);
			m_decoratorsByComponent = Map.copyOf(decorators);
			// Adopt only after the index parsed: a payload that could not be read
			// must not leave a detail model the retrievers do not compute from.
			m_payload = node;
		} catch (final RuntimeException | JsonProcessingException e) {
			// The detail index is best-effort: an unreadable payload must not fail
			// the whole parse. Report it and keep the previous state.
			System.err.println("[PythonLanguageModel] could not read the detail model: "
				+ e.getMessage() + "; retrievers stay empty until the next parse.");
		}
	}

	@Override
	public List<PythonDeclaredType> typesIn(final String componentId)
	{
		return m_typesByComponent.getOrDefault(componentId, List.of());
	}

	@Override
	public PythonDeclaredType byFqn(final String fqn)
	{
		return m_byFqn.get(fqn);
	}

	@Override
	public List<String> decoratorsIn(final String componentId)
	{
		return m_decoratorsByComponent.getOrDefault(componentId, List.of());
	}
}
