/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.MessageConnection, which the phone
 * network's messaging software provides on a real phone and MicroEmulator 2.0.4 does not: what
 * Connector.open returns for an sms:// or mms:// URL. It builds messages addressed to that URL
 * and sends them. Here the stand-ins org.microemu.cldc.sms.Connection and
 * org.microemu.cldc.mms.Connection implement it and print what is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
