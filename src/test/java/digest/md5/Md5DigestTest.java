package digest.md5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The empty string's digest checks padding on its own, as no message bytes go into the block.
 */
public class Md5DigestTest {
    @Test
    public void digestIsLowercaseHexOfTheStringsMd5() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Digest().digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Digest().digest("abc"));
        // longer than one 64-byte block
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
            new Md5Digest().digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
