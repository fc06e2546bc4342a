/*
 * Subclass of ByteSequence that passes its bytes to the base and answers getEmptyBytes by encoding
 * an empty string as ISO-8859-1.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

final class EmptyLatin1BytesAlt extends ByteSequence {

    EmptyLatin1BytesAlt(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] getEmptyBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
