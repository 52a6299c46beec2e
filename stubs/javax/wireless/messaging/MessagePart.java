/*
 * Stand-in for WMA 2.0 (JSR 205), javax.wireless.messaging.MessagePart, which the phone
 * network's messaging software provides on a real phone and MicroEmulator 2.0.4 does not: one
 * part of an MMS message, holding the bytes given with their MIME type and character encoding
 * (the content id and location are taken but not kept, as nothing here reads them). No size
 * limit is applied.
 */
package javax.wireless.messaging;

public class MessagePart {

    private final byte[] contents;
    private final String mimeType;
    private final String enc;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation,
            String enc) throws SizeExceededException {
        this.contents = contents;
        this.mimeType = mimeType;
        this.enc = enc;
    }

    public byte[] getContent() {
        return contents;
    }

    public String getEncoding() {
        return enc;
    }

    public int getLength() {
        return contents == null ? 0 : contents.length;
    }

    public String getMIMEType() {
        return mimeType;
    }
}
