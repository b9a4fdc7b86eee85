package com.landavex.mcp.arcengine.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A named region of code: the components its include patterns match and its exclude patterns do not,
 * less what its nested artifacts take. Its interfaces say what others may reach of it, its
 * connectors what it may reach.
 */
public final class Artifact extends ArchitectureElement
{
  /**
   * The modifiers an .arc file may write before 'artifact', lowercased.
   */
  public enum Stereotype
  {
    PUBLIC,
    OPTIONAL,
    DEPRECATED,
    UNRESTRICTED,
    RELAXED,
    STRICT
  }

  /**
   * The artifact that finally holds an offered component: the deepest nested artifact that matches it.
   */
  public static final class Match
  {
    private final Artifact m_finalOwner;

    Match(final Artifact finalOwner)
    {
      m_finalOwner = finalOwner;
    }

    public Artifact getFinalOwner()
    {
      return m_finalOwner;
    }
  }

  /**
   * Told which connectors and interfaces hold a component assigned to an artifact.
   */
  public interface IAssignmentObserver
  {
    void assignedToConnector(Connector connector, IAssignableToArtifact assignable);

    void assignedToInterface(Interface iface, IAssignableToArtifact assignable);
  }

  private final Set<Stereotype> m_stereotypes;
  private final FilePath m_definingFile;
  private final int m_referencedFromLineNumber;
  private final String m_localName;
  private final Interface m_defaultInterface;
  private final Connector m_defaultConnector;

  /**
   * @param parent the enclosing artifact or architecture file
   * @param definingFile the file whose text declares the artifact
   * @param referencedFromLineNumber the line of the 'apply' that materialised it, 0 if none did
   * @param localName the dotted name within its defining file
   */
  public Artifact(final NamedElement parent, final String shortName, final Set<Stereotype> stereotypes, final FilePath definingFile,
      final int lineNumber, final int referencedFromLineNumber, final String localName)
  {
    super(parent, shortName, lineNumber);
    m_stereotypes = stereotypes.isEmpty() ? EnumSet.noneOf(Stereotype.class) : EnumSet.copyOf(stereotypes);
    m_definingFile = definingFile;
    m_referencedFromLineNumber = referencedFromLineNumber;
    m_localName = localName;
    m_defaultInterface = new Interface(this, Interface.DEFAULT_NAME, lineNumber, true);
    m_defaultConnector = new Connector(this, Connector.DEFAULT_NAME, lineNumber, true);
    addChild(m_defaultInterface);
    addChild(m_defaultConnector);
  }

  /**
   * @return the dotted path through the enclosing artifacts
   */
  public String getName()
  {
    final Artifact parent = getParent(Artifact.class);
    return parent == null ? getShortName() : parent.getName() + "." + getShortName();
  }

  public String getLocalName()
  {
    return m_localName;
  }

  public FilePath getDefiningFile()
  {
    return m_definingFile;
  }

  public int getReferencedFromLineNumber()
  {
    return m_referencedFromLineNumber;
  }

  public Set<Stereotype> getStereotypesAsSet()
  {
    return m_stereotypes;
  }

  public boolean isPublic()
  {
    return m_stereotypes.contains(Stereotype.PUBLIC);
  }

  public boolean isOptional()
  {
    return m_stereotypes.contains(Stereotype.OPTIONAL);
  }

  public boolean isRelaxed()
  {
    return m_stereotypes.contains(Stereotype.RELAXED);
  }

  public boolean isStrict()
  {
    return m_stereotypes.contains(Stereotype.STRICT);
  }

  public boolean isUnrestricted()
  {
    return m_stereotypes.contains(Stereotype.UNRESTRICTED);
  }

  /**
   * @return true if this artifact or an enclosing one is deprecated
   */
  public boolean isDeprecated()
  {
    final Artifact parent = getParent(Artifact.class);
    return m_stereotypes.contains(Stereotype.DEPRECATED) || parent != null && parent.isDeprecated();
  }

  public Interface getDefaultInterface()
  {
    return m_defaultInterface;
  }

  public Connector getDefaultConnector()
  {
    return m_defaultConnector;
  }

  /**
   * @return the interfaces, the default one first
   */
  public List<Interface> getInterfaces()
  {
    return getChildren(Interface.class);
  }

  /**
   * @return the connectors, the default one first
   */
  public List<Connector> getConnectors()
  {
    return getChildren(Connector.class);
  }

  public Artifact getChildArtifact(final String shortName)
  {
    return getChild(Artifact.class, shortName);
  }

  /**
   * @param directParentOnly true asks only for the direct parent, false for any enclosing artifact
   */
  public boolean hasAsParent(final Artifact artifact, final boolean directParentOnly)
  {
    for (Artifact next = getParent(Artifact.class); next != null; next = next.getParent(Artifact.class))
    {
      if (next == artifact)
      {
        return true;
      }
      if (directParentOnly)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Offers a component: an artifact with include patterns takes what they match, one without them
   * only what its nested artifacts take; a match of an exclude pattern refuses it. The nested
   * artifacts partition what the artifact takes, the first in declaration order winning.
   *
   * @return the match naming the final owner, null if this artifact does not take the component
   */
  public Match offerComponent(final IAssignableToArtifact assignable)
  {
    assert assignable != null : "Parameter 'assignable' of method 'offerComponent' must not be null";
    if (!covers(assignable))
    {
      return null;
    }
    for (final Artifact next : getChildren(Artifact.class))
    {
      final Match match = next.offerComponent(assignable);
      if (match != null)
      {
        return match;
      }
    }
    return getIncludeFilters().isEmpty() ? null : new Match(this);
  }

  /**
   * Reports the interfaces of this artifact and the connectors of this and every enclosing artifact
   * that cover the component. The default interface covers what no declared interface is needed
   * for: all of it when the artifact declares none, else the union of the declared ones. The
   * default connectors cover everything. Keeps no state.
   */
  public void assignComponent(final IAssignableToArtifact assignable, final IAssignmentObserver observer)
  {
    assert assignable != null : "Parameter 'assignable' of method 'assignComponent' must not be null";
    assert observer != null : "Parameter 'observer' of method 'assignComponent' must not be null";

    boolean declared = false;
    boolean covered = false;
    for (final Interface next : getInterfaces())
    {
      if (!next.isDefault())
      {
        declared = true;
        if (next.covers(assignable))
        {
          covered = true;
          observer.assignedToInterface(next, assignable);
        }
      }
    }
    if (covered || !declared)
    {
      observer.assignedToInterface(m_defaultInterface, assignable);
    }

    for (Artifact owner = this; owner != null; owner = owner.getParent(Artifact.class))
    {
      for (final Connector next : owner.getConnectors())
      {
        if (next.isDefault() || next.covers(assignable))
        {
          observer.assignedToConnector(next, assignable);
        }
      }
    }
  }

  /**
   * Called once all components have been assigned. Artifacts keep no assignment state of their own
   * (the AssignmentIndex does), so this only passes the call on to the nested artifacts.
   */
  public void assignmentFinished()
  {
    getChildren(Artifact.class).forEach(Artifact::assignmentFinished);
  }
}
