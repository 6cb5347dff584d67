/*
 * Parses a STOMP destination string such as "/topic/news" or "/queue/orders" into a type prefix
 * and a name. The constructor rejects empty input, unknown prefixes and empty names with
 * StompException, and passes topic names to TopicValidator. getDefinition rebuilds the string, and
 * equality and hashing use both type and name.
 */
package progress.message.broker.stomp.proto;

import java.util.Objects;

import progress.message.broker.protocol.codec.TopicValidator;
import progress.message.broker.stomp.StompUtils;
import progress.message.util.StringUtil;

public class StompDestination
{
  public static final String TOPIC_DESTINATION_TYPE = "/topic/";
  public static final String QUEUE_DESTINATION_TYPE = "/queue/";
  /**
   * Both prefixes are 7 characters long, so "/topic/a" gives the name "a".
   */
  private static final int TOPIC_PREFIX_LEN = TOPIC_DESTINATION_TYPE.length();
  private static final int QUEUE_PREFIX_LEN = QUEUE_DESTINATION_TYPE.length();

  private String type;
  private String name;
  
  public StompDestination(String destinationDefinition, boolean wildcardsAllowed)
  {
    if (StringUtil.isNullOrEmpty(destinationDefinition)) {
      throw new StompException("Destination definition is empty");
    }

    // The prefix check is case-sensitive and needs the trailing slash, so "/topic" alone or
    // "/Topic/x" throws.
    if (destinationDefinition.startsWith(TOPIC_DESTINATION_TYPE)) {
      this.name = destinationDefinition.substring(TOPIC_PREFIX_LEN);
      this.type = TOPIC_DESTINATION_TYPE;
    } else if (destinationDefinition.startsWith(QUEUE_DESTINATION_TYPE)) {
      this.name = destinationDefinition.substring(QUEUE_PREFIX_LEN);
      this.type = QUEUE_DESTINATION_TYPE;
    } else {
      throw new StompException(
          String.format("Invalid Destination Definition \"%s\". Should start from \"%s\" or \"%s\"",
              destinationDefinition,
              TOPIC_DESTINATION_TYPE,
              QUEUE_DESTINATION_TYPE
          ));
    }
    
    // Catches a bare prefix such as "/queue/", where the substring leaves an empty name.
    if (StringUtil.isNullOrEmpty(this.name)) {
      throw new StompException(
          String.format("Invalid Destination Definition \"%s\". Should have non-empty name after \"%s\"",
              destinationDefinition,
              type
          ));
    }

    // Only topic names are validated; queue names are accepted as given, whatever wildcardsAllowed
    // says.
    if (type.equals(TOPIC_DESTINATION_TYPE)) {
      TopicValidator.validate(this.name, wildcardsAllowed);
    }
  }

  public String getType()
  {
    return type;
  }

  public boolean isTopicDestination()
  {
    return Objects.equals(getType(), TOPIC_DESTINATION_TYPE);
  }

  public boolean isQueueDestination()
  {
    return Objects.equals(getType(), QUEUE_DESTINATION_TYPE);
  }

  public String getName()
  {
    return name;
  }

  /**
   * Converts only the name; the prefix is not passed on.
   */
  public String getJmsTopic()
  {
    return StompUtils.convertToJmsTopic(getName());
  }

  /**
   * Yields the same string that was given to the constructor, because the prefix was split off
   * unchanged.
   */
  public String getDefinition()
  {
    return type + name;
  }

  @Override
  public String toString()
  {
    return getDefinition();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
          return true;
      if (o == null || getClass() != o.getClass())
          return false;
      StompDestination stompDestination = (StompDestination) o;
      return Objects.equals(type, stompDestination.type) &&
              Objects.equals(name, stompDestination.name);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, type);
  }
}
