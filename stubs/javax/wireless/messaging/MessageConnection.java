// Stands in for the phone's Wireless Messaging API (JSR 120),
// which MicroEmulator lacks. Only the members the game uses.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String messageType);

	Message newMessage(String messageType, String address);

	int numberOfSegments(Message message);

	Message receive() throws IOException, InterruptedIOException;

	void send(Message message) throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
