package com.landavex.mcp.sourceparser.csharp;

import java.util.List;
import java.util.function.Predicate;

/**
 * The primary type's own kind: CSharpIsClass, CSharpIsInterface, CSharpIsEnum. Computed only for
 * components whose primary is of the kind, so the attribute is null for non-members.
 */
final class CSharpIsKindRetriever extends CSharpAttributeRetriever
{
    private final String m_name;
    private final String m_shortName;
    private final Predicate<CSharpDeclaredType> m_isKind;

    private CSharpIsKindRetriever(CSharpTypeIndex index, String name, String shortName, Predicate<CSharpDeclaredType> isKind)
    {
        super(index);
        m_name = name;
        m_shortName = shortName;
        m_isKind = isKind;
    }

    /**
     * @return the class, interface and enum retrievers sharing one index
     */
    static List<CSharpAttributeRetriever> all(CSharpTypeIndex index)
    {
        // Three separate instances over one index, each with its own name and its own memo cache.
        return List.of(
            new CSharpIsKindRetriever(index, "CSharpIsClass", "IsClass", CSharpDeclaredType::isClass),
            new CSharpIsKindRetriever(index, "CSharpIsInterface", "IsInterface", CSharpDeclaredType::isInterface),
            new CSharpIsKindRetriever(index, "CSharpIsEnum", "IsEnum", CSharpDeclaredType::isEnum));
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getShortName()
    {
        return m_shortName;
    }

    @Override
    protected boolean appliesTo(CSharpDeclaredType type)
    {
        // Components whose primary type is of another kind get null, and that null is cached.
        return m_isKind.test(type);
    }

    @Override
    protected String computeAttribute(CSharpDeclaredType primaryType)
    {
        // The value is the FQN itself, not a flag; a non-null value marks membership.
        return primaryType.fqn();
    }
}
