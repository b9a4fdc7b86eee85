package com.landavex.mcp.arcengine.model;

import java.nio.file.Path;

/**
 * The directory architecture files are identified relative to.
 */
public interface IBaseDirectory
{
  Path getRootPath();
}
