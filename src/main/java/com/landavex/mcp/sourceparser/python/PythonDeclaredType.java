package com.landavex.mcp.sourceparser.python;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A class definition as the extractor reported it: the component it lives in,
 * its fully qualified name and its bases.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
record PythonDeclaredType(String componentId, String fqn, List<String> bases)
{
	PythonDeclaredType
	{
		// Absent bases become an empty list. The copy is immutable and throws on null elements.
		bases = bases == null ? List.of() : List.copyOf(bases);
	}
}
