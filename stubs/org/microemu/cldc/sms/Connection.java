/*
 * Stand-in for the phone network's SMS service, which MicroEmulator 2.0.4 does not have:
 * the handler behind Connector.open("sms://NUMBER"). MicroEmulator's Connector looks up the
 * class org.microemu.cldc.<scheme>.Connection by name and, since this one implements
 * ConnectionImplementation, calls openConnection with the whole URL. The connection returned
 * builds text messages addressed to that URL, and send prints each message it is given on
 * standard output, as one line:
 *
 *   SMS to sms://13800138000: TEXT
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("sms stand-in sends text messages only: " + type);
        }
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
