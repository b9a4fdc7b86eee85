package com.landavex.mcp.sourceparser;

import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.mcp.sourceparser.csharp.CSharpParser;
import com.landavex.mcp.sourceparser.java.EcjParser;
import com.landavex.mcp.sourceparser.python.PythonParser;
import com.landavex.mcp.sourceparser.spi.IParser;
import com.landavex.mcp.sourceparser.spi.ParserSeed;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Resolves the {@link IParser} implementation for a language: {@code java} resolves to
 * {@link EcjParser}, {@code python} to {@link PythonParser} and {@code csharp} to
 * {@link CSharpParser}.
 */
public final class ParserFactory
{
    private ParserFactory()
    {
    }

    /**
     * Creates the parser for the given language, rooted at {@code projectRoot}, which also serves
     * as the base directory for the project configuration.
     *
     * @param language
     *            the language name, matched case-insensitively; null means {@code java}
     * @param projectRoot
     *            the scan root
     * @param projectConfig
     *            the project configuration
     * @param seed
     *            the parser seed
     * @return a parser; never null
     * @throws IllegalArgumentException
     *             if no parser implementation is registered for the language
     */
    public static IParser create(String language, Path projectRoot, JsonNode projectConfig, ParserSeed seed)
    {
        // The scan root also serves as the base directory for resolving project-config paths.
        return create(language, projectRoot, projectRoot, projectConfig, seed);
    }

    /**
     * @param configBaseDir
     *            base directory for resolving project-config path entries
     */
    public static IParser create(String language, Path projectRoot, Path configBaseDir, JsonNode projectConfig, ParserSeed seed)
    {
        // A null language defaults to java. Locale.ROOT keeps the case folding independent of the
        // default locale, so "Java" and "JAVA" both match.
        String lang = language == null ? "java" : language.toLowerCase(Locale.ROOT);
        // Each call builds a new parser; nothing is cached or shared between calls.
        return switch (lang)
        {
            case "java" -> new EcjParser(projectRoot, configBaseDir, projectConfig, seed);
            case "python" -> new PythonParser(projectRoot, configBaseDir, projectConfig, seed);
            case "csharp" -> new CSharpParser(projectRoot, configBaseDir, projectConfig, seed);
            // The message quotes the language as passed in, not the lowercased form.
            default -> throw new IllegalArgumentException(
                "No source parser registered for language '" + language + "'. Supported: java, python, csharp");
        };
    }
}
