/*
 * Sends form posts through the Java runtime's HTTP client and retries failed sends. The
 * constructor builds one client, shared by every post, that follows redirects and uses the given
 * proxy selector when there is one. A post encodes the parameters as a UTF-8 form body, builds a
 * single request and sends it until a response arrives or the attempts run out, then wraps the
 * status code and body lines as an IHttpResponse.
 */
package com.landavex.license.httpclient.controller;

import com.landavex.license.httpclient.model.IHttpClient;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An {@link IHttpClient} on the HTTP client of the Java runtime.
 */
public final class JdkHttpClient implements IHttpClient
{
    private final HttpClient m_client;

    /**
     * @param proxySelector the proxies to send through; null uses the proxy
     *        settings of the Java runtime
     */
    public JdkHttpClient(final ProxySelector proxySelector)
    {
        // Redirect.NORMAL follows redirects, except one from https to http.
        final HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        if (proxySelector != null)
        {
            builder.proxy(proxySelector);
        }
        m_client = builder.build();
    }

    @Override
    public IHttpResponse post(final String url, final Map<String, String> params, final int attempts)
        throws IOException, InterruptedException
    {
        // Keys and values are each URL-encoded in UTF-8, then joined as key=value pairs with '&'
        // in the map's iteration order.
        final String form = params.entrySet().stream()
            .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build();
        // Only an IOException leads to another try, sent again at once with the same request. With
        // attempts 3, the third failure is rethrown, and 0 or 1 rethrows the first. A response
        // with any status code is returned without a retry.
        for (int attempt = 1;; attempt++)
        {
            try
            {
                final HttpResponse<String> response = m_client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // The body is split once here, so every call of getContentAsLines returns the same
                // list.
                final List<String> lines = response.body().lines().toList();
                return new IHttpResponse()
                {
                    @Override
                    public int getStatusCode()
                    {
                        return response.statusCode();
                    }

                    @Override
                    public List<String> getContentAsLines()
                    {
                        return lines;
                    }
                };
            }
            catch (final IOException exception)
            {
                if (attempt >= attempts)
                {
                    throw exception;
                }
            }
        }
    }
}
