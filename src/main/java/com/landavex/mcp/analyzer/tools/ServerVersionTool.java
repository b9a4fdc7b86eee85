package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.LauncherCache;
import com.landavex.foundation.ServerVersion;

/**
 * Reports the version and build date of the Architecture MCP server an agent is actually
 * talking to.
 *
 * <p>An MCP server is a long-running process, and replacing the jar on disk does not replace
 * it: the older process keeps answering, minus whatever the new build added. This tool lets
 * the agent ask "which build is this?" instead of inferring it from a missing field.
 *
 * <p>When the server was started by the launcher, the reply also reports any update that
 * has been staged and is waiting for a restart, or a newer version the launcher knows about.
 */
public class ServerVersionTool implements Tool
{
    /// The launcher's cache, when one is in use. Null without a launcher, in which case the
    /// reply carries no update section.
    private final LauncherCache m_cache;


    /**
     * Constructor for use without a launcher. Every reply describes the build itself.
     */
    public ServerVersionTool ()
    {
        this (null);
    }


    /**
     * Constructor for use behind the launcher, which adds the update section to the reply.
     */
    public ServerVersionTool (LauncherCache cache)
    {
        m_cache = cache;
    }


    /**
     * Only reads the build stamp and the launcher cache, which is why it can answer with no
     * project configured or bound.
     */
    @Override
    public boolean readOnly ()
    {
        return true;
    }

    @Override
    public boolean worksUnconfigured ()
    {
        return true;
    }

    @Override
    public boolean worksUnbound ()
    {
        return true;
    }


    @Override
    public String name ()
    {
        return "server_version";
    }


    @Override
    public String description ()
    {
        return "Returns the version and build date of the Architecture MCP server you are "
             + "actually talking to. Ask this when behaviour does not match what the tools "
             + "describe — a field the documentation promises is missing from a reply, a fix "
             + "that should be in place appears not to be, or the user says they upgraded. An "
             + "MCP server is a long-running process: replacing the jar on disk does NOT replace "
             + "the process, which keeps serving from the old file (on Unix a running JVM holds "
             + "a deleted jar open quite happily). Everything then still looks plausible, just "
             + "without whatever the new build added — so 'which build is this?' is the first "
             + "question to settle, and this answers it in one call instead of inferring it from "
             + "a missing field. When the server was started by the launcher, the reply also "
             + "carries an 'update' object. 'update.staged' means a newer version has ALREADY "
             + "been downloaded and is waiting: it takes effect when the MCP server is "
             + "restarted, and until then this process keeps serving the old build. Tell the "
             + "user, because nothing else will — the download is silent by design. "
             + "'update.latest' is a newer version the launcher knows about but has not fetched "
             + "yet. Neither field appears when there is nothing to report, and the whole object "
             + "is absent when no launcher is involved. Note that ANY version change re-parses "
             + "the project once on the next scan, because the parse cache is keyed to the "
             + "build; call release_notes for what a version actually contains. Works before "
             + "any project is configured, so it is also usable in bootstrap mode.";
    }


    @Override
    public JsonNode inputSchema (final ObjectMapper json)
    {
        // The empty properties mean the tool takes no arguments, and call ignores any that are
        // passed.
        ObjectNode schema = json.createObjectNode ();
        schema.put ("type", "object");
        schema.set ("properties", json.createObjectNode ());
        return schema;
    }


    @Override
    public JsonNode outputSchema (final ObjectMapper json)
    {
        return JsonSchema.object (json, "Which build of the server is running, and what is waiting.")
            .requiredField ("version", "string",
                "the server version, e.g. '26.3.1-SNAPSHOT'; 'unknown' if the build stamp is unreadable")
            .requiredField ("buildDate", "string",
                "the date that build was produced, or 'unknown'")
            .objectField ("update",
                JsonSchema.object (json, null)
                    .field ("staged", "string",
                        "a newer version already downloaded and waiting; it activates when this "
                        + "MCP server is RESTARTED, not before")
                    .field ("latest", "string",
                        "the newest version the launcher's last check found, whether or not it "
                        + "has been downloaded")
                    .field ("action", "string",
                        "what the user has to do, if anything"),
                "present only when a launcher is in use AND it has something newer than the "
                 + "running build; absent otherwise, so its presence alone means an upgrade is "
                 + "available")
            .build ();
    }


    @Override
    public JsonNode call (final JsonNode arguments, final ObjectMapper json)
    {
        ObjectNode root = json.createObjectNode ();
        // Read the version once so the reply, the update lookup and the action text all name the
        // same build.
        String version = ServerVersion.version ();
        root.put ("version", version);
        root.put ("buildDate", ServerVersion.buildDate ());

        // Without a launcher the reply is only version and buildDate, and 'update' is never
        // present.
        if (m_cache == null)
        {
            return root;
        }

        // inspect is measured against the running version. When it finds nothing, no 'update'
        // object is added, so the presence of 'update' on its own means an upgrade exists.
        LauncherCache.Update update = m_cache.inspect (version);
        if (!update.isEmpty ())
        {
            ObjectNode updateNode = json.createObjectNode ();
            // A staged version takes priority for the action text: it needs only a restart, while
            // an unstaged one depends on the pin and the licence.
            if (update.staged () != null)
            {
                updateNode.put ("staged", update.staged ());
                updateNode.put ("action",
                    "Restart this MCP server to activate " + update.staged () + ". "
                    + "The download has already happened; the running process still serves "
                    + version + ". The first scan afterwards re-parses the project once.");
            }
            else
            {
                updateNode.put ("action",
                    "Version " + update.latest () + " exists but is not staged. The launcher "
                    + "stages only versions allowed by its --launcher.server_version pin (in the "
                    + "agent's MCP configuration) and by the licence's support window. Call "
                    + "release_notes to see what it contains before deciding whether to change "
                    + "either.");
            }
            // A failed launcher check is reported only inside 'update'. If there is nothing newer
            // to report, the failure is not shown.
            m_cache.lastCheckError ().ifPresent (error ->
                updateNode.put ("lastCheckFailed", error.trim ()));
            // 'latest' is added independently of 'staged', so both can appear together, for
            // example when a newer release exists than the one already downloaded.
            if (update.latest () != null)
            {
                updateNode.put ("latest", update.latest ());
            }
            root.set ("update", updateNode);
        }

        return root;
    }
}
