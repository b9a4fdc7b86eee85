/*
 * Reports the annotation names declared directly on a component's main type as one attribute,
 * without looking at supertypes.
 */
package com.landavex.mcp.sourceparser.java;

final class JavaHasAnnotationRetriever extends JavaAttributeRetriever
{
    JavaHasAnnotationRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    public String getName()
    {
        return "JavaHasAnnotation";
    }

    @Override
    public String getShortName()
    {
        return "HasAnnotation";
    }

    @Override
    public String getMultipleAttributeInfo()
    {
        return "Has annotation";
    }

    @Override
    protected String computeAttribute(final DeclaredType type, final String[] params)
    {
        // Names are joined with semicolons in list order, so "Deprecated" and "Service" give
        // "Deprecated;Service"; a type with no annotations yields null.
        return createAttribute(type.annotations());
    }
}
