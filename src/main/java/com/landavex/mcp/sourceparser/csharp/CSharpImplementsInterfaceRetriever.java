/*
 * Reports the interfaces that a type of any kind reaches through its hierarchy, joined with
 * semicolons, or null when it reaches none.
 */
package com.landavex.mcp.sourceparser.csharp;

/**
 * Interfaces implemented, transitively through extended types and through the implemented
 * interfaces themselves.
 */
final class CSharpImplementsInterfaceRetriever extends CSharpAttributeRetriever
{
    CSharpImplementsInterfaceRetriever(CSharpTypeIndex index)
    {
        super(index);
    }

    @Override
    public String getName()
    {
        return "CSharpImplementsInterface";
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

    @Override
    protected String computeAttribute(CSharpDeclaredType primaryType)
    {
        // With both flags true, base types are walked but left out of the result. For example, if
        // A extends B and implements IX, and B implements IY, the walk visits B first and yields
        // IY;IX.
        return createAttribute(supertypes(primaryType, true, true));
    }
}
