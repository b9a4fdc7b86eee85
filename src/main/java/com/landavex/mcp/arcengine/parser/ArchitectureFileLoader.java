/*
 * Reads one .arc file into the artifact tree under an ArchitectureFile in three steps: a
 * recursive-descent parse that builds artifacts, interfaces, connectors and filters and queues
 * every 'connect to'; the resolution of those queued targets once all names exist; and the
 * connections that modifiers imply. Each applied file is parsed by its own Source into the same
 * tree, and its errors are reported at the applying line of the main file. One error count, shared
 * by all Sources and reset per load, decides the end: any error drops the tree, otherwise the
 * provider is told of the load unless the sink already held errors.
 */
package com.landavex.mcp.arcengine.parser;

import com.landavex.mcp.arcengine.model.ArchitectureElement;
import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.AssignableFilter;
import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.Connector;
import com.landavex.mcp.arcengine.model.FilePath;
import com.landavex.mcp.arcengine.model.IAssignableAttributeRetriever;
import com.landavex.mcp.arcengine.model.IBaseDirectory;
import com.landavex.mcp.arcengine.model.Interface;
import com.landavex.mcp.arcengine.model.NamedElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses an .arc file and builds its artifact tree under the architecture file. The grammar:
 *
 * <pre>
 * file      ::= { apply | artifact }
 * apply     ::= "apply" STRING                     another .arc file, relative to this one
 * artifact  ::= { modifier } "artifact" NAME "{" { filter | interface | connector | connect | artifact | apply } "}"
 * modifier  ::= "public" | "optional" | "deprecated" | "unrestricted" | "relaxed" | "strict"
 * filter    ::= ( "include" | "exclude" ) [ NAME ":" ] STRING      NAME: an attribute retriever
 * interface ::= "interface" NAME "{" { filter } "}"
 * connector ::= "connector" NAME "{" { filter | connect } "}"
 * connect   ::= "connect" "to" target { "," target }
 * target    ::= NAME { "." NAME }                  an artifact, or an artifact's interface
 * </pre>
 *
 * Line comments start with '//'. Any error leaves the file without artifacts.
 */
public final class ArchitectureFileLoader
{
  /**
   * These are the tokens that may precede 'artifact'. Each one maps to a Stereotype by
   * upper-casing, so this set and the enum must stay in step.
   */
  private static final Set<String> MODIFIERS = Set.of("public", "optional", "deprecated", "unrestricted", "relaxed", "strict");

  private final IBaseDirectory m_baseDirectory;
  private final ArchitectureProvider m_provider;
  private final IErrorSink m_errorSink;

  /**
   * State of the current load, reset at the start of loadArchitectureFile, so the loader holds one
   * load at a time.
   */
  private ArchitectureFile m_file;
  private int m_errors;
  /**
   * Filled during parsing and resolved only after the whole tree, applied files included, exists,
   * so a connect may name an artifact declared further down.
   */
  private final List<PendingConnect> m_pendingConnects = new ArrayList<>();
  /**
   * Paths of the files whose parse is in progress. A path leaves the set when its parse ends, so
   * only an apply back into the current chain is refused, not a second apply of the same file
   * elsewhere.
   */
  private final Set<Path> m_applying = new HashSet<>();

  /**
   * baseDirectory may be null; applied files are then identified by their absolute path.
   */
  public ArchitectureFileLoader(final IBaseDirectory baseDirectory, final ArchitectureProvider provider, final IErrorSink errorSink)
  {
    assert provider != null : "Parameter 'provider' of method 'ArchitectureFileLoader' must not be null";
    assert errorSink != null : "Parameter 'errorSink' of method 'ArchitectureFileLoader' must not be null";
    m_baseDirectory = baseDirectory;
    m_provider = provider;
    m_errorSink = errorSink;
  }

  public void loadArchitectureFile(final ArchitectureFile file)
  {
    assert file != null : "Parameter 'file' of method 'loadArchitectureFile' must not be null";
    m_file = file;
    m_pendingConnects.clear();
    m_errors = 0;
    // Taken before parsing: if the sink already held errors, even a clean load is not announced to
    // the provider.
    final boolean hadErrors = m_errorSink.hasErrors();

    new Source(file, Path.of(file.getAbsolutePath()), 0).parseFile(file, "");
    if (m_errors == 0)
    {
      // Resolution runs only on an error-free parse; errors it reports raise m_errors and so also
      // stop the implicit grants below.
      m_pendingConnects.forEach(PendingConnect::resolve);
    }
    if (m_errors == 0)
    {
      // The file itself contains the top-level artifacts, and each artifact contains its nested
      // ones.
      grantImplicitly(file);
      file.getChildrenRecursively(Artifact.class).forEach(this::grantImplicitly);
    }

    // The file is marked loaded before any clearing, so a failed load ends with modelLoaded false
    // through clear(false) and with its artifacts removed.
    file.setModelLoaded(true);
    if (m_errors > 0)
    {
      file.clear(false);
    }
    else if (!hadErrors)
    {
      m_provider.architectureFileLoaded(file);
    }
  }

  /**
   * The connections the modifiers of a container's artifacts imply, in declaration order: 'relaxed'
   * reaches every sibling below, 'strict' the next sibling below, a 'public' artifact is reached by
   * every sibling above and exposed by its parent's default interface, and 'unrestricted' reaches every
   * interface outside itself.
   */
  private void grantImplicitly(final NamedElement container)
  {
    // Siblings are taken in declaration order. With A, B, C where A is strict and C is public, A
    // connects to B and C, and B connects to C.
    final List<Artifact> siblings = container.getChildren(Artifact.class);
    for (int i = 0; i < siblings.size(); i++)
    {
      final Artifact artifact = siblings.get(i);
      final Connector connector = artifact.getDefaultConnector();
      for (int j = i + 1; j < siblings.size(); j++)
      {
        // Only siblings further down are considered, so a public artifact is not reached by those
        // declared after it, and 'relaxed' never reaches upwards.
        if (artifact.isRelaxed() || artifact.isStrict() && j == i + 1 || siblings.get(j).isPublic())
        {
          connector.connect(siblings.get(j).getDefaultInterface(), true);
        }
      }
      // A top-level public artifact has no parent artifact to expose it, so only the sibling
      // connections apply to it.
      if (artifact.isPublic() && container instanceof Artifact parent)
      {
        parent.getDefaultInterface().expose(artifact.getDefaultInterface());
      }
      if (artifact.isUnrestricted())
      {
        // Searches the whole file, not only the container, and skips the artifact's own interfaces
        // and those of artifacts nested in it. These connections are marked not cycle-relevant.
        for (final Interface next : m_file.getChildrenRecursively(Interface.class))
        {
          final Artifact owner = next.getParent(Artifact.class);
          if (owner != artifact && !owner.hasAsParent(artifact, false))
          {
            connector.connect(next, false);
          }
        }
      }
    }
  }

  private Path relativeToBase(final Path path)
  {
    if (m_baseDirectory != null)
    {
      try
      {
        // relativize throws IllegalArgumentException when the two paths cannot be related, for
        // example on different roots; the absolute path is then kept.
        return m_baseDirectory.getRootPath().toAbsolutePath().relativize(path);
      }
      catch (final IllegalArgumentException e)
      {
        // a different root: the absolute path identifies the file
      }
    }
    return path;
  }

  /** A 'connect to' resolved once the whole tree is built. */
  private record PendingConnect(Source source, Connector connector, Artifact scope, List<String> target, int line)
  {
    /**
     * The first name is looked up as an artifact among the children of the scope's parent, then
     * that parent's parent and so on outward, so the nearest scope wins. From B inside A, 'C' is
     * sought among A's children first, then among the file's.
     */
    void resolve()
    {
      Artifact current = null;
      for (NamedElement container = scope.getParent(); container != null && current == null; container = container.getParent())
      {
        current = container.getChild(Artifact.class, target.getFirst());
      }
      Interface iface = null;
      // Each further name descends into a nested artifact; only the last name may instead name an
      // interface. 'A.B.api' ends at B's interface 'api' when B has no nested artifact called
      // 'api'.
      for (int i = 1; i < target.size() && current != null; i++)
      {
        final Artifact child = current.getChildArtifact(target.get(i));
        if (child == null && i == target.size() - 1)
        {
          iface = current.getChild(Interface.class, target.getLast());
        }
        current = child;
      }
      // A path that ends at an artifact connects to that artifact's default interface.
      if (iface == null && current != null)
      {
        iface = current.getDefaultInterface();
      }
      if (iface == null)
      {
        source.error(line, "'connect to " + String.join(".", target) + "' names no artifact or interface");
        return;
      }
      // Explicit connections are cycle-relevant, and Connector.connect ignores a target it already
      // has.
      connector.connect(iface, true);
    }
  }

  /**
   * string marks a quoted token, so a quoted 'artifact' is never read as a keyword or a name.
   */
  private record Token(String text, boolean string, int line)
  {
  }

  /** Thrown at the first syntax error of a file: the rest of it is not read. */
  private static final class SyntaxError extends Exception
  {
    SyntaxError()
    {
      // No message, cause, suppression or stack trace: the error is already reported, and the
      // exception only unwinds the parse.
      super(null, null, false, false);
    }
  }

  /** One .arc text, the main file or one applied by it, and the parser over its tokens. */
  private final class Source
  {
    /**
     * Written into each artifact as its defining file. For the main file this is m_file itself,
     * which error uses to tell the two cases apart.
     */
    private final FilePath m_definingFile;
    private final Path m_path;
    /**
     * The line in the main file of the outermost 'apply' that led here, or 0 for the main file;
     * nested applies keep it.
     */
    private final int m_referencedFromLine;
    private List<Token> m_tokens;
    /**
     * Index of the next unread token. It is never reset, so each Source parses one file once.
     */
    private int m_position;

    Source(final FilePath definingFile, final Path path, final int referencedFromLine)
    {
      m_definingFile = definingFile;
      m_path = path;
      m_referencedFromLine = referencedFromLine;
    }

    /**
     * Errors in an applied file are reported at the applying line, naming their own place.
     */
    void error(final int line, final String message)
    {
      m_errors++;
      if (m_definingFile == m_file)
      {
        m_errorSink.reportError(m_file, line, message);
      }
      else
      {
        m_errorSink.reportError(m_file, m_referencedFromLine, m_definingFile.getIdentifyingPath() + ": " + line + ": " + message);
      }
    }

    private SyntaxError syntaxError(final String message)
    {
      final Token token = m_position < m_tokens.size() ? m_tokens.get(m_position) : null;
      error(token != null ? token.line() : lastLine(), token != null ? message + ", found '" + token.text() + "'"
        : message + " before the end of the file");
      return new SyntaxError();
    }

    private int lastLine()
    {
      return m_tokens.isEmpty() ? 1 : m_tokens.getLast().line();
    }

    void parseFile(final NamedElement parent, final String localPrefix)
    {
      final String text;
      try
      {
        text = Files.readString(m_path);
      }
      catch (final IOException e)
      {
        error(0, "cannot read " + m_path + ": " + e.getMessage());
        return;
      }
      // The file is marked in progress only after a successful read and unmarked in finally,
      // however the parse ends.
      m_applying.add(m_path);
      try
      {
        m_tokens = tokenize(text);
        // The top level accepts only apply and artifact; anything else goes to parseArtifact and
        // fails there at expect('artifact').
        while (m_position < m_tokens.size())
        {
          if (at("apply"))
          {
            parseApply(parent);
          }
          else
          {
            parseArtifact(parent, localPrefix);
          }
        }
      }
      catch (final SyntaxError e)
      {
        // reported; the rest of this file is not read
      }
      finally
      {
        m_applying.remove(m_path);
      }
    }

    private List<Token> tokenize(final String text) throws SyntaxError
    {
      final List<Token> tokens = new ArrayList<>();
      // Lines are counted from 1, and only '\n' advances the count, so a '\r\n' ending counts
      // once.
      int line = 1;
      int i = 0;
      while (i < text.length())
      {
        final char c = text.charAt(i);
        if (c == '\n')
        {
          line++;
          i++;
        }
        else if (Character.isWhitespace(c))
        {
          i++;
        }
        else if (text.startsWith("//", i))
        {
          // A '//' comment runs to the end of the line; the newline itself is left for the first
          // branch to count.
          while (i < text.length() && text.charAt(i) != '\n')
          {
            i++;
          }
        }
        else if (c == '"')
        {
          // Strings have no escapes and must close on the same line; the token text excludes the
          // quotes.
          final int end = text.indexOf('"', i + 1);
          final int newline = text.indexOf('\n', i + 1);
          if (end < 0 || newline >= 0 && newline < end)
          {
            error(line, "unterminated string");
            throw new SyntaxError();
          }
          tokens.add(new Token(text.substring(i + 1, end), true, line));
          i = end + 1;
        }
        else if (Character.isLetter(c) || c == '_')
        {
          // Names are letters, digits and '_' and start with a letter or '_'. Keywords are names
          // too and are told apart only by at().
          int end = i + 1;
          while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
          {
            end++;
          }
          tokens.add(new Token(text.substring(i, end), false, line));
          i = end;
        }
        else if ("{}.,:".indexOf(c) >= 0)
        {
          tokens.add(new Token(String.valueOf(c), false, line));
          i++;
        }
        else
        {
          // Any other character outside quotes, such as '-' or '*', stops tokenizing, and no token
          // of this file is parsed.
          error(line, "unexpected character '" + c + "'");
          throw new SyntaxError();
        }
      }
      return tokens;
    }

    private boolean at(final String keyword)
    {
      return m_position < m_tokens.size() && !m_tokens.get(m_position).string() && m_tokens.get(m_position).text().equals(keyword);
    }

    private Token expect(final String keyword) throws SyntaxError
    {
      if (!at(keyword))
      {
        throw syntaxError("expected '" + keyword + "'");
      }
      return m_tokens.get(m_position++);
    }

    private Token expectName() throws SyntaxError
    {
      final Token token = m_position < m_tokens.size() ? m_tokens.get(m_position) : null;
      // Only the first character is checked, since tokenize makes any token that starts with a
      // letter or '_' a whole name. A keyword such as 'artifact' is accepted as a name.
      if (token == null || token.string() || !Character.isLetter(token.text().charAt(0)) && token.text().charAt(0) != '_')
      {
        throw syntaxError("expected a name");
      }
      m_position++;
      return token;
    }

    private Token expectString() throws SyntaxError
    {
      if (m_position >= m_tokens.size() || !m_tokens.get(m_position).string())
      {
        throw syntaxError("expected a quoted pattern or path");
      }
      return m_tokens.get(m_position++);
    }

    private void parseApply(final NamedElement parent) throws SyntaxError
    {
      final Token keyword = expect("apply");
      final Token operand = expectString();
      // Resolved against this file's directory, not the base directory, and normalized so that
      // 'x/../lib.arc' and 'lib.arc' count as one file in the cycle check.
      final Path path = m_path.resolveSibling(operand.text()).toAbsolutePath().normalize();
      if (m_applying.contains(path))
      {
        // If b.arc applies c.arc and c.arc applies b.arc again, the inner apply is reported here
        // and skipped, and parsing goes on.
        error(keyword.line(), "'apply \"" + operand.text() + "\"' applies a file that is being applied already");
        return;
      }
      // Applies nested in applied files keep the outermost applying line, so every error lands on
      // a line of the main file.
      final int line = m_referencedFromLine > 0 ? m_referencedFromLine : keyword.line();
      // The slice has no parent and is never added to the tree; it only names the applied file for
      // its artifacts and messages.
      final FilePath slice = new FilePath(null, relativeToBase(path).toString(), path.toString());
      // the applied artifacts' local names are their names within the applied file
      new Source(slice, path, line).parseFile(parent, "");
    }

    private void parseArtifact(final NamedElement parent, final String localPrefix) throws SyntaxError
    {
      final Set<Artifact.Stereotype> stereotypes = EnumSet.noneOf(Artifact.Stereotype.class);
      // Modifiers may repeat and come in any order; duplicates collapse in the set.
      while (m_position < m_tokens.size() && !m_tokens.get(m_position).string() && MODIFIERS.contains(m_tokens.get(m_position).text()))
      {
        stereotypes.add(Artifact.Stereotype.valueOf(m_tokens.get(m_position++).text().toUpperCase(Locale.ROOT)));
      }
      expect("artifact");
      final Token name = expectName();
      // A local name joins the names of the enclosing artifacts in this file, so artifact model
      // inside core gets 'core.model'. An applied file starts again from ''.
      final String localName = localPrefix.isEmpty() ? name.text() : localPrefix + "." + name.text();
      final Artifact artifact = new Artifact(parent, name.text(), stereotypes, m_definingFile, name.line(), m_referencedFromLine, localName);
      // A duplicate name is reported, but the artifact's body is still read so that parsing can
      // continue.
      addUnique(parent, artifact, name.line());
      expect("{");
      // At the end of the tokens at('}') is false, so a missing '}' ends in the syntax error of
      // the else branch instead of looping.
      while (!at("}"))
      {
        if (at("include") || at("exclude"))
        {
          parseFilter(artifact);
        }
        else if (at("interface"))
        {
          final Token nameToken = nextNamed("interface");
          final Interface iface = new Interface(artifact, nameToken.text(), nameToken.line(), false);
          addUnique(artifact, iface, nameToken.line());
          parseBody(iface, null);
        }
        else if (at("connector"))
        {
          final Token nameToken = nextNamed("connector");
          final Connector connector = new Connector(artifact, nameToken.text(), nameToken.line(), false);
          addUnique(artifact, connector, nameToken.line());
          parseBody(connector, connector);
        }
        else if (at("connect"))
        {
          // A 'connect' directly in an artifact body belongs to that artifact's default connector.
          parseConnect(artifact.getDefaultConnector(), artifact);
        }
        else if (at("apply"))
        {
          parseApply(artifact);
        }
        else if (at("artifact") || m_position < m_tokens.size() && MODIFIERS.contains(m_tokens.get(m_position).text()))
        {
          parseArtifact(artifact, localName);
        }
        else
        {
          throw syntaxError("expected 'include', 'exclude', 'interface', 'connector', 'connect', 'apply', 'artifact' or '}'");
        }
      }
      expect("}");
    }

    private Token nextNamed(final String keyword) throws SyntaxError
    {
      expect(keyword);
      return expectName();
    }

    /** The body of an interface or, with connect statements, of a connector. */
    private void parseBody(final ArchitectureElement element, final Connector connector) throws SyntaxError
    {
      expect("{");
      while (!at("}"))
      {
        if (at("include") || at("exclude"))
        {
          parseFilter(element);
        }
        else if (connector != null && at("connect"))
        {
          // A Connector is always constructed with the artifact whose body declares it as its
          // parent, so the cast holds.
          parseConnect(connector, (Artifact) connector.getParent());
        }
        else
        {
          throw syntaxError(connector != null ? "expected 'include', 'exclude', 'connect' or '}'" : "expected 'include', 'exclude' or '}'");
        }
      }
      expect("}");
    }

    private void parseFilter(final ArchitectureElement element) throws SyntaxError
    {
      final boolean include = at("include");
      final Token keyword = m_tokens.get(m_position++);
      String retrieverName = m_provider.getDefaultRetrieverName();
      String original = "";
      // Any unquoted token after include or exclude is read as a retriever name.
      if (m_position < m_tokens.size() && !m_tokens.get(m_position).string())
      {
        retrieverName = expectName().text();
        expect(":");
        original = retrieverName + ": ";
      }
      final Token pattern = expectString();
      final IAssignableAttributeRetriever retriever = m_provider.getAttributeRetriever(retrieverName);
      if (retriever == null)
      {
        // An unknown retriever is reported without a syntax error, so parsing goes on and the
        // filter is left out.
        error(keyword.line(), "unknown attribute retriever '" + retrieverName + "'");
        return;
      }
      element.addFilter(new AssignableFilter(original + pattern.text(), retriever, pattern.text()), include);
    }

    private void parseConnect(final Connector connector, final Artifact scope) throws SyntaxError
    {
      final Token keyword = expect("connect");
      expect("to");
      while (true)
      {
        final List<String> target = new ArrayList<>();
        // Each comma-separated target, such as 'A.B.api', is queued as its list of names together
        // with the line of 'connect'.
        target.add(expectName().text());
        while (at("."))
        {
          m_position++;
          target.add(expectName().text());
        }
        m_pendingConnects.add(new PendingConnect(this, connector, scope, target, keyword.line()));
        if (!at(","))
        {
          return;
        }
        m_position++;
      }
    }

    private void addUnique(final NamedElement parent, final ArchitectureElement element, final int line)
    {
      // Names are unique per parent across artifacts, interfaces and connectors together. The
      // implicit 'default' interface and connector also hold their names, so declaring an
      // interface 'default' is an error.
      if (parent.getChild(ArchitectureElement.class, element.getShortName()) != null)
      {
        error(line, "the name '" + element.getShortName() + "' is declared twice in the same scope");
        return;
      }
      parent.addChild(element);
    }
  }
}
