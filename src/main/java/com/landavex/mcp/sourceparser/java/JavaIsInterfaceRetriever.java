/*
 * Marks interface components: the attribute is the main type's fully-qualified name when its kind
 * is INTERFACE, and null for any other kind.
 */
package com.landavex.mcp.sourceparser.java;

final class JavaIsInterfaceRetriever extends JavaAttributeRetriever
{
    JavaIsInterfaceRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    public String getName()
    {
        return "JavaIsInterface";
    }

    @Override
    public String getShortName()
    {
        return "IsInterface";
    }

    @Override
    protected String computeAttribute(final DeclaredType type, final String[] params)
    {
        // Comparing from the constant means a null kind gives null rather than an exception.
        return DeclaredType.INTERFACE.equals(type.kind()) ? type.fqn() : null;
    }
}
