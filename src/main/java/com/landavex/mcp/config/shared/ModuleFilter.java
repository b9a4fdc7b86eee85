package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.CustomPattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@code moduleFilter} — include and exclude rules over module names.
 *
 * <p>Rules are wildcard patterns with {@code .} as the break character. Exclusion
 * wins over inclusion; an absent include list means "all".
 *
 * <p>{@link #accepts} takes every name a module is known by, so a pattern
 * matching any of them applies.
 */
public final class ModuleFilter
{
    /** Accepts everything — the unfiltered default. */
    public static final ModuleFilter ALL = new ModuleFilter(List.of(), List.of());

    static final String CONFIG_KEY = "moduleFilter";
    static final String INCLUDES_KEY = "includes";
    static final String EXCLUDES_KEY = "excludes";
    private static final String LEGACY_KEY = "ignoredModules";
    private static final String BREAK_CHARACTERS = ".";

    private final List<String> m_includes;
    private final List<String> m_excludes;
    private final List<CustomPattern> m_includePatterns;
    private final List<CustomPattern> m_excludePatterns;

    private ModuleFilter(List<String> includes, List<String> excludes)
    {
        // List.copyOf makes the lists unmodifiable, so includes() and excludes() can hand them out
        // directly.
        m_includes = List.copyOf(includes);
        m_excludes = List.copyOf(excludes);
        // Patterns are compiled once here; accepts() only matches against them.
        m_includePatterns = m_includes.stream().map(ModuleFilter::compile).toList();
        m_excludePatterns = m_excludes.stream().map(ModuleFilter::compile).toList();
    }

    /**
     * Reads the {@code moduleFilter} section of a project config; an absent
     * one is {@link #ALL}. The retired {@code ignoredModules} key is refused
     * with the migration (its entries become {@code moduleFilter.excludes}).
     */
    public static ModuleFilter from(JsonNode config) throws ConfigException
    {
        // The legacy key is checked before the section is read, so a config carrying both
        // ignoredModules and moduleFilter is still refused.
        if (config != null && config.has(LEGACY_KEY))
        {
            throw new ConfigException("'" + LEGACY_KEY + "' is no longer supported — move its entries to '"
                + CONFIG_KEY + "." + EXCLUDES_KEY + "', e.g. \"" + CONFIG_KEY + "\": { \""
                + EXCLUDES_KEY + "\": [\"*.documentation\"] }.");
        }
        JsonNode node = config == null ? null : config.get(CONFIG_KEY);
        // An explicit JSON null counts the same as an absent section and yields the shared ALL
        // instance.
        if (node == null || node.isNull()) return ALL;
        if (!node.isObject())
        {
            throw new ConfigException("'" + CONFIG_KEY + "' must be an object with optional '" + INCLUDES_KEY
                + "' and '" + EXCLUDES_KEY + "' arrays of module names or patterns.");
        }
        // Unknown keys are refused so that a misspelling such as "include" fails loudly instead of
        // silently leaving the include list empty, which means accept all.
        Iterator<String> fields = node.fieldNames();
        while (fields.hasNext())
        {
            String field = fields.next();
            if (!INCLUDES_KEY.equals(field) && !EXCLUDES_KEY.equals(field))
            {
                throw new ConfigException("Unknown key '" + field + "' in '" + CONFIG_KEY
                    + "' — only '" + INCLUDES_KEY + "' and '" + EXCLUDES_KEY + "' are understood.");
            }
        }
        return new ModuleFilter(patterns(node, INCLUDES_KEY), patterns(node, EXCLUDES_KEY));
    }

    /** Reads one string array ({@code includes} / {@code excludes}). */
    private static List<String> patterns(JsonNode section, String key) throws ConfigException
    {
        JsonNode node = section.get(key);
        if (node == null || node.isNull()) return List.of();
        if (!node.isArray())
        {
            throw new ConfigException("'" + CONFIG_KEY + "." + key
                + "' must be an array of module names or patterns.");
        }
        List<String> patterns = new ArrayList<>();
        for (JsonNode entry : node)
        {
            // Numbers, booleans and objects are refused here rather than turned into text by
            // asText. Blank strings are refused too, because they would strip to an empty pattern.
            if (!entry.isTextual() || entry.asText().isBlank())
            {
                throw new ConfigException("'" + CONFIG_KEY + "." + key
                    + "' entries must be non-empty strings, got: " + entry);
            }
            // Entries are stored stripped, so " a.b " and "a.b" count as one pattern.
            String pattern = entry.asText().strip();
            if (!patterns.contains(pattern)) patterns.add(pattern); // a duplicate changes nothing
        }
        return patterns;
    }

    /**
     * {@code current} edited by the generate options: the
     * {@code removeModulePatterns} entries are taken out, then the
     * {@code additions} are appended without duplicates.
     */
    private static List<String> edited(List<String> current, List<String> additions,
        GenerateOptions options, String argument) throws ConfigException
    {
        List<String> patterns = new ArrayList<>(current);
        // Removals run before additions and apply to both lists. A pattern that is removed and
        // added again ends up present, moved to the end. Removing a pattern that is absent does
        // nothing. Since a list holds no duplicates, one remove drops the pattern entirely.
        for (String remove : options.removeModulePatterns())
        {
            patterns.remove(validated(remove, "removeModulePatterns"));
        }
        for (String add : additions)
        {
            String pattern = validated(add, argument);
            if (!patterns.contains(pattern)) patterns.add(pattern);
        }
        return patterns;
    }

    private static String validated(String pattern, String argument) throws ConfigException
    {
        if (pattern == null || pattern.isBlank())
        {
            throw new ConfigException("'" + argument + "' entries must be non-empty module names or patterns.");
        }
        return pattern.strip(); // same normalization as the JSON route
    }

    private static boolean matches(List<CustomPattern> patterns, String... names)
    {
        for (CustomPattern pattern : patterns)
        {
            for (String name : names)
            {
                // Null names are skipped. If no names are given, or all are null, nothing matches:
                // the module is rejected only when an include list exists.
                if (name != null && pattern.matches(name)) return true;
            }
        }
        return false;
    }

    private static ArrayNode array(ObjectMapper json, List<String> patterns)
    {
        var array = json.createArrayNode();
        patterns.forEach(array::add);
        return array;
    }

    private static CustomPattern compile(String pattern)
    {
        return CustomPattern.compileWildcardPattern(pattern, BREAK_CHARACTERS, false, false);
    }

    /**
     * This filter edited by the generate options: the include and exclude
     * patterns appended and the removed ones dropped, keeping the same order
     * and no-duplicates discipline as the JSON lists.
     */
    public ModuleFilter with(GenerateOptions options) throws ConfigException
    {
        // With null or empty options the same instance is returned unchanged.
        if (options == null || options.isEmpty()) return this;
        List<String> includes = edited(m_includes, options.includeModules(), options, "includeModules");
        List<String> excludes = edited(m_excludes, options.excludeModules(), options, "excludeModules");
        return new ModuleFilter(includes, excludes);
    }

    /**
     * Why the module is rejected, naming the list that rejects it for the
     * operator — or {@code null} when it passes.
     */
    public String rejectionReason(String... names)
    {
        // Excludes are checked first, so a name matching both lists is rejected.
        if (matches(m_excludePatterns, names))
        {
            return "excluded by '" + CONFIG_KEY + "." + EXCLUDES_KEY + "' " + m_excludes;
        }
        // An empty include list lets through every name that is not excluded.
        if (!m_includePatterns.isEmpty() && !matches(m_includePatterns, names))
        {
            return "matched by no '" + CONFIG_KEY + "." + INCLUDES_KEY + "' pattern " + m_includes;
        }
        return null;
    }

    /** Would a module known by any of {@code names} be accepted? */
    public boolean accepts(String... names)
    {
        return rejectionReason(names) == null;
    }

    /** No include or exclude rule — the unfiltered default. */
    public boolean isDefault()
    {
        return m_includes.isEmpty() && m_excludes.isEmpty();
    }

    public List<String> includes()
    {
        return m_includes;
    }

    public List<String> excludes()
    {
        return m_excludes;
    }

    /** For log lines: the effective include and exclude lists. */
    public String describe()
    {
        // An empty include list is shown as [**], because it accepts every name.
        return "'" + CONFIG_KEY + "' (includes "
            + (m_includes.isEmpty() ? "[**]" : m_includes) + ", excludes " + m_excludes + ")";
    }

    /**
     * The filter as a JSON section, or {@code null} when the filter is the
     * default. Empty lists are left out.
     */
    public ObjectNode toJson(ObjectMapper json)
    {
        // Returning null lets the caller omit the section; from() reads an absent section back as
        // ALL, so the round trip holds.
        if (isDefault()) return null;
        var section = json.createObjectNode();
        if (!m_includes.isEmpty()) section.set(INCLUDES_KEY, array(json, m_includes));
        if (!m_excludes.isEmpty()) section.set(EXCLUDES_KEY, array(json, m_excludes));
        return section;
    }
}
