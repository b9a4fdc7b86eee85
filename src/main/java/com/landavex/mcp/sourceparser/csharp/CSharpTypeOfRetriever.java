/*
 * Supplies the "TypeOf" attribute: the base class builds it from the supertypes of a component's
 * primary declaration, which are looked up through the type index passed to the constructor.
 */
package com.landavex.mcp.sourceparser.csharp;

/**
 * C#-native supertype retriever, backed by the extractor's declaration facts.
 */
final class CSharpTypeOfRetriever extends CSharpAttributeRetriever
{
    CSharpTypeOfRetriever(final CSharpTypeIndex index)
    {
        super(index);
    }

    @Override
    public String getName()
    {
        return "CSharpTypeOf";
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
    protected String computeAttribute(final CSharpDeclaredType primary)
    {
        return createAttribute(supertypes(primary, true, false));
    }
}
