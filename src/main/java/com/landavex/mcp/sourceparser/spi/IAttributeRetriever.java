package com.landavex.mcp.sourceparser.spi;

/** Computes a named attribute of a component, which .arc filters can match. */
public interface IAttributeRetriever
{
    /** The unique name .arc files use. */
    String getName();

    String getShortName();

    /** What a multi-valued attribute holds; null when it has one value. */
    default String getMultipleAttributeInfo()
    {
        return null;
    }

    String getBreakCharacters();

    int getNumberOfParameters();

    /** The attribute, several values joined by ';'; null when the component has none. */
    String getAttribute(String componentId, String[] params);

    /** Forgets what was computed, after the model changed. */
    void reset();
}
