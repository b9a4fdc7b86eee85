/*
 * Marks class components: the attribute is the main type's fully-qualified name when its kind is
 * CLASS, and null for any other kind.
 */
package com.landavex.mcp.sourceparser.java;

final class JavaIsClassRetriever extends JavaAttributeRetriever
{
    JavaIsClassRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    public String getName()
    {
        return "JavaIsClass";
    }

    @Override
    public String getShortName()
    {
        return "IsClass";
    }

    @Override
    protected String computeAttribute(final DeclaredType type, final String[] params)
    {
        // Comparing from the constant means a null kind gives null rather than an exception.
        return DeclaredType.CLASS.equals(type.kind()) ? type.fqn() : null;
    }
}
