package com.landavex.license.utilities;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an operation: its title and the errors collected while it ran. */
public final class OperationResult
{
    private final String m_title;
    private final List<String> m_errors = new ArrayList<>();

    public OperationResult(final String title)
    {
        m_title = title;
    }

    public void addError(final String error)
    {
        m_errors.add(error);
    }

    /** Takes over the errors of another result. */
    public void addMessagesFrom(final OperationResult other)
    {
        m_errors.addAll(other.m_errors);
    }

    public List<String> getErrors()
    {
        return m_errors;
    }

    public boolean hasErrors()
    {
        return !m_errors.isEmpty();
    }

    public boolean isFailure()
    {
        return hasErrors();
    }

    public boolean isSuccess()
    {
        return !hasErrors();
    }

    @Override
    public String toString()
    {
        return m_title + (m_errors.isEmpty() ? "" : ": " + String.join("; ", m_errors));
    }
}
