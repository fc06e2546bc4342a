/*
 * Subclass of ByteSequence that passes its bytes to the base and supplies empty bytes encoded as
 * ISO-8859-1.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

final class EmptyLatin1Bytes extends ByteSequence {

    EmptyLatin1Bytes(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] getEmptyBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
