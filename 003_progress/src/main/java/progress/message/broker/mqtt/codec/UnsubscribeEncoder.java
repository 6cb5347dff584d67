/*
 * Serialises an UnsubscribeMessage into the output buffer. The message must have at least one
 * filter and QoS AT_LEAST_ONCE. The message id and the encoded filters go into a scratch buffer
 * first, so their total size is known before the fixed header and remaining length are written in
 * front of them.
 */
package progress.message.broker.mqtt.codec;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.util.server.ByteBuffer;
import progress.message.util.server.IByteBuffer;

class UnsubscribeEncoder extends DemuxEncoder<UnsubscribeMessage>
{
	@Override
	protected void encode(UnsubscribeMessage message, IByteBuffer out)
	{
		if (message.topicFilters().isEmpty())
		{
			throw new MqttException("Unsubscribe with empty topic filters");
		}
		if (message.getQos() != MqttQoS.AT_LEAST_ONCE)
		{
			throw new MqttException("Unsubscribe MUST have QoS 1 (AT_LEAST_ONCE), got QoS = " + message.getQos());
		}

		IByteBuffer variableHeaderBuff = new ByteBuffer(4);
		IByteBuffer buff = null;
		try
		{
			variableHeaderBuff.writeUnsignedShort(message.getMessageId());
			for (String topic : message.topicFilters())
			{
				variableHeaderBuff.merge(MqttCodecUtils.encodeString(topic));
			}

			// The size is taken after every filter has been merged, because the remaining length
			// must cover the id plus all filters.
			int variableHeaderSize = variableHeaderBuff.countUnread();
			byte flags = MqttCodecUtils.encodeFlags(message);
			buff = new ByteBuffer(2 + variableHeaderSize);
			// The high nibble 0xA matches message type 10 set by UnsubscribeMessage, and the low
			// bits carry the encoded flags.
			buff.writeByte(0xA0 | flags);
			buff.merge(MqttCodecUtils.encodeRemainingLength(variableHeaderSize));
			buff.merge(variableHeaderBuff);

			out.merge(buff);
		}
		finally
		{
			// Both scratch buffers are cleared whether encoding succeeds or throws. buff is still
			// null if the failure came before it was created.
			variableHeaderBuff.clear();
			if (buff != null)
			{
				buff.clear();
			}
		}
	}
}
