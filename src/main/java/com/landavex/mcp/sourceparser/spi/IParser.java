package com.landavex.mcp.sourceparser.spi;

import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;
import java.util.Map;

/** A language's source parser: builds the model of the configured modules and tells when it is out of date. */
public interface IParser
{
    /** The language layer the attribute retrievers answer from. */
    ILanguageModel languageModel();

    /** Parses the sources anew. */
    Model refresh(IProgressListener listener);

    /** The last model built or adopted; null before the first. */
    Model currentModel();

    /** Whether the sources on disk differ from the current model. */
    boolean isStale();

    /** What is questionable in the configuration, in view of the current model. */
    List<String> configWarnings();

    /** Each module with the source roots it covers. */
    Map<String, List<String>> moduleScope();

    /** Whether several components may declare this FQN without it being a duplicate. */
    default boolean permitsSharedFqn(String fqn, List<String> componentIds)
    {
        return false;
    }

    /** Releases what the parser holds on to. */
    default void close()
    {
    }
}
