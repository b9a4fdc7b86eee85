package com.landavex.mcp.arcengine.parser;

import com.landavex.mcp.arcengine.model.ArchitectureFile;

/**
 * Receives the compile errors of .arc files.
 */
public interface IErrorSink
{
  void reportError(ArchitectureFile file, int line, String message);

  boolean hasErrors();
}
