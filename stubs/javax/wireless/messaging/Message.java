/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.Message, which the phone network's
 * messaging software provides on a real phone and MicroEmulator 2.0.4 does not: a message
 * built by a MessageConnection. Only the address is read here, by the sms:// and mms://
 * stand-ins when they print a sent message.
 */
package javax.wireless.messaging;

public interface Message {

    /**
     * The address the message goes to, such as "sms://13800138000".
     */
    String getAddress();
}
