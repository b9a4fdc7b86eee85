package com.landavex.mcp.sourceparser.python;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * PythonTypeOf - every base class reachable from the component's own
 * definitions, transitively: each base is reported as named, and bases that
 * are known project types are followed further.
 */
final class PythonTypeOfRetriever extends PythonAttributeRetriever
{
	PythonTypeOfRetriever(final PythonTypeIndex index)
	{
		super(index);
	}

	@Override
	public String getName()
	{
		return "PythonTypeOf";
	}

	@Override
	public String getShortName()
	{
		return "TypeOf";
	}

	@Override
	public String getMultipleAttributeInfo()
	{
		return "Type of";
	}

	@Override
	protected String computeAttribute(final String componentId, final String[] params)
	{
		final Set<String> collected = new LinkedHashSet<>();
		// Tracking visited fqns stops recursion on cyclic bases and keeps a shared base from being
		// walked twice.
		final Set<String> visited = new LinkedHashSet<>();
		for (final PythonDeclaredType type : index().typesIn(componentId)) {
			collect(type, collected, visited);
		}
		return createAttribute(collected);
	}

	private void collect(final PythonDeclaredType type, final Set<String> collected, final Set<String> visited)
	{
		if (!visited.add(type.fqn())) {
			return;
		}
		for (final String base : type.bases()) {
			// Every base is recorded as named, even when it is not a project type and so is not
			// followed. For example, A(B) and B(C) with B known give "B;C".
			collected.add(base);
			final PythonDeclaredType resolved = index().byFqn(base);
			if (resolved != null) {
				collect(resolved, collected, visited);
			}
		}
	}
}
