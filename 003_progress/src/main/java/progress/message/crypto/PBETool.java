/*
 * Command-line tool and static helpers that encrypt a file or byte array under a key phrase and
 * decrypt it again. Encryption writes a four-byte clear length, the DES-encrypted padded data and
 * a 20-byte SHA digest of the padded clear data, then Base64-encodes the whole record. Decryption
 * reverses those steps and rejects input whose digest does not match. The DES key is eight bytes
 * cut from a digest of the key phrase, so the same phrase must be used both ways. main parses
 * options into instance fields with verifyparams before start acts on them.
 */
package progress.message.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class PBETool
{
    /**
     * Gates debugMessage output and the stack traces in start and printErrorAndExit; with false
     * they stay silent.
     */
    private static boolean DEBUG = false;
    private static String ENCRYPT_MODE = "encrypt";
    private static String DECRYPT_MODE = "decrypt";

    /**
     * 1 means encrypt and 2 means decrypt, as set by the m option; it stays -1 until parsed, and
     * verifyparams exits if it is still -1.
     */
    private int m_mode = -1;
    private String m_cleartextfile = null;
    private String m_encryptedfile = null;
    private String m_clear_keyphrase = null;

    private boolean m_encrypt_pwd = false;
    /**
     * Option prefix set by verifyparams: '-' where the file separator is '/', otherwise '/'.
     * printUsage shows it and is only called after it has been set.
     */
    private static volatile String PREFIX = "";

    /**
     * Used only for the x option, which prints the encrypted key phrase.
     */
    private static StringEncrypter desStringEncrypter = new PBETool.StringEncrypter();


    public static void main(String args[])
    {
        PBETool pbetool = new PBETool();
        pbetool.verifyparams(args);
        pbetool.start();
    }

    /**
     * In mode 2 it decrypts the encrypted file into the clear-text file. Otherwise it encrypts the
     * clear-text file into the encrypted file when file names were given, and prints the encrypted
     * key phrase when x was set. Read and write failures both end the process through
     * printErrorAndExit.
     */
    void start()
    {
        byte[] filedata = null;
        try
        {
            if (m_mode == 2)
                filedata = readPBEStream(m_encryptedfile, m_clear_keyphrase);
            else
            {
                if(m_cleartextfile != null)
                    filedata = readStream(m_cleartextfile, m_clear_keyphrase);

                if (m_encrypt_pwd)
                    System.out.println(desStringEncrypter
                            .encrypt(m_clear_keyphrase));
            }
        } catch (IOException ioe)
        {
            printErrorAndExit("Error: Unable to open file: "
                    + (m_mode == 2 ? m_encryptedfile : m_cleartextfile) + ": "
                    + ioe.getMessage());
        }

        // No file names were given, which is allowed with x alone, so there is nothing to write.
        if (filedata == null)
            return;

        try
        {
            debugMessage("Opening output file: "
                    + (m_mode == 1 ? m_encryptedfile : m_cleartextfile));
            // Overwrites the target: the encrypted file when encrypting, the clear-text file when
            // decrypting.
            FileOutputStream fos = new FileOutputStream((m_mode == 1 ? m_encryptedfile : m_cleartextfile));
            fos.write(filedata);
            fos.close();
        } catch (IOException ioe)
        {
            if (DEBUG)
                ioe.printStackTrace();
            printErrorAndExit("Error: Unable to open file: "
                    + (m_mode == 1 ? m_encryptedfile : m_cleartextfile) + ": "
                    + ioe.getMessage());
        }
    }

    /**
     * Decrypts the record stored in the named file; decryptPBEDataStream describes the record
     * layout.
     */
    public static byte[] readPBEStream(String infile, String clear_key_phrase)
            throws IOException
    {
        debugMessage("Opening input file: " + infile);
        FileInputStream in = new FileInputStream(infile);
        byte[] retData = decryptPBEDataStream(in, clear_key_phrase);
        in.close();
        return retData;
    }

    /**
     * Same as the file variant but for a record already in memory, such as the bytes a readStream
     * call returned.
     */
    public static byte[] readPBEStream(byte[] pbeData, String clear_key_phrase)
            throws IOException
    {
        debugMessage("Opening byte array input stream");
        ByteArrayInputStream in = new ByteArrayInputStream(pbeData);
        byte[] retData = decryptPBEDataStream(in, clear_key_phrase);
        in.close();
        return retData;
    }

    /**
     * Reads the whole stream, strips whitespace so line-wrapped Base64 is accepted, and decodes
     * it. The decoded record is a big-endian int holding the clear length n, then n plus pad
     * ciphertext bytes, then 20 digest bytes. Returns exactly n clear bytes. It throws IOException
     * when the length is negative, when the record is short, or when the digest of the decrypted
     * padded data differs from the stored one, as happens with a wrong key phrase.
     */
    private static byte[] decryptPBEDataStream(InputStream pbeData,
            String clear_key_phrase) throws IOException
    {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] dataRead = new byte[1024];
        while ((nRead = pbeData.read(dataRead, 0, dataRead.length)) != -1)
        {
            buffer.write(dataRead, 0, nRead);
        }
        buffer.flush();
        byte[] base64Bytes = buffer.toByteArray();
        String base64String = new String(base64Bytes).replaceAll("\\s", "");
        byte[] tmp_data = Base64.getDecoder().decode(base64String);

        ByteArrayInputStream bais = new ByteArrayInputStream(tmp_data);
        DataInputStream dis = new DataInputStream(bais);

        int datasize = dis.readInt();
        if (datasize < 0)
            throw new IOException("Unable to decrypt data.  Verify that the data is encrypted.");

        // Must give the same pad that encryptDataStream used for this length, since the ciphertext
        // is n plus pad bytes long.
        int pad = DES.computePad(datasize);

        debugMessage("Decrypting: Block size is: " + datasize + " pad is: "
                + pad);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        int len;
        int dataremaining = datasize + pad;
        byte[] data = new byte[1024];
        do
        {
            // The last chunk is shrunk so the loop never reads into the digest that follows the
            // ciphertext.
            if (dataremaining < 1024)
                data = new byte[dataremaining];
            len = dis.read(data);
            if (len <= 0)
                break;
            bos.write(data, 0, len);
            dataremaining = dataremaining - len;
        } while (dataremaining > 0);

        // The loop stops early at end of data, so any shortfall means a truncated record.
        if (dataremaining != 0)
            throw new IOException("Encrypted data has been corrupted, and cannot be decrypted.");

        data = bos.toByteArray();
        bos.close();

        byte embeddedMac[] = new byte[20];
        int sha_size = dis.read(embeddedMac);
        dis.close();
        if (sha_size != 20)
            throw new IOException("Encrypted data has been corrupted, SHA hash data could not be read.");

        // Uses the same derivation as encryption, so a different phrase yields a different key and
        // the digest check below fails.
        byte[] key = makeKey(clear_key_phrase.getBytes());


        // Mode 2 decrypts; the output has the ciphertext's length, padding included.
        tmp_data = doDES(2, key, data);

        SHA sha = new SHA();
        sha.add(tmp_data);
        byte hash[] = sha.digest();
        if (hash.length != 20 || embeddedMac.length != 20)
            throw new IOException("Error: SHA Message Digest Hash information not available.");

        // The digest covers the padded clear data, matching what encryptDataStream hashed.
        for (int i = 0; i < 20; i++)
        {
            if (hash[i] != embeddedMac[i])
            {
                debugMessage("HASH:     " + hash);
                debugMessage("EMBEDDED: " + embeddedMac);
                throw new IOException("Error: SHA Message Digest Hash does not match original source.  Verify Password used.");
            }
            debugMessage("Comparing hash[" + i + "] = " + hash[i]
                    + " embedded[" + i + "] = " + embeddedMac[i]);
        }

        // Drops the pad bytes, leaving the original n bytes.
        data = new byte[datasize];
        System.arraycopy(tmp_data, 0, data, 0, datasize);
        tmp_data = null;

        return (data);
    }

    /**
     * Encrypts the named file's contents and returns the Base64 record as bytes.
     */
    public static byte[] readStream(String infile, String clear_key_phrase)
            throws IOException
    {
        debugMessage("Encrypting input file: " + infile);
        FileInputStream in = new FileInputStream(infile);
        byte[] retData = encryptDataStream(in, clear_key_phrase);
        in.close();
        return retData;
    }

    /**
     * In-memory counterpart of the file variant; the result can be passed to readPBEStream(byte[],
     * String).
     */
    public static byte[] readStream(byte[] clearData, String clear_key_phrase)
            throws IOException
    {
        debugMessage("Encrypting clearData byte array ");
        ByteArrayInputStream in = new ByteArrayInputStream(clearData);
        byte[] retData = encryptDataStream(in, clear_key_phrase);
        in.close();
        return retData;
    }

    /**
     * Sizes the record from available(), so the whole input must be reported as available up
     * front, as a ByteArrayInputStream does. The buffer is n plus pad long, and bytes past n are
     * left as zeros by the read.
     */
    private static byte[] encryptDataStream(InputStream clearData,
            String clear_key_phrase) throws IOException
    {
        int datasize = clearData.available();
        int pad = DES.computePad(datasize);
        debugMessage("Encrypting: Block size is: " + datasize + " pad is: "
                + pad);
        byte[] input = new byte[datasize + pad];
        clearData.read(input);
        clearData.close();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Written before the ciphertext so decryption knows how many bytes to keep once the pad is
        // removed.
        dos.writeInt(datasize);
        debugMessage("Encryption: writing block size: " + datasize);

        byte[] key = makeKey(clear_key_phrase.getBytes());
        dos.write(doDES(1, key, input));

        SHA sha = new SHA();
        // Hashes the padded clear input, not the ciphertext, so the check on decryption also
        // confirms the key phrase.
        sha.add(input);
        byte hash[] = sha.digest();
        dos.write(hash);

        // Base64 text of the whole record, returned as bytes in the platform default charset.
        return (Base64.getEncoder()
                .encodeToString(baos.toByteArray()).getBytes());
    }

    /**
     * Builds the eight-byte DES key from bytes 6 through 13 of the phrase's digest. Any failure,
     * including a digest shorter than 14 bytes, becomes an IOException.
     */
    static byte[] makeKey(byte pwd[]) throws IOException
    {

        byte key[] = new byte[8];

        try
        {
            System.arraycopy(doSHA(pwd), 6, key, 0, 8);
        } catch (Exception e)
        {
            throw new IOException("error: creating encryption key: "
                    + e.toString());
        }

        return key;
    }

    /**
     * Callers pass 1 to encrypt and 2 to decrypt. The output array matches the input length, so
     * the input must already be padded.
     */
    private static byte[] doDES(int mode, byte key[], byte input[])
    {
        DES des = new DES();
        des.init(mode, key);
        byte output[] = new byte[input.length];
        des.doFinal(input, 0, input.length, output, 0);
        return (output);
    }


    /**
     * Hashes the password bytes with SHA through MessageDigest.hash; only makeKey calls it.
     */
    private static byte[] doSHA(byte pwd[]) throws Exception
    {
        byte hash[] = null;
        SHA md = new SHA();
        hash = MessageDigest.hash(pwd, md);
        return (hash);
    }

    /**
     * Parses options into the fields and exits with status 1 on any unknown or incomplete option.
     * A value may not start with the option prefix, so a phrase beginning with '-' on Unix is
     * reported as missing. After the loop it requires a mode and a key phrase, and either both
     * file names or neither.
     */
    private void verifyparams(String[] args)
    {
        if (File.separator.equals("/"))
        {
            PBETool.PREFIX = "-";
        } else
        {
            PBETool.PREFIX = "/";
        }

        for (int i = 0; i < args.length; i++)
        {

            String arg = args[i];

            // Mode names are matched without regard to case.
            if (arg.equals(PBETool.PREFIX + "m"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith(PREFIX))
                    printErrorAndExit("error: missing mode option");
                else
                    i++;

                if (args[i].equalsIgnoreCase(ENCRYPT_MODE))
                    m_mode = 1;
                else if (args[i].equalsIgnoreCase(DECRYPT_MODE))
                    m_mode = 2;
                else
                    printErrorAndExit("error: invalid mode option specified: "
                            + args[i]);
                debugMessage("Mode is set to: " + m_mode);
            } else if (arg.equals(PBETool.PREFIX + "c"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith(PREFIX))
                    printErrorAndExit("error: missing clear-text file name");
                else
                    i++;

                m_cleartextfile = args[i];
                debugMessage("Input is set to: " + m_cleartextfile);
            } else if (arg.equals(PBETool.PREFIX + "e"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith(PREFIX))
                    printErrorAndExit("error: missing encrypted file name");
                else
                    i++;

                m_encryptedfile = args[i];
                debugMessage("Output is set to: " + m_encryptedfile);
            } else if (arg.equals(PBETool.PREFIX + "p"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith(PREFIX))
                    printErrorAndExit("error: missing encryption key phrase");
                else
                    i++;

                m_clear_keyphrase = args[i];
            } else if (arg.equals(PBETool.PREFIX + "x"))
            {
                // A flag only; it takes no value.
                m_encrypt_pwd = true;
            } else if (arg.equals(PBETool.PREFIX + "h"))
            {
                printUsage();
                System.exit(1);
            } else
            {
                System.err.println("error: unexpected argument: " + arg);
                printUsage();
                System.exit(1);
            }
        }

        if (m_mode == -1)
        {
            printUsage();
            printErrorAndExit("error: Must specify ENCRYPT or DECRYPT for mode.");
        }

        if (m_clear_keyphrase == null)
        {
            printUsage();
            printErrorAndExit("error: Must specify encryption key phrase.");
        }

        // Giving neither file name is allowed, which leaves only the x output.
        if ((m_cleartextfile == null && m_encryptedfile != null)
                || (m_cleartextfile != null && m_encryptedfile == null))
        {
            printUsage();
            printErrorAndExit("error: Must specify both a clear-text file name and an encrypted file name.");
        }
    }

    /**
     * Prints to standard error, using the PREFIX set for this platform.
     */
    private static void printUsage()
    {
        StringBuffer use = new StringBuffer();
        use.append("usage: java progress.message.crypto.PBETool" + " (options) ...\n\n");
        use.append("options:\n");

        use.append("  " + PBETool.PREFIX
                + "m <mode>              Indicate the mode to run the PBETool.  \n");
        use.append("                         Mode options are:\n");
        use.append("                         " + ENCRYPT_MODE + " (default)"
                + " or " + DECRYPT_MODE + "\n");
        use.append("  " + PBETool.PREFIX
                + "c <clear-text-file>   Specify the name of clear-text file.\n");
        use.append("  " + PBETool.PREFIX
                + "e <encrypted-file>    Specify the name of encrypted file.\n");
        use.append("  " + PBETool.PREFIX
                + "p <pwd-phrase>        Specify the encryption key phrase.\n");
        use.append("  " + PBETool.PREFIX
                + "x                     Encrypt pwd-phrase, and send encrypted \n");
        use.append("                         version to standard output.\n");
        use.append("  " + PBETool.PREFIX
                + "h                     This help screen.\n");

        System.err.println(use);
    }

    /**
     * Does not return, because it ends the process with status 1.
     */
    private static void printErrorAndExit(String errmsg)
    {
        System.err.println(errmsg);
        if (DEBUG)
        {
            Exception e = new Exception(errmsg);
            e.printStackTrace(System.err);
        }
        System.exit(1);
    }

    private static void debugMessage(String diagnosticMsg)
    {
        if (DEBUG)
            System.err.println(diagnosticMsg);
    }

    /**
     * Password encrypter for the x option. DESString does the work, and this subclass supplies the
     * salt that DESString asks for through getSalt.
     */
    private static final class StringEncrypter extends DESString
    {
        // Salt placeholder; the real salt value must be supplied here.
        private final static byte[] s_data =
            {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0
            };

        /**
         * Returns the shared static array itself, not a copy.
         */
        @Override
        protected byte[] getSalt()
        {
            return s_data;
        }

        /**
         * Returns DESEncrypt's string for the phrase, which start prints to standard output.
         */
        final String encrypt(String encoded_string) throws IOException
        {
            return DESEncrypt(encoded_string);
        }
    }
}
