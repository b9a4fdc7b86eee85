package com.landavex.foundation;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * What sits in the launcher's cache directory: the version directories found there and the
 * newest version recorded in the cached manifest, reported as separate facts.
 */
public final class LauncherCache
{
    private static final String VERSIONS = "versions";
    private static final String MANIFEST = "manifest-cache.json";
    private static final String NOTES = "release-notes.md";
    private static final String LAST_CHECK_ERROR = "last-check-error";

    // `"version" : "1.2.3"` entries in the cached manifest
    private static final Pattern VERSION_FIELD = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"");

    private final Path m_root;

    /**
     * Each slot is null when nothing newer than the running version was found; isEmpty is true
     * only when both are null.
     */
    public record Update(String staged, String latest)
    {
        public boolean isEmpty()
        {
            return staged == null && latest == null;
        }
    }

    public LauncherCache(final Path root)
    {
        m_root = root;
    }

    /**
     * What sits in the cache beyond the running version: the newest downloaded version and
     * the newest version known from the manifest. Both slots can be set at once.
     */
    public Update inspect(final String runningVersion)
    {
        // Only version directories holding a jar count as staged, so a directory with notes but no
        // jar never shows up here.
        String staged = downloaded().stream()
            .filter(version -> compare(version, runningVersion) > 0)
            .max(LauncherCache::compare)
            .orElse(null);
        // The manifest slot is filled independently, so it can name a version that has not been
        // downloaded.
        String latest = latestKnown()
            .filter(version -> compare(version, runningVersion) > 0)
            .orElse(null);
        return new Update(staged, latest);
    }

    /**
     * The notes of the newest cached version newer than the running one. Absent unless such
     * a version directory exists and holds readable notes.
     */
    public Optional<String> notesNewerThan(final String runningVersion)
    {
        // This uses every cached directory, jar or not. Only the newest newer version is tried: if
        // its notes are missing or unreadable the result is empty, with no fallback to an older
        // version.
        return cachedVersions()
            .filter(version -> compare(version, runningVersion) > 0)
            .max(LauncherCache::compare)
            .flatMap(version -> read(m_root.resolve(VERSIONS).resolve(version).resolve(NOTES)));
    }

    private Stream<String> cachedVersions()
    {
        List<String> versions = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(m_root.resolve(VERSIONS)))
        {
            for (Path entry : entries)
            {
                if (Files.isDirectory(entry))
                    versions.add(entry.getFileName().toString());
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // A missing or unreadable versions directory means no cached versions, never an
            // exception.
            return Stream.of();
        }
        return versions.stream();
    }

    private static Optional<String> read(final Path file)
    {
        try
        {
            return Optional.of(Files.readString(file));
        }
        catch (IOException | RuntimeException ex)
        {
            return Optional.empty();
        }
    }

    /** Cached versions whose directory holds at least one jar. */
    List<String> downloaded()
    {
        return cachedVersions()
            .filter(version -> holdsJar(m_root.resolve(VERSIONS).resolve(version)))
            .toList();
    }

    private static boolean holdsJar(final Path versionDirectory)
    {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(versionDirectory, "*.jar"))
        {
            return files.iterator().hasNext();
        }
        catch (IOException | RuntimeException ex)
        {
            return false;
        }
    }

    /** The message of the last failed update check, absent when no such record can be read. */
    public Optional<String> lastCheckError()
    {
        return read(m_root.resolve(LAST_CHECK_ERROR));
    }

    /** The newest version recorded in the manifest cache. */
    Optional<String> latestKnown()
    {
        try
        {
            String manifest = Files.readString(m_root.resolve(MANIFEST));
            Matcher matcher = VERSION_FIELD.matcher(manifest);
            String newest = null;
            // Every "version" field is scanned and the highest kept, whatever its position; a
            // manifest without one yields empty.
            while (matcher.find())
            {
                String version = matcher.group(1);
                if (newest == null || compare(version, newest) > 0)
                    newest = version;
            }
            return Optional.ofNullable(newest);
        }
        catch (IOException | RuntimeException ex)
        {
            return Optional.empty();
        }
    }

    /**
     * Segments split at '.' and '-' compare numerically and missing ones count as 0, so "1.2"
     * equals "1.2.0". A non-numeric segment counts as -1, so "1.2.0-beta" sorts below "1.2.0",
     * while "1.2.0-rc" and "1.2.0-beta" compare equal.
     */
    static int compare(final String left, final String right)
    {
        String[] leftParts = left.split("[.-]");
        String[] rightParts = right.split("[.-]");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++)
        {
            int result = Integer.compare(segment(leftParts, i), segment(rightParts, i));
            if (result != 0)
                return result;
        }
        return 0;
    }

    private static int segment(final String[] parts, final int index)
    {
        if (index >= parts.length)
            return 0;
        try
        {
            // Empty segments ("1..2") and values beyond int range also fail to parse and become
            // -1.
            return Integer.parseInt(parts[index]);
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }
}
