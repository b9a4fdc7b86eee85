package com.landavex.mcp.arcengine.result;

/** The verdict of one .arc file on one dependency; its name is the wire format. */
public enum VerdictStatus
{
    ALLOWED,
    UNCONSTRAINED,
    DENIED_BY_RULES,
    DENIED_NO_ROUTE,
    DENIED_BY_FROM_DEPRECATED,
    DENIED_BY_TO_DEPRECATED,
    DENIED_BY_BOTH_DEPRECATED;

    /** ALLOWED and UNCONSTRAINED let the dependency stand. */
    public boolean isLegal()
    {
        return this == ALLOWED || this == UNCONSTRAINED;
    }
}
