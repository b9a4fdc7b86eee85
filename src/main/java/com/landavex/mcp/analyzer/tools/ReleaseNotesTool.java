/*
 * Answers the release_notes tool call from the notes bundled with the running build, plus a newer
 * version's notes if a launcher cache was supplied. With no usable "since" argument, the reply
 * holds at most one section, the running version's. With a textual "since", it holds whatever
 * ReleaseNotesLibrary.since returns for that version. The tool is marked as working before a
 * project is bound or configured, because it uses no project state.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.LauncherCache;
import com.landavex.foundation.ReleaseNotesLibrary;
import com.landavex.foundation.ServerVersion;

import java.util.List;

/**
 * The release notes: those bundled with this build, and those of a newer version the launcher
 * has cached.
 */
public class ReleaseNotesTool implements Tool
{
    /** Null when no launcher is involved. */
    private final LauncherCache m_cache;

    /**
     * The cache may be null; call() then leaves out newerVersionNotes.
     */
    public ReleaseNotesTool(final LauncherCache cache)
    {
        m_cache = cache;
    }

    @Override
    public String name()
    {
        return "release_notes";
    }

    @Override
    public String description()
    {
        return "Returns release notes. Without arguments: the notes of the running version. With 'since' (a "
            + "version): every version released after it, newest first — what changed since the user's last "
            + "upgrade; an unknown version is an error naming the known ones. Each section is {version, date, "
            + "unreleased, upgrading, notes}; 'upgrading' holds what a user must do when moving to it. "
            + "'newerVersionNotes' carries the notes of a newer version the launcher has already found (see "
            + "server_version's 'update'), when it has them. Works before any project is bound.";
    }

    /**
     * True because call() reads only the build's bundled notes and the launcher cache, never a
     * bound project.
     */
    @Override
    public boolean worksUnbound()
    {
        return true;
    }

    @Override
    public boolean worksUnconfigured()
    {
        return true;
    }

    @Override
    public boolean readOnly()
    {
        return true;
    }

    @Override
    public boolean idempotent()
    {
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        // "since" is declared but not required, so an empty object is valid input and means "the
        // running version only".
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.putObject("properties").putObject("since").put("type", "string")
            .put("description", "a version: the notes of every later one are returned");
        return schema;
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        return JsonSchema.object(json, "Release notes.")
            .requiredField("version", "string", "the running version")
            .objectArray("sections",
                JsonSchema.object(json, "The notes of one version.")
                    .requiredField("version", "string", "the version")
                    .field("date", "string", "its release date, yyyy-MM-dd")
                    .requiredField("unreleased", "boolean", "not released yet")
                    .field("upgrading", "string", "what to do when upgrading to it")
                    .requiredField("notes", "string", "the notes, markdown"),
                "the versions asked for, newest first")
            .field("newerVersionNotes", "string", "the notes of a newer version the launcher has cached")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        final String running = ServerVersion.version();
        final ReleaseNotesLibrary library = ReleaseNotesLibrary.bundled();
        // A null arguments node is treated the same as an absent "since".
        final JsonNode since = arguments == null ? null : arguments.get("since");
        // Only a textual "since" selects the since-query. Any other type, for example {"since":
        // 3}, falls through to the running-version branch. That branch wraps the one Optional
        // section in a list, or gives an empty list when the bundle has no notes for the running
        // version.
        final List<ReleaseNotesLibrary.Section> sections = since != null && since.isTextual()
            ? library.since(since.asText())
            : library.version(running).map(List::of).orElse(List.of());
        final ObjectNode root = json.createObjectNode();
        // The running version is always reported at the top level, even when "sections" is empty.
        root.put("version", running);
        final ArrayNode array = root.putArray("sections");
        for (final ReleaseNotesLibrary.Section section : sections)
        {
            final ObjectNode node = array.addObject();
            node.put("version", section.version());
            // Date and upgrading are optional in the schema, so they are left out when null rather
            // than written as JSON null.
            if (section.date() != null)
            {
                node.put("date", section.date());
            }
            node.put("unreleased", section.unreleased());
            if (section.upgrading() != null)
            {
                node.put("upgrading", section.upgrading());
            }
            node.put("notes", section.notes());
        }
        // The newer-version lookup runs only when a launcher cache exists. The field is added only
        // if the cache returns notes newer than the running version.
        if (m_cache != null)
        {
            m_cache.notesNewerThan(running).ifPresent(notes -> root.put("newerVersionNotes", notes));
        }
        return root;
    }
}
