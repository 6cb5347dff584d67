/*
 * Contract for one DES block transform; the flag selects encryption or decryption.
 */
package progress.message.crypto;

interface DesCrypt 
{
    public void ecb_encrypt(byte[] in, int in_offset, byte[] out, int out_offset, boolean encrypting);
}
