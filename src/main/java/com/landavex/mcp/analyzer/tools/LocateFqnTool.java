/*
 * Answers where a type name lives. `call` parses the `'fqn'` argument into a `DependencyEndpoint`,
 * requires a module when that endpoint is marked new, asks the service for an `FqnLocationResult`
 * and flattens it into JSON. The reply nests one entry per component with one entry per `.arc`
 * file beneath it, and only ASSIGNED entries gain an artifact name and a description built by
 * `DescribeArtifactTool`. `serializeLocation` is static and package-visible, so other code in the
 * package can emit the same per-file shape. The input schema's `oneOf` mirrors the two argument
 * forms `parseEndpoint` accepts.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.ComponentLocationStatus;
import com.landavex.mcp.analyzer.response.DependencyEndpoint;
import com.landavex.mcp.analyzer.response.FqnLocationResult;
import com.landavex.mcp.analyzer.response.PerFileComponentLocation;

/**
 * Looks up a fully-qualified type name and reports every component declaring it, with its
 * per-.arc-file assignment; assigned artifacts are described via
 * {@link DescribeArtifactTool#serializePerFile}.
 */
public class LocateFqnTool implements Tool {

    /**
     * Service that performs the lookup; this class only parses input and formats the result.
     */
    private final IToolService m_service;

   public LocateFqnTool(IToolService service) { m_service = service; }

  /**
   * Accepts either a bare string or an object whose `'fqn'` field is text; any other shape throws
   * `IllegalArgumentException` with a message naming the argument.
   */
  private static DependencyEndpoint parseEndpoint(final JsonNode node) {
    // A missing key arrives as Java null because `JsonNode.get` returns null for absent fields. An
    // explicit JSON null is a `NullNode` instead, and falls through to the type error further
    // down.
    if (node == null) {
      throw new IllegalArgumentException("'fqn' is required");
    }
    // A bare string gives module null and new false, so it always describes a type expected to
    // exist already.
    if (node.isTextual()) {
      return new DependencyEndpoint(node.asText(), null, false);
    }
    if (!node.isObject()) {
      throw new IllegalArgumentException("'fqn' must be a string or an object");
    }
    final JsonNode fqnNode = node.get("fqn");
    // The object form must carry a textual `'fqn'`; for example `{"fqn": 5}` or `{"module": "m"}`
    // is rejected here.
    if (fqnNode == null || !fqnNode.isTextual()) {
      throw new IllegalArgumentException("'fqn' object requires a 'fqn' string field");
    }
    // The module is read through `asText` without a type check, so a number such as 7 becomes the
    // string `'7'`.
    final String module = node.has("module") ? node.get("module").asText() : null;
    // New is true only when the key is present and `asBoolean` yields true; an absent key means
    // false, and `asBoolean` also converts a string `"true"`.
    final boolean isNew = node.has("new") && node.get("new").asBoolean();
    return new DependencyEndpoint(fqnNode.asText(), module, isNew);
  }

  /**
   * The loops keep the service's order of components and per-file entries: the outer loop builds
   * one node per component, and the inner loop delegates each file to `serializeLocation`.
   */
  private static JsonNode serialize(final FqnLocationResult result, final ObjectMapper json) {
    final ObjectNode root = json.createObjectNode();
    root.put("fqn", result.fqn());
    final ArrayNode components = json.createArrayNode();
    for (final FqnLocationResult.ComponentLocation component : result.components()) {
      final ObjectNode componentNode = json.createObjectNode();
      componentNode.put("filterName", component.filterName());
      final ArrayNode perFile = json.createArrayNode();
      for (final PerFileComponentLocation loc : component.perFile()) {
        perFile.add(serializeLocation(loc, json));
      }
      componentNode.set("perFile", perFile);
      components.add(componentNode);
    }
    root.set("components", components);
    return root;
  }

  /**
   * The status is written as its enum constant name, and `file` and `status` appear on every entry
   * whatever the status.
   */
  static ObjectNode serializeLocation(final PerFileComponentLocation loc,
                                              final ObjectMapper json) {
    final ObjectNode node = json.createObjectNode();
    node.put("file", loc.file());
    node.put("status", loc.status().name());
    // Other statuses omit `artifact` and `description` instead of writing nulls, which is why the
    // output schema declares those two with `field` and `refField` rather than as required.
    if (loc.status() == ComponentLocationStatus.ASSIGNED) {
      node.put("artifact", loc.artifactName());
      node.set("description",
               DescribeArtifactTool.serializePerFile(loc.description(), json));
    }
    return node;
  }

  @Override public boolean readOnly() { return true; }

   @Override public String name() { return "locate_fqn"; }

   @Override public String description() {
    return "Looks up a fully-qualified type name and reports every COMPONENT declaring it and,"
        + " per loaded .arc file, whether and where each is assigned to an artifact. Useful as"
        + " the first step when reasoning about an existing type — it tells you that type's"
        + " architectural identity, which then drives which other code it may legally depend"
        + " on. Works for Java, C# and Python (a Python module-level function or a module itself"
        + " resolves too). The reply is {fqn, components[]}, and components is a LIST because"
        + " one name can legitimately belong to several: a C# 'partial' type is ONE type written"
        + " across several files, and each file is a component that may be assigned to a"
        + " DIFFERENT artifact — one half under Domain/ and another under Generated/ is normal."
        + " Expect one entry for most types and do not assume exactly one. Nested types resolve to the component declaring their enclosing type, since"
        + " a component is a file: pass them source-level with dots (com.example.Outer.Inner),"
        + " not in the binary Outer$Inner form. (If you have no anchor class yet, call"
        + " list_artifacts first to discover artifact names.) Per-file"
        + " status values: ASSIGNED — the FQN matches an artifact's include/exclude patterns; the"
        + " full artifact description is included in the result, so you can see which interface(s)"
        + " currently expose this class and which connectors it has access to. From there, call"
        + " check_proposed_dependency to validate concrete edges to specific targets. UNASSIGNED_KNOWN"
        + " — the FQN is in the project source index but matches no artifact pattern in this file."
        + " Such a class is unconstrained: dependencies to or from it always pass with UNCONSTRAINED."
        + " UNASSIGNED_UNKNOWN — the FQN is not in the project source index (external library,"
        + " JDK type, or a class not yet on disk). Treated as external; also unconstrained."
        + " The artifact field in each ASSIGNED entry is the artifact's fully-qualified dotted"
        + " name, suitable for passing to describe_artifact or list_artifact_components. Each"
        + " component's filterName is the canonical physical-architecture filter name —"
        + " '<module>/<path>' for internal types, 'External/<path>' for external"
        + " ones. The path is the source file's location relative to its source root with"
        + " the extension stripped, expressed with forward slashes on every platform; for"
        + " Java it coincides with the FQN's dots replaced by slashes, while for C# it follows"
        + " the DIRECTORIES, which need not match the namespace. An external path is the"
        + " library type's FQN with dots replaced by slashes (e.g."
        + " 'java.sql.Connection' -> 'External/java/sql/Connection'), and for C# it also"
        + " carries the assembly ('External/System.Collections/System/Collections/Generic/List')."
        + " This filterName is the form expected by component-identifier"
        + " inputs of every other tool. Pass a bare FQN string for a"
        + " class already on disk. For a class you intend to create, pass"
        + " {fqn, module, new:true} (module required).";
  }

  /**
   * Only `'fqn'` is required at the top level, and inside the object form only its own `'fqn'`.
   * The rule that a new type needs a module is enforced in `call`, not in this schema.
   */
  @Override public JsonNode inputSchema(final ObjectMapper json) {
    final ObjectNode schema = json.createObjectNode();
    schema.put("type", "object");
    final ObjectNode props = json.createObjectNode();

    final ObjectNode fqnDef = json.createObjectNode();
    fqnDef.put("description",
               "Bare FQN string for an existing file, or {fqn, module, new:true} for a hypothetical one.");
    // The string form is listed first and the object form second, matching the two branches
    // `parseEndpoint` handles.
    final ArrayNode oneOf = json.createArrayNode();
    final ObjectNode bareString = json.createObjectNode();
    bareString.put("type", "string");
    oneOf.add(bareString);
    final ObjectNode obj = json.createObjectNode();
    obj.put("type", "object");
    final ObjectNode objProps = json.createObjectNode();
    final ObjectNode fqnProp = json.createObjectNode();
    fqnProp.put("type", "string");
    objProps.set("fqn", fqnProp);
    final ObjectNode moduleProp = json.createObjectNode();
    moduleProp.put("type", "string");
    objProps.set("module", moduleProp);
    final ObjectNode newProp = json.createObjectNode();
    newProp.put("type", "boolean");
    objProps.set("new", newProp);
    obj.set("properties", objProps);
    final ArrayNode objRequired = json.createArrayNode();
    objRequired.add("fqn");
    obj.set("required", objRequired);
    oneOf.add(obj);
    fqnDef.set("oneOf", oneOf);
    props.set("fqn", fqnDef);

    schema.set("properties", props);
    final ArrayNode required = json.createArrayNode();
    required.add("fqn");
    schema.set("required", required);
    return schema;
  }

  /**
   * The artifact description schema is defined once under `'artifact'` and referenced from each
   * per-file entry, so the nested description is not repeated inline.
   */
  @Override public JsonNode outputSchema(final ObjectMapper json) {
    return JsonSchema
        .object(json, "Every component declaring a type name, and where each sits.")
        .define("artifact", ReplySchemas.artifactDescription(json))
        .requiredField("fqn", "string", "the fully-qualified name asked about")
        .objectArray("components",
                     JsonSchema.object(json, "One component declaring the name.")
                         .requiredField("filterName", "string", "its canonical componentId")
                         .objectArray("perFile",
                                      JsonSchema.object(json, "Its assignment under one .arc file.")
                                          .requiredField("file", "string", "the .arc file")
                                          .requiredField("status", "string",
                                                         "assigned, unassigned, or unknown")
                                          .field("artifact", "string",
                                                 "the artifact it landed in, when assigned")
                                          .refField("description", "artifact",
                                                    "that artifact's shape"),
                                      "one entry per loaded .arc file"),
                     "usually one, but SEVERAL when a language spreads one name across files — a"
                         + " C# partial type is one type per file, and the parts can be assigned"
                         + " differently")
        .build();
  }

  /**
   * Steps run in the order parse, module check, lookup, so an invalid argument fails before
   * `locateFqn` is reached.
   */
  @Override public JsonNode call(final JsonNode arguments, final ObjectMapper json) {
    // Only the `'fqn'` key of the arguments is read; any other keys are ignored.
    final DependencyEndpoint endpoint = parseEndpoint(arguments.get("fqn"));
    // A new type must name a module: null and blank values such as `'  '` both fail, while an
    // existing type may leave the module out.
    if (endpoint.isNew() && (endpoint.module() == null || endpoint.module().isBlank())) {
      throw new IllegalArgumentException("'module' is required when 'new' is true");
    }
    // The service result is serialized directly; the fqn echoed in the reply is the one the result
    // carries.
    return serialize(m_service.locateFqn(endpoint), json);
  }
}
