package com.landavex.mcp.sourceparser.python;

import java.util.List;

/** The lookup surface the Python retrievers need, isolated from how it is
 *  obtained. */
interface PythonTypeIndex
{
	/** The declared types belonging to a component. */
	List<PythonDeclaredType> typesIn(String componentId);

	/** The declared type with the given fully qualified name, or null when the
	 *  name is unknown to the project. */
	PythonDeclaredType byFqn(String fqn);

	/** The decorators on a component. */
	List<String> decoratorsIn(String componentId);
}
