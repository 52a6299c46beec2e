/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.SizeExceededException, which the
 * phone network's messaging software provides on a real phone and MicroEmulator 2.0.4 does not:
 * thrown when a message part is larger than the phone can send. The stand-in MessagePart never
 * throws it; it exists because the real constructor declares it.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {

    public SizeExceededException(String reason) {
        super(reason);
    }
}
