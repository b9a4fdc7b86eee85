package com.landavex.mcp.arcengine.parser;

import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.IAssignableAttributeRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the loader needs to compile .arc files: the attribute retrievers their filters name. Keeps
 * the files that loaded without errors.
 */
public abstract class ArchitectureProvider
{
  private final List<ArchitectureFile> m_availableArchitectureFiles = new ArrayList<>();

  public abstract String getDefaultRetrieverName();

  /**
   * @return the retriever of this name, null if there is none
   */
  public abstract IAssignableAttributeRetriever getAttributeRetriever(String name);

  public Collection<ArchitectureFile> getAvailableArchitectureFiles()
  {
    return List.copyOf(m_availableArchitectureFiles);
  }

  /**
   * A file loaded without errors replaces an earlier one of the same path.
   */
  void architectureFileLoaded(final ArchitectureFile file)
  {
    m_availableArchitectureFiles.removeIf(f -> f.getAbsolutePath().equals(file.getAbsolutePath()));
    m_availableArchitectureFiles.add(file);
  }
}
