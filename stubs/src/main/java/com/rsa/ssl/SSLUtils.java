// Stand-in for the crypto toolkit's SSLUtils (outside code we do not have).
package com.rsa.ssl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;

/**
 * Loading of keys and certificates from files (DER, or PEM: base64 between "-----BEGIN" and
 * "-----END" lines).
 */
public final class SSLUtils
{
    private SSLUtils()
    {
    }

    /**
     * The key in a file, as DER bytes (PEM is decoded). The bytes are given to
     * SSLParams.addCertificateChainAndKey with the key's password.
     */
    public static byte[] loadKey(String file) throws SSLException
    {
        return fromPem(read(file));
    }

    /** The certificate in a file. */
    public static X509Certificate loadCertificate(String file) throws SSLException
    {
        byte[] data = read(file);
        try {
            return new X509Certificate(data, 0, 0);
        } catch (CertificateException e) {
            throw new SSLException("Cannot read certificate " + file + ": " + e.getMessage());
        }
    }

    /**
     * The certificates in the files of a directory, in file name order; files that are not
     * certificates are skipped.
     */
    public static X509Certificate[] loadCertificateDirectory(String dir) throws SSLException
    {
        File[] files = new File(dir).listFiles();
        if (files == null)
            throw new SSLException("Cannot list certificate directory " + dir);
        Arrays.sort(files);
        List certs = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile())
                continue;
            try {
                certs.add(loadCertificate(files[i].getPath()));
            } catch (SSLException e) {
                // not a certificate
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }

    private static byte[] read(String file) throws SSLException
    {
        try {
            return Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            throw new SSLException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    /** The DER bytes of the first PEM block in data, or data itself when it is not PEM. */
    static byte[] fromPem(byte[] data) throws SSLException
    {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN");
        if (begin < 0)
            return data;
        int start = text.indexOf('\n', begin);
        int end = text.indexOf("-----END", begin);
        if (start < 0 || end < 0 || end < start)
            throw new SSLException("Malformed PEM data");
        StringBuilder b64 = new StringBuilder();
        String[] lines = text.substring(start + 1, end).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.indexOf(':') >= 0)
                throw new SSLException("PEM data with headers (legacy encrypted keys) is not supported");
            b64.append(line);
        }
        try {
            return Base64.getDecoder().decode(b64.toString());
        } catch (IllegalArgumentException e) {
            throw new SSLException("Malformed PEM data: " + e.getMessage());
        }
    }
}
