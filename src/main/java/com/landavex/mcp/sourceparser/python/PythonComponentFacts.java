package com.landavex.mcp.sourceparser.python;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A component's extractor-derived facts that are not relations between
 * components — the decorators on its definitions.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
record PythonComponentFacts(String componentId, List<String> decorators)
{
	PythonComponentFacts
	{
		// Absent decorators become an empty list. The copy is immutable and throws on null
		// elements.
		decorators = decorators == null ? List.of() : List.copyOf(decorators);
	}
}
