package com.landavex.foundation;

/** Receives the progress of a long-running operation. */
public interface IProgressListener
{
    /** A listener that drops every report. */
    IProgressListener NOOP = (message, worked, total) ->
    {
    };

    /**
     * @param worked the work done so far
     * @param total the whole work, or -1 when it is not known
     */
    void progress(String message, int worked, int total);
}
