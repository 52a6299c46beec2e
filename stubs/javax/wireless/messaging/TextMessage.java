/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.TextMessage, which the phone
 * network's messaging software provides on a real phone and MicroEmulator 2.0.4 does not: an
 * SMS text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
