/*
 * Encrypts and decrypts strings with DES under a key derived from a salt that subclasses supply.
 * Encryption zero-pads the text bytes to whole blocks, writes a 4-byte length followed by the
 * ciphertext, and Base64-encodes the result; decryption reads that layout back, decrypts, and
 * trims to the stored length. Both directions take bytes 6 to 13 of the SHA hash of the salt as
 * the key, so the same salt must be used for both.
 */
package progress.message.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.crypto.Cipher;

public abstract class DESString 
{
    /**
     * Called once per encrypt or decrypt to derive the key; a subclass must return the same bytes
     * for both directions.
     */
    protected abstract byte[] getSalt();

    protected final String DESEncrypt(String clear_text_phrase) throws IOException 
    {
        // The default platform charset is used here and again when decrypting, so both sides must
        // share it for the text to round-trip.
        byte[] clear_bytes = clear_text_phrase.getBytes();
        int datasize = clear_bytes.length;
        // For example a 7-byte text gets 1 pad byte, giving one 8-byte block; the new array's
        // extra bytes are zero.
        int pad = DES.computePad(datasize);
        byte[] input = new byte[datasize + pad];
        System.arraycopy(clear_bytes, 0, input, 0, datasize);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Writing length of unencrypted data
        dos.writeInt(datasize);
        // Build key from the hash of the salt
        byte[] key = new byte[8];
        SHA sha = new SHA();
        // The 8 key bytes are taken from offset 6 of the digest, so the hash must be at least 14
        // bytes long.
        System.arraycopy(MessageDigest.hash(getSalt(), sha), 6, key, 0, 8);
        DES des = new DES();
        des.init(Cipher.ENCRYPT_MODE, key);
        byte[] output = new byte[input.length];
        des.doFinal(input, 0, input.length, output, 0);
        // The ciphertext is copied into the stream here, before the buffers are zeroed below, so
        // clearing them does not affect the result.
        dos.write(output);
        // Explicitly clear out sensitive password info
        for (int x = 0; x < input.length; x++) {
            input[x] = 0;
        }
        for (int x = 0; x < output.length; x++) {
            output[x] = 0;
        }
        for (int x = 0; x < key.length; x++) {
            key[x] = 0;
        }

        /* encode into standard base 64 as used in X.509 PEMs */
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * Expects the layout DESEncrypt writes: a big-endian int length, then the padded ciphertext,
     * all Base64-encoded.
     */
    protected final String DESDecrypt(String encoded_phrase) throws IOException 
    {
        /* decode standard base 64 with codes used in X.509 PEMs */
        byte[] tmp_data;
        tmp_data = Base64.getDecoder().decode(encoded_phrase);

        ByteArrayInputStream bais = new ByteArrayInputStream(tmp_data);
        DataInputStream dis = new DataInputStream(bais);
        // The stored length is the clear text size before padding; a negative value means the
        // input was not produced by DESEncrypt.
        int datasize = dis.readInt();
        if (datasize < 0)
            throw new IOException("Unable to decrypt data.  Verify that the data is encrypted.");

        // This recomputes the same padding as DES.computePad, so a stored length of 7 reads back
        // one 8-byte block.
        int pad = 0;
        int invpad = datasize % 8;

        // Pad up to the next full block
        if (invpad > 0)
            pad = 8 - invpad;

        byte[] data = new byte[datasize + pad];
        dis.read(data);

        byte[] key = new byte[8];
        SHA sha = new SHA();
        // The key is derived exactly as in DESEncrypt, so a different salt yields the wrong clear
        // text rather than an error.
        System.arraycopy(MessageDigest.hash(getSalt(), sha), 6, key, 0, 8);

        DES des = new DES();
        des.init(Cipher.DECRYPT_MODE, key);

        tmp_data = new byte[data.length];
        des.doFinal(data, 0, data.length, tmp_data, 0);
        sha.add(tmp_data);
        sha.digest();
        data = new byte[datasize];
        // Copying only datasize bytes drops the zero padding added during encryption.
        System.arraycopy(tmp_data, 0, data, 0, datasize);
        tmp_data = null;

        return new String(data);
    }
}
