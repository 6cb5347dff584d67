/*
 * Adapts a classic JMS MessageProducer to the simplified JMSProducer API. Delivery settings
 * (message ID and timestamp switches, mode, priority, time to live, delay) go straight to the
 * wrapped producer and are read back from it. Header values, the completion listener and user
 * properties are held in this object and stamped onto every outgoing message inside sendInternal.
 * Each send overload first checks the destination and the context, builds a message of its body
 * type through the context, then hands it to sendInternal. Checked JMSExceptions become unchecked
 * through JMSExceptionUtils, and stored settings stay in force for later sends until changed.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MessageFormatRuntimeException;

import progress.message.util.StringUtil;

public class JMSProducer implements javax.jms.JMSProducer
{
    private static final String MESSAGE_DESTINATION_MUST_BE_SET = "Destination must be set";
    private static final String MESSAGE_INVALID_PROPERTY_NAME = "Invalid property name";
    private static final String MESSAGE_INVALID_OBJECT_TYPE = "Invalid object type";
    private static final String MESSAGE_WAS_NULL = "Message was null";
    private static final String MESSAGE_INVALID_DELIVERY_MODE = "Invalid delivery mode";
    private static final String MESSAGE_INVALID_PRIORITY = "Invalid priority";

    private static final int OFFSET_ZERO = 0;
    private static final int LENGTH_ZERO = 0;
    private static final int PRIORITY_MIN = 0;

    /**
     * Used for the closed-state check that runs before most calls and as the factory for the typed
     * messages the send overloads build.
     */
    private final AbstractJMSContext context;
    /**
     * Receives every delivery setting directly, so this class keeps no copy of them and the
     * getters read the producer's current values.
     */
    private final javax.jms.MessageProducer producer;
    /**
     * User properties as name to value pairs. Being a Hashtable underneath, it rejects null keys
     * and values with NullPointerException. Its iteration order, which sets the order properties
     * are copied onto a message, is unspecified.
     */
    private final Properties properties = new Properties();

    /**
     * When non-null, sends use the asynchronous three-argument producer.send. Null, the initial
     * value, means synchronous sends.
     */
    private CompletionListener completionListener;
    /**
     * Header values reapplied to each message; only non-null ones are written, so a null field
     * leaves the message's own header untouched.
     */
    private Destination jmsHeaderReplyTo;
    private String jmsHeaderCorrelationID;
    private byte[] jmsHeaderCorrelationIDAsBytes;
    private String jmsHeaderType;

    public JMSProducer(AbstractJMSContext context, javax.jms.MessageProducer producer)
    {
        this.context = context;
        this.producer = producer;
    }

    /**
     * Applies the stored headers, then the user properties, then sends. When both correlation-ID
     * forms are set, both are written, the String first and the bytes second. A null message is
     * rejected before any header is touched.
     */
    private JMSProducer sendInternal(Destination destination, javax.jms.Message message)
    {
        if (null == message)
        {
            throw new MessageFormatRuntimeException(MESSAGE_WAS_NULL);
        }

        try
        {
            if (null != jmsHeaderCorrelationID)
            {
                message.setJMSCorrelationID(jmsHeaderCorrelationID);
            }

            if (null != jmsHeaderCorrelationIDAsBytes && 0 < jmsHeaderCorrelationIDAsBytes.length)
            {
                message.setJMSCorrelationIDAsBytes(jmsHeaderCorrelationIDAsBytes);
            }

            if (null != jmsHeaderReplyTo)
            {
                message.setJMSReplyTo(jmsHeaderReplyTo);
            }

            if (null != jmsHeaderType)
            {
                message.setJMSType(jmsHeaderType);
            }

            // Properties go on after the headers, just before the send, so the message carries
            // every property set up to this call.
            setProperties(message);

            if (null != completionListener)
            {
                producer.send(destination, message, completionListener);
            }
            else
            {
                producer.send(destination, message);
            }

            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    /**
     * Copies each stored entry through setObjectProperty, using the key's toString as the name.
     * Stored values are only boxed primitives and Strings, since the typed setters box their
     * arguments and setProperty(String, Object) filters other types.
     */
    private void setProperties(javax.jms.Message message) throws JMSException
    {
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            message.setObjectProperty(key.toString(), value);
        }
    }

    private void checkDestination(Destination destination)
    {
        if (null == destination)
        {
            throw new InvalidDestinationRuntimeException(MESSAGE_DESTINATION_MUST_BE_SET);
        }
    }

    /**
     * The caller's own message is used as is and gets this producer's headers and properties
     * written into it.
     */
    @Override
    public JMSProducer send(Destination destination, javax.jms.Message message)
    {
        validateBeforeSend(destination);
        return sendInternal(destination, message);
    }

    /**
     * The destination is checked before the context, so a null destination on a closed context
     * reports the destination error.
     */
    private void validateBeforeSend(Destination destination)
    {
        checkDestination(destination);
        context.checkNotClosed();
    }

    @Override
    public JMSProducer send(Destination destination, String body)
    {
        validateBeforeSend(destination);

        javax.jms.TextMessage message = context.createTextMessage(body);

        return sendInternal(destination, message);
    }

    @Override
    public JMSProducer send(Destination destination, Map<String, Object> body)
    {
        validateBeforeSend(destination);

        javax.jms.MapMessage message = context.createMapMessage();

        if (null != body)
        {
            try
            {
                // Each entry goes in through the setter matching its runtime type. For example, an
                // Integer 5 uses setInt, and a byte[] of length 3 uses setBytes with offset 0 and
                // length 3. A null body sends an empty MapMessage.
                for (Map.Entry<String, Object> entry : body.entrySet())
                {
                    String name = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof String)
                    {
                        message.setString(name, (String)value);
                    }
                    else if (value instanceof Long)
                    {
                        message.setLong(name, (Long)value);
                    }
                    else if (value instanceof Double)
                    {
                        message.setDouble(name, (Double)value);
                    }
                    else if (value instanceof Integer)
                    {
                        message.setInt(name, (Integer)value);
                    }
                    else if (value instanceof Character)
                    {
                        message.setChar(name, (Character)value);
                    }
                    else if (value instanceof Short)
                    {
                        message.setShort(name, (Short)value);
                    }
                    else if (value instanceof Boolean)
                    {
                        message.setBoolean(name, (Boolean)value);
                    }
                    else if (value instanceof Float)
                    {
                        message.setFloat(name, (Float)value);
                    }
                    else if (value instanceof Byte)
                    {
                        message.setByte(name, (Byte)value);
                    }
                    else if (value instanceof byte[])
                    {
                        byte[] array = (byte[])value;
                        message.setBytes(name, array, OFFSET_ZERO, array.length);
                    }
                    else
                    {
                        // Throws exception if an invalid type has been set
                        message.setObject(name, value);
                    }
                }
            }
            catch (JMSException e)
            {
                // Any setter failure stops the send here, before sendInternal runs.
                throw JMSExceptionUtils.convertToRuntimeException(e);
            }
        }

        return sendInternal(destination, message);
    }

    @Override
    public JMSProducer send(Destination destination, byte[] body)
    {
        validateBeforeSend(destination);

        javax.jms.BytesMessage message = context.createBytesMessage();

        // A null body sends an empty BytesMessage rather than failing.
        if (null != body)
        {
            try
            {
                message.writeBytes(body);
            }
            catch (JMSException e)
            {
                throw JMSExceptionUtils.convertToRuntimeException(e);
            }
        }

        return sendInternal(destination, message);
    }

    @Override
    public JMSProducer send(Destination destination, Serializable body)
    {
        validateBeforeSend(destination);

        javax.jms.ObjectMessage message = context.createObjectMessage(body);

        return sendInternal(destination, message);
    }

    /**
     * Like the other delivery settings below, this checks the context, forwards to the wrapped
     * producer and returns this for chaining.
     */
    @Override
    public JMSProducer setDisableMessageID(boolean value)
    {
        context.checkNotClosed();

        try
        {
            producer.setDisableMessageID(value);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public boolean getDisableMessageID()
    {
        context.checkNotClosed();

        try
        {
            return producer.getDisableMessageID();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public JMSProducer setDisableMessageTimestamp(boolean value)
    {
        context.checkNotClosed();

        try
        {
            producer.setDisableMessageTimestamp(value);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public boolean getDisableMessageTimestamp()
    {
        context.checkNotClosed();

        try
        {
            return producer.getDisableMessageTimestamp();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public JMSProducer setDeliveryMode(int deliveryMode)
    {
        // The mode is validated before the closed check, so an unknown mode reports the
        // invalid-mode error even on a closed context.
        if (!isValidDeliveryMode(deliveryMode))
        {
            throw new JMSRuntimeException(MESSAGE_INVALID_DELIVERY_MODE);
        }

        context.checkNotClosed();

        try
        {
            producer.setDeliveryMode(deliveryMode);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    /**
     * Accepts the two standard javax.jms modes plus the two extra ones from the DeliveryMode class
     * referenced without a package; any other int is rejected.
     */
    private static boolean isValidDeliveryMode(int deliveryMode)
    {
        return javax.jms.DeliveryMode.NON_PERSISTENT == deliveryMode ||
                javax.jms.DeliveryMode.PERSISTENT == deliveryMode ||
                DeliveryMode.DISCARDABLE == deliveryMode ||
                DeliveryMode.NON_PERSISTENT_REPLICATED == deliveryMode;
    }

    @Override
    public int getDeliveryMode()
    {
        context.checkNotClosed();

        try
        {
            return producer.getDeliveryMode();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public JMSProducer setPriority(int priority)
    {
        // Inclusive range 0 to 12: 0 and 12 pass, while -1 and 13 throw. As in setDeliveryMode,
        // the range check runs before the closed check.
        if (priority < PRIORITY_MIN || priority > 12)
        {
            throw new JMSRuntimeException(MESSAGE_INVALID_PRIORITY);
        }

        context.checkNotClosed();

        try
        {
            producer.setPriority(priority);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public int getPriority()
    {
        context.checkNotClosed();

        try
        {
            return producer.getPriority();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public JMSProducer setTimeToLive(long timeToLive)
    {
        // No range check here; any long, including a negative one, is passed to the producer,
        // which decides what it accepts.
        context.checkNotClosed();

        try
        {
            producer.setTimeToLive(timeToLive);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public long getTimeToLive()
    {
        context.checkNotClosed();

        try
        {
            return producer.getTimeToLive();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public JMSProducer setDeliveryDelay(long deliveryDelay)
    {
        context.checkNotClosed();

        try
        {
            producer.setDeliveryDelay(deliveryDelay);
            return this;
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    @Override
    public long getDeliveryDelay()
    {
        context.checkNotClosed();

        try
        {
            return producer.getDeliveryDelay();
        }
        catch (JMSException e)
        {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    /**
     * Only stores the listener; passing null switches later sends back to the synchronous
     * producer.send.
     */
    @Override
    public JMSProducer setAsync(CompletionListener completionListenerParam)
    {
        context.checkNotClosed();
        completionListener = completionListenerParam;
        return this;
    }

    @Override
    public CompletionListener getAsync()
    {
        context.checkNotClosed();
        return completionListener;
    }

    /**
     * Rejects whatever StringUtil.isNullOrEmpty flags, using IllegalArgumentException rather than
     * a JMS runtime exception.
     */
    private void validatePropertyName(String propertyName)
    {
        if (StringUtil.isNullOrEmpty(propertyName))
        {
            throw new IllegalArgumentException(MESSAGE_INVALID_PROPERTY_NAME);
        }
    }

    @Override
    public JMSProducer setProperty(String name, boolean value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        // Setting an existing name replaces both its value and its type. The boolean is boxed to
        // Boolean, and the other primitive overloads box the same way.
        properties.put(name, value);
        return this;

    }

    @Override
    public JMSProducer setProperty(String name, byte value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, short value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, int value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, long value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, float value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, double value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, String value)
    {
        context.checkNotClosed();

        validatePropertyName(name);
        // A null value here makes the table's put throw NullPointerException, since it rejects
        // null values.
        properties.put(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, Object value)
    {
        context.checkNotClosed();

        validatePropertyName(name);

        // Null fails this check too, because instanceof is false for null, so it gets
        // MessageFormatRuntimeException rather than a NullPointerException. A byte[] or Character
        // is also rejected.
        if (!isValidPropertyType(value))
        {
            throw new MessageFormatRuntimeException(MESSAGE_INVALID_OBJECT_TYPE);
        }

        properties.put(name, value);
        return this;
    }

    private boolean isValidPropertyType(Object value)
    {
        return value instanceof Boolean ||
                value instanceof Byte ||
                value instanceof Short ||
                value instanceof Integer ||
                value instanceof Long ||
                value instanceof Float ||
                value instanceof Double ||
                value instanceof String;
    }

    @Override
    public JMSProducer clearProperties()
    {
        // Clears only user properties; the correlation IDs, reply-to, type and completion listener
        // stay set.
        context.checkNotClosed();
        properties.clear();
        return this;
    }

    @Override
    public boolean propertyExists(String name)
    {
        context.checkNotClosed();
        // Unlike the getters, this does not validate the name, so a null name reaches containsKey
        // and throws NullPointerException.
        return properties.containsKey(name);
    }

    @Override
    public boolean getBooleanProperty(String name)
    {
        // A missing property comes back as null and takes the String path, where
        // Boolean.parseBoolean(null) returns false, and TRUE parses to true because case is
        // ignored. Any other stored type, such as an Integer, throws the conversion exception.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Boolean.parseBoolean((String)rawValue);
        }

        if(rawValue instanceof Boolean)
        {
            return (Boolean)rawValue;
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Boolean.TYPE);
    }

    /**
     * Builds a MessageFormatRuntimeException whose text names the property and both types by
     * simple name, with the error code passed as a String. For example, an Integer read as short
     * gives: Property: qty cannot be converted from Integer to short.
     */
    private JMSRuntimeException getInvalidConversionException(String propertyName, Class<?> fromClass, Class<?> toClass)
    {
        String message = "Property: " +
                propertyName + " cannot be converted from " +
                fromClass.getSimpleName() +
                " to " +
                toClass.getSimpleName();
        return new MessageFormatRuntimeException(message, Integer.toString(-2001));

    }

    @Override
    public byte getByteProperty(String name)
    {
        // Only String or Byte values convert. A missing property sends null into Byte.parseByte,
        // which throws NumberFormatException, and the text 300 also throws it as out of byte
        // range.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Byte.parseByte((String)rawValue);
        }

        if(rawValue instanceof Byte)
        {
            return ((Byte)rawValue).byteValue();
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Byte.TYPE);
    }

    @Override
    public short getShortProperty(String name)
    {
        // Widening only: Short and Byte convert, so Byte 7 gives 7, while an Integer, even a small
        // one, throws.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Short.parseShort((String) rawValue);
        }

        if (rawValue instanceof Short)
        {
            return (Short)rawValue;
        }

        if (rawValue instanceof Byte)
        {
            return ((Byte)rawValue).shortValue();
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Short.TYPE);
    }

    @Override
    public int getIntProperty(String name)
    {
        // Accepts Integer, Short, Byte or a String such as 42. A Long is refused even when it
        // fits, and a missing property throws NumberFormatException from parseInt(null).
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Integer.parseInt((String)rawValue);
        }

        if(rawValue instanceof Integer)
        {
            return ((Integer)rawValue).intValue();
        }

        if(rawValue instanceof Short)
        {
            return ((Short)rawValue).intValue();
        }

        if(rawValue instanceof Byte)
        {
            return ((Byte)rawValue).intValue();
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Integer.TYPE);
    }

    @Override
    public long getLongProperty(String name)
    {
        // Accepts Long and every narrower integer type, so Short 7 gives 7L, while Float and
        // Double throw.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Long.parseLong((String)rawValue);
        }

        if(rawValue instanceof Long)
        {
            return (Long)rawValue;
        }

        if(rawValue instanceof Byte)
        {
            return ((Byte)rawValue).longValue();
        }

        if(rawValue instanceof Short)
        {
            return ((Short)rawValue).longValue();
        }

        if(rawValue instanceof Integer)
        {
            return ((Integer)rawValue).longValue();
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Long.TYPE);
    }

    @Override
    public float getFloatProperty(String name)
    {
        // Only Float or a String converts, so a Double is refused. A missing property makes
        // Float.parseFloat(null) throw NullPointerException rather than NumberFormatException.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Float.parseFloat((String)rawValue);
        }

        if(rawValue instanceof Float)
        {
            return (Float)rawValue;
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Float.TYPE);
    }

    @Override
    public double getDoubleProperty(String name)
    {
        // Float widens to double, so Float 1.5f gives 1.5. A missing property makes
        // Double.parseDouble(null) throw NullPointerException.
        Object rawValue = validateAndRetrieveValue(name);

        if(null == rawValue || rawValue instanceof String)
        {
            return Double.parseDouble((String)rawValue);
        }

        if(rawValue instanceof Float)
        {
            return ((Float)rawValue).doubleValue();
        }

        if(rawValue instanceof Double)
        {
            return (Double)rawValue;
        }

        throw getInvalidConversionException(name, rawValue.getClass(), Double.TYPE);
    }

    @Override
    public String getStringProperty(String name)
    {
        Object rawValue = validateAndRetrieveValue(name);

        if(rawValue instanceof byte[])
        {
            throw getInvalidConversionException(name, rawValue.getClass(), String.class);
        }

        // A missing property returns null. Any other stored value returns its toString, so Integer
        // 5 gives 5 and Boolean true gives true.
        if(rawValue instanceof String || null == rawValue)
        {
            return (String)rawValue;
        }

        return rawValue.toString();
    }

    /**
     * Shared first step of the typed getters: closed check, name check, then a raw table lookup
     * that yields null for an absent name.
     */
    private Object validateAndRetrieveValue(String name)
    {
        context.checkNotClosed();

        validatePropertyName(name);

        return properties.get(name);
    }

    @Override
    public Object getObjectProperty(String name)
    {
        context.checkNotClosed();

        validatePropertyName(name);

        return properties.get(name);
    }

    @Override
    public Set<String> getPropertyNames()
    {
        context.checkNotClosed();

        // Builds a separate set of the names on each call, so changing the returned set does not
        // touch the stored properties.
        return properties.keySet().stream()
                .map(String::valueOf)
                .collect(Collectors.toSet());
    }

    @Override
    public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID)
    {
        context.checkNotClosed();

        // Null and empty arrays are rejected, so once set, the bytes form cannot be cleared
        // through this setter.
        if (null == correlationID || LENGTH_ZERO == correlationID.length)
        {
            throw new JMSRuntimeException("Please specify a non-zero length byte[]");
        }

        // A copy is kept so later changes to the caller's array do not alter the header.
        jmsHeaderCorrelationIDAsBytes = Arrays.copyOf(correlationID, correlationID.length);
        return this;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes()
    {
        context.checkNotClosed();
        if (null == jmsHeaderCorrelationIDAsBytes)
        {
            return null;
        }
        // Returns a fresh copy each time, so callers cannot change the stored header through the
        // result.
        return Arrays.copyOf(jmsHeaderCorrelationIDAsBytes, jmsHeaderCorrelationIDAsBytes.length);
    }

    @Override
    public JMSProducer setJMSCorrelationID(String correlationID)
    {
        context.checkNotClosed();

        // Null is allowed and clears the String form; sendInternal then writes only the bytes
        // form, if set.
        jmsHeaderCorrelationID = correlationID;

        return this;
    }

    @Override
    public String getJMSCorrelationID()
    {
        context.checkNotClosed();
        return jmsHeaderCorrelationID;
    }

    @Override
    public JMSProducer setJMSType(String type)
    {
        context.checkNotClosed();
        // Null clears the type, and sendInternal then leaves the message's own type alone;
        // setJMSReplyTo treats null the same way.
        jmsHeaderType = type;
        return this;
    }

    @Override
    public String getJMSType()
    {
        context.checkNotClosed();
        return jmsHeaderType;
    }

    @Override
    public JMSProducer setJMSReplyTo(Destination replyTo)
    {
        context.checkNotClosed();

        jmsHeaderReplyTo = replyTo;

        return this;
    }

    @Override
    public Destination getJMSReplyTo()
    {
        context.checkNotClosed();
        return jmsHeaderReplyTo;
    }
}
