package com.bradetec.security.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A key store of a given format that is read from a location (a URL, or else a file path) with a
 * password, and can be read again after the location or password changed.
 */
abstract class KeyStoreHolder
{
    protected final String m_format;

    protected String m_url;

    /**
     * Kept as the caller's array, not copied.
     */
    protected char[] m_password;

    protected KeyStore m_keyStore;

    KeyStoreHolder(String format)
    {
        // A null or blank format becomes the platform's default type; any other is trimmed.
        m_format = (format == null || format.trim().length() == 0) ? KeyStore.getDefaultType() : format.trim();
    }

    /**
     * Reads the store from the location with the password; a null password reads it without
     * checking its integrity.
     */
    public synchronized void load(String url, char[] password) throws IOException, GeneralSecurityException
    {
        m_url = url;
        m_password = password;
        // The location and password are kept even if the read fails, so reload tries them again.
        // The previously loaded store stays until a read succeeds.
        m_keyStore = read(url, password);
    }

    /**
     * Reads the store again from the location and password currently set; without a location the
     * store becomes empty (not loaded).
     */
    public synchronized void reload() throws IOException, GeneralSecurityException
    {
        // A blank location leaves the holder unloaded rather than failing.
        if (m_url == null || m_url.trim().length() == 0)
        {
            m_keyStore = null;
            return;
        }
        m_keyStore = read(m_url, m_password);
    }

    /**
     * Forgets the location, the password and the loaded store.
     */
    public synchronized void reset()
    {
        m_url = null;
        m_password = null;
        m_keyStore = null;
    }

    /**
     * Neither setter reads the store. The new values take effect on the next reload.
     */
    public synchronized void setURL(String url)
    {
        m_url = url;
    }

    public synchronized void setPassword(char[] password)
    {
        m_password = password;
    }

    /**
     * @return true once a store has been read
     */
    public synchronized boolean initialized()
    {
        return m_keyStore != null;
    }

    private KeyStore read(String location, char[] password) throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance(m_format);
        InputStream in = open(location);
        try
        {
            ks.load(in, password);
        }
        finally
        {
            // Closed even when loading fails, for example on a wrong password.
            in.close();
        }
        return ks;
    }

    private static InputStream open(String location) throws IOException
    {
        if (location == null)
        {
            throw new IOException("No key store location given");
        }
        try
        {
            // For example, "file:/k.jks" is opened as a URL, while "/etc/k.jks" has no scheme and
            // is opened as a file.
            URL url = new URL(location);
            // a one-letter "scheme" is a drive letter of a file path
            if (url.getProtocol().length() > 1)
            {
                return url.openStream();
            }
        }
        catch (MalformedURLException e)
        {
            // not a URL: a file path
        }
        // A relative path is resolved against the working directory.
        return new FileInputStream(location);
    }
}
