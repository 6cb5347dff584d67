package progress.message.broker.protocol.codec;

import progress.message.broker.protocol.proto.ProtocolException;

public final class TopicValidator
{
    public static final String MULTI_LEVEL_WILDCARD = "#";
    public static final String SINGLE_LEVEL_WILDCARD = "+";
    public static final String TOPIC_LEVEL_SEPARATOR = "/";
    public static final String MULTI_LEVEL_WILDCARD_PATTERN = TOPIC_LEVEL_SEPARATOR + MULTI_LEVEL_WILDCARD;
    private static final int TOPIC_MIN_LEN = 1;
    private static final int TOPIC_MAX_LEN = 65536;
    private static final char NUL = '\u0000';    // zero value char

    private TopicValidator()
    {
        throw new UnsupportedOperationException("This class cannot be instantiated");
    }

    public static void validate(String topic, boolean wildcardsAllowed)
    {
        int topicLen = topic.length();
        if (topicLen < TOPIC_MIN_LEN || topicLen > TOPIC_MAX_LEN)
        {
            throw new ProtocolException(String.format("Invalid topic length, should be in range[%d, %d]!", TOPIC_MIN_LEN, TOPIC_MAX_LEN));
        }
        if (wildcardsAllowed)
        {
            if (MULTI_LEVEL_WILDCARD.equals(topic) || SINGLE_LEVEL_WILDCARD.equals(topic))
            {
                //The topic consisting only of the multi-level wildcard is valid
                //The topic consisting only of the single-level is valid
                return;
            }
            if (topic.contains(MULTI_LEVEL_WILDCARD) && !topic.endsWith(MULTI_LEVEL_WILDCARD_PATTERN))
            {
                throw new ProtocolException(String.format("Invalid usage of multi-level wildcard in topic string = %s", topic));
            }
            if (topic.indexOf(MULTI_LEVEL_WILDCARD) >= 0
                    && topic.indexOf(MULTI_LEVEL_WILDCARD) != topic.lastIndexOf(MULTI_LEVEL_WILDCARD))
            {
                throw new ProtocolException(String.format("Invalid usage of multi-level wildcard in topic string = %s", topic));
            }
            validateSingleLevelWildcard(topic);
        }
        else
        {
            if (topic.contains(SINGLE_LEVEL_WILDCARD) || topic.contains(MULTI_LEVEL_WILDCARD))
            {
                throw new ProtocolException(String.format("The topic name MUST NOT contain any wildcard characters (#+) = %s", topic));
            }
        }
    }

    private static void validateSingleLevelWildcard(String topic)
    {
        char SINGLE_LEVEL_WILDCARD_CHAR = SINGLE_LEVEL_WILDCARD.charAt(0);
        char TOPIC_LEVEL_SEPARATOR_CHAR = TOPIC_LEVEL_SEPARATOR.charAt(0);
        char[] chArr = topic.toCharArray();
        int len = chArr.length;
        for (int i = 0; i < len; i++)
        {
            char prev = (i - 1 >= 0) ? chArr[i - 1] : NUL;
            char next = (i + 1 < len) ? chArr[i + 1] : NUL;
            if (chArr[i] == SINGLE_LEVEL_WILDCARD_CHAR
                    && ((prev != TOPIC_LEVEL_SEPARATOR_CHAR && prev != NUL)
                            || (next != TOPIC_LEVEL_SEPARATOR_CHAR && next != NUL)))
            {
                throw new ProtocolException(String.format("Invalid usage of single-level wildcard in topic string = %s", topic));
            }
        }
    }

}
