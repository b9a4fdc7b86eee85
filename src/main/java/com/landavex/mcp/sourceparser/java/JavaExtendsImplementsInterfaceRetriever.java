/*
 * Gives the inherited JavaInterfaceRetriever computation the ExtendsImplementsInterface names; it
 * does not override appliesTo, so which types get a value is left to its parent.
 */
package com.landavex.mcp.sourceparser.java;

final class JavaExtendsImplementsInterfaceRetriever extends JavaInterfaceRetriever
{
    JavaExtendsImplementsInterfaceRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    public String getName()
    {
        return "JavaExtendsImplementsInterface";
    }

    @Override
    public String getShortName()
    {
        return "ExtendsImplementsInterface";
    }

    @Override
    public String getMultipleAttributeInfo()
    {
        return "Extends/implements interface";
    }
}
