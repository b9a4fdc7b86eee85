/*
 * Checks ModuleFilter, the include/exclude pattern set kept under the moduleFilter key, through
 * four kinds of case: glob matching on dotted names, excludes taking precedence, edits applied
 * from GenerateOptions, and rejection of malformed sections.
 */
package com.landavex.mcp.config.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import org.junit.jupiter.api.Test;

class ModuleFilterTest
{
    private static final ObjectMapper JSON = new ObjectMapper();

    private static ModuleFilter filter(String moduleFilter) throws Exception
    {
        // from() reads the section off the top-level config, so the bare filter value is wrapped
        // as its moduleFilter member.
        return ModuleFilter.from(JSON.readTree("{\"moduleFilter\":" + moduleFilter + "}"));
    }

    @Test
    void singleStarStaysInOneSegmentAndDoubleStarCrossesThem() throws Exception
    {
        ModuleFilter single = filter("{\"includes\":[\"com.example.*\"]}");
        // A single star matches one dot-separated segment: com.example.core matches, but a fourth
        // segment does not. com.examples fails because the literal dot is required.
        assertTrue(single.accepts("com.example.core"));
        assertFalse(single.accepts("com.example.core.impl"));
        assertFalse(single.accepts("com.examples"));

        ModuleFilter deep = filter("{\"includes\":[\"com.example.**\", \"tool?\"]}");
        assertTrue(deep.accepts("com.example.core.impl"));
        // '?' stands for exactly one character, so tools matches tool? and toolbox does not.
        assertTrue(deep.accepts("tools"));
        assertFalse(deep.accepts("toolbox"));
        assertFalse(deep.accepts("org.example.core"));
    }

    @Test
    void excludesBeatIncludesAndAnyNameCounts() throws Exception
    {
        ModuleFilter filter = filter("{\"includes\":[\"**\"],\"excludes\":[\"*.documentation\"]}");
        assertTrue(filter.accepts("app.core"));
        assertFalse(filter.accepts("app.documentation"));
        assertTrue(filter.rejectionReason("app.documentation").contains("moduleFilter.excludes"));
        // With several names, one excluded name is enough to reject.
        assertFalse(filter.accepts("core", "app.documentation"));
        // With no includes at all, everything that is not excluded is accepted.
        assertTrue(filter("{\"excludes\":[\"x\"]}").accepts("anything.else"));
    }

    @Test
    void editsRemoveThenAppendWithoutDuplicates() throws Exception
    {
        ModuleFilter edited = filter("{\"includes\":[\"a.*\",\"b.*\"]}")
            .with(new GenerateOptions(List.of("c.*", "a.*"), List.of("a.x"), List.of("b.*")));
        assertEquals(List.of("a.*", "c.*"), edited.includes());
        assertEquals(List.of("a.x"), edited.excludes());
        assertFalse(edited.accepts("a.x"));
        // b.y is rejected because b.* is no longer an include and the remaining includes do not
        // match it.
        assertFalse(edited.accepts("b.y"));
    }

    @Test
    void malformedSectionsAreRefused()
    {
        // Refused in turn: a misspelled key, a blank pattern, an array in place of an object, and
        // an unknown ignoredModules key.
        assertThrows(ConfigException.class, () -> filter("{\"include\":[\"a\"]}"));
        assertThrows(ConfigException.class, () -> filter("{\"includes\":[\" \"]}"));
        assertThrows(ConfigException.class, () -> filter("[\"a\"]"));
        assertThrows(ConfigException.class,
            () -> ModuleFilter.from(JSON.readTree("{\"ignoredModules\":[\"a\"]}")));
    }
}
