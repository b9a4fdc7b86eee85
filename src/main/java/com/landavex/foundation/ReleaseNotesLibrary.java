package com.landavex.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The release notes, parsed from the copy bundled at the classpath root
 * ({@code /release-notes.md}).
 */
public final class ReleaseNotesLibrary
{
    static final String RESOURCE = "/release-notes.md";

    private static final String HEADING = "## ";
    private static final String SUB_HEADING = "### ";
    private static final String UPGRADING = "### Upgrading";
    private static final String UNRELEASED = "(unreleased)";
    private static final String SEPARATOR = "---";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * One version section.
     *
     * @param version the first word of the heading
     * @param date date ("YYYY-MM-DD") found in the heading, absent when there is none
     * @param unreleased the heading contains {@code (unreleased)}
     * @param upgrading the {@code ### Upgrading} block, absent when the section has none
     * @param notes everything below the heading, {@code ### Upgrading} included
     */
    public record Section(String version, String date, boolean unreleased, String upgrading, String notes)
    {
    }

    private final List<Section> m_sections;

    private ReleaseNotesLibrary(final List<Section> sections)
    {
        // The copy is unmodifiable, so all() and the sublists from since() cannot be changed by
        // callers.
        m_sections = List.copyOf(sections);
    }

    /** The notes bundled on the classpath. */
    public static ReleaseNotesLibrary bundled()
    {
        try (InputStream in = ReleaseNotesLibrary.class.getResourceAsStream(RESOURCE))
        {
            if (in == null)
            {
                throw new IllegalStateException("Missing classpath resource " + RESOURCE
                    + " — the build copies docs/release-notes.md there at generate-resources.");
            }
            return of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("Failed to read " + RESOURCE, ex);
        }
    }

    /** Parses release notes split into sections by {@code ## } headings. */
    public static ReleaseNotesLibrary of(final String markdown)
    {
        List<Section> sections = new ArrayList<>();
        // The limit -1 keeps trailing empty lines. Lines split on '\n' only, so a '\r' stays at a
        // line end; strip() in the heading and separator checks absorbs it.
        List<String> lines = List.of(markdown.split("\n", -1));

        // Text before the first "## " heading belongs to no section and is dropped; input without
        // headings gives an empty library.
        int heading = -1;
        for (int i = 0; i < lines.size(); i++)
        {
            if (lines.get(i).startsWith(HEADING))
            {
                // A section ends where the next heading starts; the last one runs to the end of
                // the input.
                if (heading >= 0)
                    sections.add(section(lines, heading, i));
                heading = i;
            }
        }
        if (heading >= 0)
            sections.add(section(lines, heading, lines.size()));

        return new ReleaseNotesLibrary(sections);
    }

    /** Every section, in the order of the file. */
    public List<Section> all()
    {
        return m_sections;
    }

    /** The notes of one version, or absent when the bundled notes do not mention it. */
    public Optional<Section> version(final String version)
    {
        // With duplicate headings the first section wins.
        return m_sections.stream().filter(s -> s.version().equals(version)).findFirst();
    }

    /**
     * The sections before the one named exactly {@code version}, in file order; the named
     * section itself is not included.
     *
     * @throws IllegalArgumentException when the bundled notes do not mention the version
     */
    public List<Section> since(final String version)
    {
        // With sections [3.0, 2.1, 2.0], since("2.1") returns [3.0]; since("3.0") returns an empty
        // list.
        for (int i = 0; i < m_sections.size(); i++)
        {
            if (m_sections.get(i).version().equals(version))
                return m_sections.subList(0, i);
        }
        throw new IllegalArgumentException("Version '" + version + "' is not in the release notes this build"
            + " ships with. Known versions: " + versions() + ". A version newer than the running server is not"
            + " describable from inside it — ask server_version which build this is.");
    }

    /** The known versions, in file order. */
    public List<String> versions()
    {
        return m_sections.stream().map(Section::version).toList();
    }

    private static Section section(final List<String> lines, final int heading, final int end)
    {
        String title = lines.get(heading).substring(HEADING.length()).strip();
        // "## 1.4.0 (unreleased)" gives version "1.4.0", unreleased true and no date; the date is
        // the first YYYY-MM-DD match anywhere in the title.
        String version = title.split("\\s+", 2)[0];
        Matcher date = DATE.matcher(title);

        List<String> body = trimSeparator(lines.subList(heading + 1, end));
        return new Section(version,
            date.find() ? date.group() : null,
            title.contains(UNRELEASED),
            upgrading(body),
            String.join("\n", body).strip());
    }

    /** Drops trailing blank lines and a closing {@code ---} separator. */
    private static List<String> trimSeparator(final List<String> body)
    {
        int end = body.size();
        // Blank lines go first so a separator followed by blank lines is still found; only one
        // separator is removed.
        while (end > 0 && body.get(end - 1).isBlank())
            end--;
        if (end > 0 && body.get(end - 1).strip().equals(SEPARATOR))
            end--;
        return body.subList(0, end);
    }

    private static String upgrading(final List<String> body)
    {
        int start = -1;
        for (int i = 0; i < body.size(); i++)
        {
            // Only the first exact "### Upgrading" line opens the block. It ends at the next line
            // starting with "### ", which must start in the first column.
            if (start < 0 && body.get(i).strip().equals(UPGRADING))
                start = i + 1;
            else if (start >= 0 && body.get(i).startsWith(SUB_HEADING))
                return String.join("\n", body.subList(start, i)).strip();
        }
        // Without a following sub-heading the "Upgrading" block runs to the end of the section
        return start < 0 ? null : String.join("\n", body.subList(start, body.size())).strip();
    }
}
