package progress.message.util.license;

/**
 * LicenseDecode is the central class for decoding a control code.<br/>
 *
 * decrypt() is the core method. The basic steps are:<br/>
 *   1. Convert the control code to lower case.<br/>
 *   2. Decode the string using base-32 into a byte array of length 9<br/>
 *   3. Derive the encryption seed from the version string<br/>
 *   4. Decrypt the fields of the array using the random number generator seeded in 3<br/>
 *   5. Compute the CRC. If match with value in byte array, then valid.<br/>
 *   6. If valid, then return product code, serial no. and count.<br/>
 */
public final class LicenseDecoder
{
    /**
     * Compile-time constant. No shown code reads it.
     */
    public static final boolean bTraceEvents = false;
    
    int product = 0;
    int serial = 0;
    int count = 0;

    /**
     * Throws if the code does not decode, so an instance always holds values that passed the CRC
     * check.
     */
    public LicenseDecoder (String version, String controlCode) throws Exception 
    {
		decrypt (version, controlCode);
    }

    public final int getProduct() 
    {
        return product;
    }

    public final int getSerial() 
    {
        return serial;
    }

    public final int getCount() 
    {
        return count;
    }


    /**
     * Any failure, including a null control code, a wrong length or a CRC mismatch, ends in the
     * same exception carrying the control code.
     */
    synchronized void decrypt (final String version, final String controlCode) throws Exception
    {

        try {
            int seed = LicenseCommon.getSeed(version);

            /**
             * Normalize case before Base32 decoding
             */
            String passwordClean = controlCode.toLowerCase();


            /**
             * Base32 decoding buffer
             */
            byte[] passwordBuff;
            // The decoded buffer is split in a fixed order: product, CRC, count, serial. Each
            // field starts where the previous one ended.
            passwordBuff = new Coder32Decode(5).decode(passwordClean);

            if (passwordBuff.length != LicenseCommon.PASSLEN) 
            {
                throw new Exception("password length error" + passwordBuff.length);
            }

            /**
             * Initialize License Fields and init offset
             */
            int offset = 0;
            byte[] prod_b = new byte[LicenseCommon.SIZE_PROD];
            LicenseCommon._arraycopy(passwordBuff, prod_b, offset);
            offset += prod_b.length;

            byte[] crc_b = new byte[LicenseCommon.SIZE_CRC];
            LicenseCommon._arraycopy(passwordBuff, crc_b, offset);
            offset += crc_b.length;

            byte[] count_b = new byte[LicenseCommon.SIZE_COUNT];
            LicenseCommon._arraycopy(passwordBuff, count_b, offset);
            offset += count_b.length;

            byte[] serial_b = new byte[LicenseCommon.SIZE_LICENSE];
            LicenseCommon._arraycopy(passwordBuff, serial_b, offset);
            offset += serial_b.length;

            /**
             * Initialize CRC and SEED
             */
            Random16 prand = new Random16(seed);
            byte crc0 = 0;


            /**
             * Decrypt password
             */
            LicenseCommon._encrypt(prod_b, prand);
            LicenseCommon._encrypt(crc_b, prand);
            LicenseCommon._encrypt(count_b, prand);
            LicenseCommon._encrypt(serial_b, prand);


            /**
             * Compute CRC and compare
             */
            byte crcN = LicenseCommon._getCRC(serial_b, LicenseCommon._getCRC(count_b, LicenseCommon._getCRC(prod_b, crc0)));
            int crc_encrypt = (int) LicenseCommon._fromBytes(crc_b);

            // Only the low 8 bits of the stored CRC take part in the comparison.
            if ((byte) crc_encrypt != crcN) 
            {
                throw new Exception("CRC error");
            }

            /**
             * Good pass word : evaluate the three fields
             */

            count   = (int)LicenseCommon._fromBytes (count_b);
            product = (int)LicenseCommon._fromBytes (prod_b);
            serial  = (int)LicenseCommon._fromBytes (serial_b);
        }
        catch (Exception exception) 
        {
            throw new Exception("password is not valid for control code " + controlCode);
        }
    }

    /*
     * main is for test
     */
    public static void main(String args[]) throws Exception
    {
        String version = null;
        String controlCode = null;

        int i = 0;

        // collect options
        try
        {
            while (i < args.length)
            {
                try
                {
                    // Option names are case-insensitive. An option with no value after it ends
                    // parsing through the caught index exception.
                    String option = (args[i++]).toLowerCase();
                    if (option.equals("-v"))
                    {
                        version = args[i++];
                    }
                    else if (option.equals("-w"))
                    {
                        controlCode = args[i++];
                    }
                    else
                    {
                        System.out.println ("WARNING\tUnknown option: " + option);
                    }
                }
                catch (ArrayIndexOutOfBoundsException exception)
                {
                    break;
                }
            }

            LicenseDecoder lnew = null;
            // If -w is absent the control code stays null, decoding throws, and the usage text is
            // printed.
            lnew = new LicenseDecoder (version, controlCode);


            System.out.println ("LicenseDecoder Product: \"" + lnew.getProduct() + "\"");
            System.out.println ("LicenseDecoder Count: \"" + lnew.getCount() + "\"");
            System.out.println ("LicenseDecoder Serial: \"" + lnew.getSerial() + "\"\n");

        }
        catch (Exception ex)
        {
            ex.printStackTrace (System.out);
            System.out.println ("\nUSAGE: java LicenseDecoder -w <cc> -v <version> \n");
            return;
        }
    }
}
