/*
 * Gives the inherited JavaInterfaceRetriever computation the ImplementsInterface names and limits
 * it to types that are not interfaces.
 */
package com.landavex.mcp.sourceparser.java;

final class JavaImplementsInterfaceRetriever extends JavaInterfaceRetriever
{
    JavaImplementsInterfaceRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    public String getName()
    {
        return "JavaImplementsInterface";
    }

    @Override
    public String getShortName()
    {
        return "ImplementsInterface";
    }

    @Override
    public String getMultipleAttributeInfo()
    {
        return "Implements interface";
    }

    /**
     * Returning false here makes computeAttribute return null at once, and that null is what gets
     * cached for an interface component.
     */
    @Override
    protected boolean appliesTo(final DeclaredType type)
    {
        // Interfaces yield no value for this attribute.
        return !type.isInterface();
    }
}
