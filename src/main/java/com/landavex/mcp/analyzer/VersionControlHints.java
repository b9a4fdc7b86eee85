package com.landavex.mcp.analyzer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes Git hints ({@code .gitignore}, {@code .gitattributes}) for files this tool generates, but only inside a Git working tree.
 * Write failures are reported on standard error and otherwise ignored.
 */
final class VersionControlHints {

    private VersionControlHints() {}

    /**
     * Excludes a generated directory's contents from version control.
     *
     * <p>Nothing is written when no {@code .git} is found in the directory or above it, or when the directory already has a {@code .gitignore}.
     *
     * @param directory the directory whose contents should stay out of version control
     * @param what what it contains, in words
     */
    static void ignoreContents(Path directory, String what) {
        // An existing .gitignore is never touched, whether this tool or a user wrote it. It is
        // checked before the cheaper-to-skip walk up the ancestors.
        var marker = directory.resolve(".gitignore");
        if (Files.exists(marker)) {
            return;
        }
        if (!underGit(directory)) {
            return;
        }
        // The "*" pattern ignores everything in the directory, including this .gitignore itself.
        write(marker, "# " + what + " -- machine-local, regenerated. Not for version control." + eol() + "*" + eol());
    }

    /**
     * Appends a {@code merge=union} attribute for the file to the {@code .gitattributes} next to it.
     *
     * <p>Nothing is written outside a Git working tree, or when the attributes file already has a line whose pattern is exactly the file's name.
     *
     * @param file      the file to merge by union
     * @param why       the reason, written as a comment above the entry
     */
    static void mergeByUnion(Path file, String why) {
        var working = file.getParent();
        var name = file.getFileName().toString();
        // A bare file name has no parent; then nothing is written.
        if (working == null) {
            return;
        }
        if (!underGit(working)) {
            return;
        }
        var attributes = working.resolve(".gitattributes");
        var entry = name + " merge=union";
        var addition = new StringBuilder();
        // When the attributes file is missing, append creates it and no separating blank line is
        // added.
        if (Files.isRegularFile(attributes)) {
            String existing;
            try {
                existing = Files.readString(attributes, StandardCharsets.UTF_8);
            } catch (IOException e) {
                report(attributes, e);
                return;
            }
            // Any existing line for this name, whatever its attributes, suppresses the entry, so a
            // hand-written setting is kept.
            if (mentions(existing, name)) {
                return;
            }
            // Terminates an unterminated last line so the comment does not join it. Checking for
            // "\n" also covers "\r\n".
            if (!existing.isEmpty() && !existing.endsWith("\n")) {
                addition.append(eol());
            }
            // A blank line separates the new entry from the existing content.
            addition.append(eol());
        }
        addition.append("# ").append(why).append(eol()).append(entry).append(eol());
        append(attributes, addition.toString());
    }

    /**
     * Whether an attributes file has a non-comment line whose pattern (the text up to the first space or tab) equals the given name.
     */
    private static boolean mentions(String existing, String name) {
        for (var line : existing.lines().toList()) {
            var trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // The pattern ends at the earlier of the first space or tab. For example,
            // "data.json\tmerge=union" gives "data.json".
            var end = trimmed.indexOf(' ');
            var tab = trimmed.indexOf('\t');
            if (tab >= 0 && (end < 0 || tab < end)) {
                end = tab;
            }
            var pattern = end < 0 ? trimmed : trimmed.substring(0, end);
            if (name.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the directory or any of its ancestors contains a {@code .git} entry. */
    private static boolean underGit(Path directory) {
        // Made absolute so getParent climbs to the filesystem root. A relative path would stop at
        // its first element.
        var dir = directory.toAbsolutePath();
        while (dir != null) {
            // Files.exists accepts .git as either a directory or a file.
            if (Files.exists(dir.resolve(".git"))) {
                return true;
            }
            dir = dir.getParent();
        }
        return false;
    }

    private static String eol() {
        return System.lineSeparator();
    }

    private static void write(Path file, String content) {
        try {
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            report(file, e);
        }
    }

    private static void append(Path file, String content) {
        try {
            // CREATE and APPEND together create a missing file and otherwise keep its content.
            Files.writeString(file, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            report(file, e);
        }
    }

    private static void report(Path file, IOException e) {
        System.err.println("[VersionControlHints] could not write " + file + ": " + e.getMessage());
    }
}
