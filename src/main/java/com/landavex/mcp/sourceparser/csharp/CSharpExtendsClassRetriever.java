package com.landavex.mcp.sourceparser.csharp;

/**
 * Supertypes of a class: the extended types, transitively through their own extended
 * types; implemented interfaces are not followed.
 */
final class CSharpExtendsClassRetriever extends CSharpAttributeRetriever
{
    CSharpExtendsClassRetriever(CSharpTypeIndex index)
    {
        super(index);
    }

    @Override
    public String getName()
    {
        return "CSharpExtendsClass";
    }

    @Override
    public String getShortName()
    {
        return "ExtendsClass";
    }

    @Override
    public String getMultipleAttributeInfo()
    {
        return "Extends class";
    }

    @Override
    protected boolean appliesTo(CSharpDeclaredType type)
    {
        // Only classes get a value; interfaces, enums and other kinds yield null.
        return type.isClass();
    }

    @Override
    protected String computeAttribute(CSharpDeclaredType primaryType)
    {
        // Extended types are collected and followed transitively. If C extends B and B extends A,
        // the value for C is "B;A".
        return createAttribute(supertypes(primaryType, false, false));
    }
}
