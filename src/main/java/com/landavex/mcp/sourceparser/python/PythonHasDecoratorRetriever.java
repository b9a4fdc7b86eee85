package com.landavex.mcp.sourceparser.python;

/**
 * PythonHasDecorator - the decorators on a component, joined with ';'. No
 * value when the component carries none.
 */
final class PythonHasDecoratorRetriever extends PythonAttributeRetriever
{
	PythonHasDecoratorRetriever(final PythonTypeIndex index)
	{
		super(index);
	}

	@Override
	public String getName()
	{
		return "PythonHasDecorator";
	}

	@Override
	public String getShortName()
	{
		return "HasDecorator";
	}

	@Override
	public String getMultipleAttributeInfo()
	{
		return "Has decorator";
	}

	@Override
	protected String computeAttribute(final String componentId, final String[] params)
	{
		// The decorators appear in payload order, e.g. ["a", "b"] gives "a;b". A component unknown
		// to the index, or with no decorators, gives null.
		return createAttribute(index().decoratorsIn(componentId));
	}
}
