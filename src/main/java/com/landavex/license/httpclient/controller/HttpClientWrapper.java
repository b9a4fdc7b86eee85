package com.landavex.license.httpclient.controller;

import com.landavex.license.httpclient.model.IHttpClient;
import com.landavex.license.utilities.ExceptionUtility;

/**
 * Base of the clients of one server: the HTTP client they send with and the
 * host they send to.
 */
public abstract class HttpClientWrapper
{
    private final IHttpClient m_httpClient;
    private final String m_host;

    protected HttpClientWrapper(final IHttpClient httpClient, final String host)
    {
        ExceptionUtility.assureNotNull(httpClient, "Parameter 'httpClient' of constructor 'HttpClientWrapper' must not be null");
        ExceptionUtility.assureNotEmpty(host);
        m_httpClient = httpClient;
        m_host = host;
    }

    protected final IHttpClient getHttpClient()
    {
        return m_httpClient;
    }

    /**
     * The server's URL, to which the path of a request is appended.
     */
    protected final String getHost()
    {
        return m_host;
    }
}
