/*
 * Abstract base whose subclasses supply a byte array through getEmptyBytes.
 */
package app.codec;

abstract class ByteSequence {

    ByteSequence(final byte[] bytes) {
    }

    protected abstract byte[] getEmptyBytes();
}
