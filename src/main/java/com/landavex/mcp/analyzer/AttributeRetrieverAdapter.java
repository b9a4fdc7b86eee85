/*
 * Wraps a source-parser attribute retriever so it can serve as a retriever for assignable
 * artifacts. Every query except presentation name, attribute lookup and toString is forwarded
 * unchanged to the single delegate, which holds any state, so reset acts on it directly.
 */
package com.landavex.mcp.analyzer;

import com.landavex.foundation.StringUtility;
import com.landavex.mcp.arcengine.model.IAssignableAttributeRetriever;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;

/**
 * Adapts an {@link IAttributeRetriever} to {@link IAssignableAttributeRetriever}, passing the
 * assignable's architecture filter name to the delegate.
 */
final class AttributeRetrieverAdapter implements IAssignableAttributeRetriever
{
    private final IAttributeRetriever m_delegate;

    AttributeRetrieverAdapter(final IAttributeRetriever delegate)
    {
        assert delegate != null : "Parameter 'delegate' of method 'AttributeRetrieverAdapter' must not be null";
        m_delegate = delegate;
    }

    @Override
    public String getName()
    {
        return m_delegate.getName();
    }

    @Override
    public String getShortName()
    {
        return m_delegate.getShortName();
    }

    @Override
    public String getPresentationName()
    {
        // Built from the short name, not the full name, by humanizing its mixed case.
        return StringUtility.convertMixedCaseToHumanizedString(m_delegate.getShortName());
    }

    @Override
    public String getBreakCharacters()
    {
        return m_delegate.getBreakCharacters();
    }

    @Override
    public int getNumberOfParameters()
    {
        return m_delegate.getNumberOfParameters();
    }

    @Override
    public String getMultipleAttributeInfo()
    {
        return m_delegate.getMultipleAttributeInfo();
    }

    @Override
    public String getAttribute(final IAssignableToArtifact assignable, final String[] params)
    {
        assert assignable != null : "Parameter 'assignable' of method 'getAttribute' must not be null";
        // Only the assignable's architecture filter name reaches the delegate; params pass through
        // untouched.
        return m_delegate.getAttribute(assignable.getArchitectureFilterName(), params);
    }

    @Override
    public void reset()
    {
        m_delegate.reset();
    }

    @Override
    public String toString()
    {
        // Uses the delegate's full name, so this matches getName rather than the presentation
        // name.
        return m_delegate.getName();
    }
}
