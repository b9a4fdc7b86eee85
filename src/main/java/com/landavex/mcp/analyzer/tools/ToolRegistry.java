package com.landavex.mcp.analyzer.tools;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tools the server offers, by name, in registration order. Registering a name again replaces
 * the tool and keeps its place, so a re-bind can register every tool anew.
 */
public final class ToolRegistry
{
    private final Map<String, Tool> m_tools = new LinkedHashMap<>();

    public void register(final Tool tool)
    {
        m_tools.put(tool.name(), tool);
    }

    /** The tool of that name, or null. */
    public Tool get(final String name)
    {
        return m_tools.get(name);
    }

    public Collection<Tool> all()
    {
        return m_tools.values();
    }
}
