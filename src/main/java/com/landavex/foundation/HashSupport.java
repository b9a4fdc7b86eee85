package com.landavex.foundation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Message digests written as lower-case hex strings. */
public enum HashSupport
{
    MD5("MD5");

    private final String m_algorithm;

    HashSupport(final String algorithm)
    {
        m_algorithm = algorithm;
    }

    /** The digest of the string's UTF-8 bytes. */
    public String getHexString(final String content)
    {
        return getHexString(content.getBytes(StandardCharsets.UTF_8));
    }

    /** The digest of the file's bytes. */
    public String getHexString(final Path file) throws IOException
    {
        return getHexString(Files.readAllBytes(file));
    }

    /** The digest of the bytes. */
    public String getHexString(final byte[] bytes)
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance(m_algorithm).digest(bytes));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(m_algorithm + " is not available", e);
        }
    }
}
