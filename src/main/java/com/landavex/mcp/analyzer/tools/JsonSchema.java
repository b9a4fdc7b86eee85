package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A mutable builder for the JSON Schema of one object. Every method adds to this builder and
 * returns it, so a field lands even when the return value is discarded.
 *
 * <p>Scalar and object fields also admit JSON null, which the replies write for a value they do
 * not have (an unpinned baseline, a withheld diff, a missing route); arrays never are null.
 */
final class JsonSchema
{
    private final ObjectMapper m_json;
    private final String m_description;
    private final ObjectNode m_properties;
    private final ArrayNode m_required;
    private final ObjectNode m_defs;

    private JsonSchema(final ObjectMapper json, final String description)
    {
        m_json = json;
        m_description = description;
        m_properties = json.createObjectNode();
        m_required = json.createArrayNode();
        m_defs = json.createObjectNode();
    }

    /** An object schema; the description may be null. */
    static JsonSchema object(final ObjectMapper json, final String description)
    {
        return new JsonSchema(json, description);
    }

    /** A scalar field that is always present. */
    JsonSchema requiredField(final String name, final String type, final String description)
    {
        field(name, type, description);
        m_required.add(name);
        return this;
    }

    /** A scalar field that may be absent. */
    JsonSchema field(final String name, final String type, final String description)
    {
        final ObjectNode property = m_json.createObjectNode();
        property.set("type", nullable(type));
        m_properties.set(name, described(property, description));
        return this;
    }

    /** An array of scalars. */
    JsonSchema scalarArray(final String name, final String itemType, final String description)
    {
        m_properties.set(name, described(array(scalar(itemType)), description));
        return this;
    }

    /** An array of arrays of scalars. */
    JsonSchema nestedScalarArray(final String name, final String itemType, final String description)
    {
        m_properties.set(name, described(array(array(scalar(itemType))), description));
        return this;
    }

    /** An array of objects of the given shape. */
    JsonSchema objectArray(final String name, final JsonSchema items, final String description)
    {
        m_properties.set(name, described(array(items.build()), description));
        return this;
    }

    /** A nested object of the given shape. */
    JsonSchema objectField(final String name, final JsonSchema shape, final String description)
    {
        final ObjectNode property = (ObjectNode) shape.build();
        property.set("type", nullable("object"));
        // The field's description comes first; the shape's own one, if any, follows it.
        if (description != null)
        {
            property.put("description",
                shape.m_description == null ? description : description + ": " + shape.m_description);
        }
        m_properties.set(name, property);
        return this;
    }

    /** A named shape under {@code $defs}, for {@link #refField} and {@link #refArray}; define it on the root. */
    JsonSchema define(final String defName, final JsonSchema shape)
    {
        m_defs.set(defName, shape.build());
        return this;
    }

    /** A field holding an object of a shape defined with {@link #define}. */
    JsonSchema refField(final String name, final String defName, final String description)
    {
        m_properties.set(name, described(ref(defName), description));
        return this;
    }

    /** An array of objects of a shape defined with {@link #define}. */
    JsonSchema refArray(final String name, final String defName, final String description)
    {
        m_properties.set(name, described(array(ref(defName)), description));
        return this;
    }

    /** A fresh schema node; its "properties" is an ObjectNode the caller may extend. */
    JsonNode build()
    {
        final ObjectNode schema = m_json.createObjectNode();
        schema.put("type", "object");
        if (m_description != null)
        {
            schema.put("description", m_description);
        }
        schema.set("properties", m_properties.deepCopy());
        if (!m_required.isEmpty())
        {
            schema.set("required", m_required.deepCopy());
        }
        if (!m_defs.isEmpty())
        {
            schema.set("$defs", m_defs.deepCopy());
        }
        return schema;
    }

    private ArrayNode nullable(final String type)
    {
        return m_json.createArrayNode().add(type).add("null");
    }

    private ObjectNode scalar(final String type)
    {
        return m_json.createObjectNode().put("type", type);
    }

    private ObjectNode array(final JsonNode items)
    {
        final ObjectNode node = m_json.createObjectNode().put("type", "array");
        node.set("items", items);
        return node;
    }

    private ObjectNode ref(final String defName)
    {
        return m_json.createObjectNode().put("$ref", "#/$defs/" + defName);
    }

    private static ObjectNode described(final ObjectNode property, final String description)
    {
        if (description != null)
        {
            property.put("description", description);
        }
        return property;
    }
}
