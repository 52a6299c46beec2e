/*
 * Stand-in for the phone network's MMS service, which MicroEmulator 2.0.4 does not have:
 * the handler behind Connector.open("mms://NUMBER"). MicroEmulator's Connector looks up the
 * class org.microemu.cldc.<scheme>.Connection by name and, since this one implements
 * ConnectionImplementation, calls openConnection with the whole URL. The connection returned
 * builds multipart messages addressed to that URL, and send prints each message it is given on
 * standard output: one line for the subject, then one line per part in the order added. A part
 * with a character encoding is printed as its text decoded with that encoding; a part without
 * one is printed as its MIME type and size only:
 *
 *   MMS to mms://13800138000: subject: SUBJECT
 *   MMS to mms://13800138000: part text/plain, 12 bytes, UTF-8: TEXT
 *   MMS to mms://13800138000: part image/png, 1024 bytes
 */
package org.microemu.cldc.mms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!MULTIPART_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("mms stand-in sends multipart messages only: " + type);
        }
        return new Multipart(address);
    }

    public void send(Message msg) throws IOException {
        MultipartMessage message = (MultipartMessage) msg;
        String prefix = "MMS to " + message.getAddress() + ": ";
        StringBuilder out = new StringBuilder();
        out.append(prefix).append("subject: ").append(message.getSubject()).append('\n');
        MessagePart[] parts = message.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            MessagePart part = parts[i];
            out.append(prefix).append("part ").append(part.getMIMEType()).append(", ")
                    .append(part.getLength()).append(" bytes");
            if (part.getEncoding() != null) {
                out.append(", ").append(part.getEncoding()).append(": ")
                        .append(new String(part.getContent(), part.getEncoding()));
            }
            out.append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    public void close() {
    }

    private static class Multipart implements MultipartMessage {

        private final String address;
        private String subject;
        private final Vector<MessagePart> parts = new Vector<MessagePart>();

        Multipart(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] result = new MessagePart[parts.size()];
            parts.copyInto(result);
            return result;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
