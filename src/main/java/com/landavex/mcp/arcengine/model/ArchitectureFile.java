package com.landavex.mcp.arcengine.model;

import de.schlichtherle.truezip.file.TFile;

/**
 * One .arc file and, once loaded, the artifact tree it declares. Its top-level artifacts are its
 * Artifact children, in declaration order.
 */
public final class ArchitectureFile extends FilePath
{
  private String m_contentFingerprint;
  private boolean m_checked;
  private boolean m_modelLoaded;
  private boolean m_hasDeprecations;
  private boolean m_hasViolations;

  /**
   * Only sets the parent; the project root adds the file as a child once it compiled.
   */
  public ArchitectureFile(final ProjectRoot parent, final TFile file, final String identifyingPath)
  {
    super(parent, identifyingPath, file.getAbsolutePath());
    addChild(new UnassignedInternal(this));
    addChild(new UnassignedExternal(this));
  }

  public void setContentFingerprint(final String contentFingerprint)
  {
    m_contentFingerprint = contentFingerprint;
  }

  public String getContentFingerprint()
  {
    return m_contentFingerprint;
  }

  public void checked(final boolean checked)
  {
    m_checked = checked;
  }

  public boolean isChecked()
  {
    return m_checked;
  }

  public boolean modelLoaded()
  {
    return m_modelLoaded;
  }

  public void setModelLoaded(final boolean modelLoaded)
  {
    m_modelLoaded = modelLoaded;
  }

  public void setHasDeprecations(final boolean hasDeprecations)
  {
    m_hasDeprecations = hasDeprecations;
  }

  public void setHasViolations(final boolean hasViolations)
  {
    m_hasViolations = hasViolations;
  }

  /**
   * @param assignmentsOnly true clears the assignment state only, false drops the loaded artifact tree
   */
  public void clear(final boolean assignmentsOnly)
  {
    getChildren(IClearableArchitectureElement.class).forEach(IClearableArchitectureElement::clear);
    if (!assignmentsOnly)
    {
      getChildren(Artifact.class).forEach(NamedElement::remove);
      m_modelLoaded = false;
    }
  }

  /**
   * The top-level artifacts in declaration order: the first one that matches a component wins.
   */
  public Iterable<Artifact> getArtifactsByPriority()
  {
    return getChildren(Artifact.class);
  }
}
