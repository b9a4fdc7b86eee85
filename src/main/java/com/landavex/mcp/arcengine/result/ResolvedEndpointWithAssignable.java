package com.landavex.mcp.arcengine.result;

import com.landavex.mcp.arcengine.model.IAssignableToArtifact;

/**
 * An endpoint together with the component the .arc files place.
 */
public record ResolvedEndpointWithAssignable(ResolvedEndpoint endpoint, IAssignableToArtifact assignable)
{
}
