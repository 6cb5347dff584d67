package progress.message.broker.mqtt.codec;

import java.nio.charset.StandardCharsets;

import progress.message.broker.mqtt.proto.MqttException;

/**
 * Checks MQTT 3.1.1 topic names and topic filters: not empty, at most 65535 UTF-8 bytes, no NUL
 * character; a name has no wildcard, while in a filter '+' fills a whole level and '#' the whole
 * last level.
 */
public final class MqttTopicValidator
{
	private MqttTopicValidator()
	{
	}

	public static void validate(String topic, boolean isFilter)
	{
		if (topic == null || topic.isEmpty())
		{
			throw new MqttException("Topic " + (isFilter ? "filter" : "name") + " must not be empty");
		}
		if (topic.getBytes(StandardCharsets.UTF_8).length > 65535)
		{
			throw new MqttException("Topic is longer than 65535 bytes");
		}
		if (topic.indexOf('\u0000') >= 0)
		{
			throw new MqttException("Topic must not contain the NUL character: " + topic);
		}
		if (!isFilter)
		{
			if (topic.indexOf('+') >= 0 || topic.indexOf('#') >= 0)
			{
				throw new MqttException("Topic name must not contain wildcards: " + topic);
			}
			return;
		}
		String[] levels = topic.split("/", -1);
		for (int i = 0; i < levels.length; i++)
		{
			String level = levels[i];
			if (level.indexOf('#') >= 0 && (!level.equals("#") || i != levels.length - 1))
			{
				throw new MqttException("'#' must be the whole last level of a topic filter: " + topic);
			}
			if (level.indexOf('+') >= 0 && !level.equals("+"))
			{
				throw new MqttException("'+' must fill a whole level of a topic filter: " + topic);
			}
		}
	}
}
