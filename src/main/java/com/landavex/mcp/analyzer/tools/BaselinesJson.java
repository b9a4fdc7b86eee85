package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.BaselinesResult;

/**
 * Wire representation of the saved baselines, shaped as {@link ReplySchemas#baselines}.
 */
final class BaselinesJson
{
    private BaselinesJson()
    {
    }

    /**
     * activeBaseline (null when none is pinned) and baselines are always written; baselineDrift only
     * when some baseline has drifted.
     */
    static ObjectNode toNode(BaselinesResult result, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("activeBaseline", result.activeBaseline());
        var baselines = json.createArrayNode();
        for (BaselinesResult.Entry entry : result.baselines()) {
            var b = json.createObjectNode();
            b.put("name", entry.name());
            b.put("active", entry.active());
            baselines.add(b);
        }
        node.set("baselines", baselines);
        if (!result.drift().isEmpty()) {
            node.set("baselineDrift", RescanSourcesJson.baselineDrift(result.drift(), json));
        }
        return node;
    }
}
