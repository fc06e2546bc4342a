/*
 * Checks that two subclasses, each built from a one-byte array, report an empty byte array.
 */
package app.codec

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class EmptyLatin1BytesTest {
  @Test
  fun bothGiveTheEmptyLatin1Bytes() {
    assertArrayEquals(ByteArray(0), EmptyLatin1Bytes(byteArrayOf(65)).emptyBytes)
    assertArrayEquals(ByteArray(0), EmptyLatin1BytesAlt(byteArrayOf(65)).emptyBytes)
  }
}
