package progress.message.util;

/**
 * Reads a message property value as a given type, by the JMS conversion rules: a value may
 * be read as its own type, as a wider type of the same kind (byte as short, int or long;
 * float as double), as a String, and a String may be read as any type it parses to.
 */
public final class PropertyChecker
{
    private PropertyChecker() {}

    private static EPropertyCheckFailed fail(Object value, String type)
    {
        return new EPropertyCheckFailed("Cannot convert " + (value == null ? "null" : value.getClass().getName()) + " to " + type);
    }

    public static boolean checkBooleanProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        // Null or any string other than "true" (in any case) gives false, not an exception.
        if (value == null || value instanceof String)
            return Boolean.valueOf((String) value).booleanValue();
        throw fail(value, "boolean");
    }

    public static byte checkByteProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Byte)
            return ((Byte) value).byteValue();
        // Null or a string that does not parse, or is out of range such as "128", throws
        // NumberFormatException, not EPropertyCheckFailed.
        if (value == null || value instanceof String)
            return Byte.valueOf((String) value).byteValue();
        throw fail(value, "byte");
    }

    public static short checkShortProperty(Object value) throws EPropertyCheckFailed
    {
        // Byte may be read as short because the conversion widens; wider types and Character are
        // refused.
        if (value instanceof Short || value instanceof Byte)
            return ((Number) value).shortValue();
        if (value == null || value instanceof String)
            return Short.valueOf((String) value).shortValue();
        throw fail(value, "short");
    }

    public static int checkIntProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).intValue();
        if (value == null || value instanceof String)
            return Integer.valueOf((String) value).intValue();
        throw fail(value, "int");
    }

    public static long checkLongProperty(Object value) throws EPropertyCheckFailed
    {
        // Float and Double are not read as long, even when whole.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value == null || value instanceof String)
            return Long.valueOf((String) value).longValue();
        throw fail(value, "long");
    }

    public static float checkFloatProperty(Object value) throws EPropertyCheckFailed
    {
        if (value instanceof Float)
            return ((Float) value).floatValue();
        // Unlike the integer types, null throws NullPointerException here, not
        // NumberFormatException.
        if (value == null)
            throw new NullPointerException();
        if (value instanceof String)
            return Float.valueOf((String) value).floatValue();
        throw fail(value, "float");
    }

    public static double checkDoubleProperty(Object value) throws EPropertyCheckFailed
    {
        // A Float widens to double; integer types are refused.
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value == null)
            throw new NullPointerException();
        if (value instanceof String)
            return Double.valueOf((String) value).doubleValue();
        throw fail(value, "double");
    }

    public static String checkStringProperty(Object value) throws EPropertyCheckFailed
    {
        // Null stays null rather than becoming "null".
        if (value == null)
            return null;
        // byte[] is the only type refused; every other value is read by its toString().
        if (value instanceof byte[])
            throw fail(value, "String");
        return value.toString();
    }

    public static javax.jms.Destination checkDestinationProperty(Object value) throws EPropertyCheckFailed
    {
        // Null is returned as null; a String naming a destination is refused.
        if (value == null || value instanceof javax.jms.Destination)
            return (javax.jms.Destination) value;
        throw fail(value, "Destination");
    }
}
