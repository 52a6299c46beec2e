/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.MultipartMessage, which the phone
 * network's messaging software provides on a real phone and MicroEmulator 2.0.4 does not: an
 * MMS message with a subject and a list of parts.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();

    String getSubject();

    void setSubject(String subject);
}
