package com.landavex.license.httpclient.model;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Sends requests to the license server.
 */
public interface IHttpClient
{
    /**
     * The answer of the server: its status code and its body.
     */
    interface IHttpResponse
    {
        int getStatusCode();

        /**
         * The body, split into lines.
         */
        List<String> getContentAsLines();
    }

    /**
     * Posts <code>params</code> as a form to <code>url</code>; a request that
     * fails on the way is tried again until <code>attempts</code> tries are used
     * up.
     */
    IHttpResponse post(String url, Map<String, String> params, int attempts) throws IOException, InterruptedException;
}
