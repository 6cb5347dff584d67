/*
 * Decodes an MQTT UNSUBSCRIBE packet from a byte buffer into an UnsubscribeMessage. The common
 * header is read first, then the message id, then topic filter strings until the bytes consumed
 * after the header equal the remaining length.
 */
package progress.message.broker.mqtt.codec;

import java.io.EOFException;

import progress.message.broker.mqtt.proto.MqttException;
import progress.message.broker.mqtt.proto.MqttQoS;
import progress.message.broker.mqtt.proto.UnsubscribeMessage;
import progress.message.util.server.IByteBuffer;

class UnsubscribeDecoder extends DemuxDecoder<UnsubscribeMessage>
{
	@Override
	UnsubscribeMessage decode(IByteBuffer in) throws EOFException
	{
		UnsubscribeMessage message = new UnsubscribeMessage();
		// If the header step returns false, no message is built and the caller gets null.
		if (!decodeCommonHeader(message, in)) return null;
		if (message.getQos() != MqttQoS.AT_LEAST_ONCE)
		{
			throw new MqttException("Unsubscribe MUST have QoS 1 (AT_LEAST_ONCE), got QoS = " + message.getQos());
		}

		// Counting from here means the message id and all filters are measured against the
		// remaining length. For example, with a remaining length of 7, the id takes 2 bytes and
		// one filter of 5 bytes brings the count to 7, which ends the loop.
		final int start = in.countRead();
		message.setMessageId(in.readUnsignedShort());
		int readed = in.countRead() - start;
		while (readed < message.getRemainingLength())
		{
			message.addTopicFilter(MqttCodecUtils.decodeString(in));
			readed = in.countRead() - start;
		}

		// A packet whose remaining bytes hold only the message id yields no filters and is
		// rejected here.
		if (message.topicFilters().isEmpty())
		{
			throw new MqttException("Unsubscribe MUST have got at least one topic filter");
		}
		return message;
	}
}
