/*
 * DES block cipher set up for one direction per init call, transforming whole 8-byte blocks one at
 * a time through the shared ECB routine. init picks the direction and builds the key schedule and
 * engine from the key bytes. doFinal checks buffer bounds and block alignment, then walks the
 * input block by block, so init must come first. computePad is static so callers can size
 * zero-padded buffers before encrypting.
 */
package progress.message.crypto;

import java.text.MessageFormat;

import javax.crypto.Cipher;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IDES;

/**
 * Implementation of DES cipher algorithm 
 */
public final class DES extends BlockCipher implements IDES 
{
    /**
     * Both objects are rebuilt on every init call, so re-initialising replaces the previous key
     * entirely.
     */
    private DesKey      javaDesKey;  
    private JavaDes     javaDesOb;

    /**
     * Set by init and read by doFinal to choose between blockDecrypt and blockEncrypt for every
     * block.
     */
    private boolean     m_decrypting;

    /**
     * Constructor - Does nothing
     */
    public DES() { }

    // opmode 1 encrypts, 2 decrypts
    public void init(int opmode, byte[] key_material) 
    {
        // Any opmode other than the two Cipher constants is rejected before any key state is
        // touched.
        if (opmode == Cipher.DECRYPT_MODE)
        {
            m_decrypting = true;
        }
        else if (opmode == Cipher.ENCRYPT_MODE)
        {
            m_decrypting = false;
        }
        else
        {
            String pattern = prAccessor.getString("STR010");
            Object[] args = {Integer.toString(opmode)};
            throw new EAssertFailure(MessageFormat.format(pattern, args));
        }

        // Keys shorter than one DES key are rejected; longer arrays are passed on to DesKey as
        // they are.
        if (key_material.length < 8)
        {
            throw new EAssertFailure("key.length = " + key_material.length);
        }
            
        javaDesKey = new DesKey(key_material, false);
        javaDesOb = new JavaDes(javaDesKey);
    }

    protected void blockEncrypt(byte[] in, int inOffset, byte[] out, int outOffset) 
    {
        // The final flag selects encryption in the shared ECB routine; blockDecrypt passes false
        // for the same call.
        javaDesOb.ecb_encrypt(in, inOffset, out, outOffset, true);
    }

    protected void blockDecrypt(byte[] in, int inOffset, byte[] out, int outOffset) 
    {
        javaDesOb.ecb_encrypt(in, inOffset, out, outOffset, false);
    }

    public int blockLength() 
    {
        return 8;
    }

    public int keyLength() 
    {
        return 8;
    }

    /**
     * Returns the bytes needed to reach a multiple of 8, for example 13 gives 13 % 8 = 5 and a pad
     * of 3, while 16 gives 0.
     */
    public static int computePad(int dataSize) 
    {
        int pad = 0;
        int invpad = dataSize % 8;

        // Pad up to the next full block
        if (invpad > 0) 
            pad = 8 - invpad;

        return pad;
    }

    public void doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) 
    {
        // The output must hold inputLength bytes from outputOffset, since each block is written at
        // the same relative offset as it was read.
        if (output.length - outputOffset < inputLength)
        {
            throw new EAssertFailure("output.length = " + output.length + ", outputOffset = " + outputOffset + ", inputLength = " + inputLength);
        }
        if (input.length - inputOffset < inputLength)
        {
            throw new EAssertFailure("input.length = " + input.length + ", inputOffset = " + inputOffset + ", inputLength = " + inputLength);
        }

        // No padding happens here, so the caller must pass a whole number of blocks: 24 bytes
        // gives 3 iterations at offsets 0, 8 and 16, while 20 bytes leaves 4 and throws.
        int iterations = inputLength / 8;
        int remBytes = inputLength % 8;

        if (remBytes > 0)
        {
            throw new EAssertFailure("remBytes = " + remBytes);
        }
            
        try 
        {
            // Each pass handles one block at offset i * 8 from both starting offsets.
            for (int i = 0; i < iterations; i++) 
            {
                if (m_decrypting) 
                    blockDecrypt(input, inputOffset + i * 8, output, outputOffset + i * 8);
                else 
                    blockEncrypt(input, inputOffset + i * 8, output, outputOffset + i * 8);
            }
        }
        catch (Exception e) 
        {
            // Any exception from the block routines, including one raised when init was never
            // called, is printed and rethrown as an EAssertFailure carrying its text.
            e.printStackTrace();
            throw new EAssertFailure(e.toString());
        }
    }
}
