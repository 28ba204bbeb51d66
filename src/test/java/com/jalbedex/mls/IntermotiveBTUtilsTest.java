package com.jalbedex.mls;

import static com.jalbedex.mls.util.IntermotiveBTUtils.byteArrayToInt;
import static com.jalbedex.mls.util.IntermotiveBTUtils.createMessageBuffer;
import static com.jalbedex.mls.util.IntermotiveBTUtils.getMessageType;
import static com.jalbedex.mls.util.IntermotiveBTUtils.validateChecksum;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Intermotive protocol rules. */
@RunWith(RobolectricTestRunner.class)
public class IntermotiveBTUtilsTest {

    @Test
    public void messageBufferAppendsTheNegatedByteSumThenCrLf() {
        // 'V' + 'F' + '?' = 219, and 65536 - 219 = 0xFF25.
        assertArrayEquals(new byte[]{'V', 'F', '?', (byte) 0xFF, 0x25, 0x0D, 0x0A}, createMessageBuffer("VF?"));
        assertArrayEquals(new byte[]{0, 0, 0x0D, 0x0A}, createMessageBuffer(""));
    }

    @Test
    public void checksumValidation() {
        assertTrue(validateChecksum(createMessageBuffer("\u0001\u0000\u000FB@0")));
        byte[] corrupt = createMessageBuffer("\u0001\u0000\u000FB@0");
        corrupt[6]++;
        assertFalse(validateChecksum(corrupt));

        // The alternate checksum leaves out the first byte.
        byte[] alternate = createMessageBuffer("ABC");
        byte[] shifted = new byte[alternate.length + 1];
        shifted[0] = 0x02;
        System.arraycopy(alternate, 0, shifted, 1, alternate.length);
        assertTrue(validateChecksum(shifted));

        byte[] vf = createMessageBuffer("VF0000" + "1FTBW3XM5HKA12345" + "V2.1");
        vf[vf.length - 4]++;
        assertTrue(validateChecksum(vf));

        assertFalse(validateChecksum(new byte[]{'V', 'F'}));
        assertFalse(validateChecksum(new byte[]{0, 'A', 'B', 0, 0, 0}));
    }

    @Test
    public void bytesReadBigEndian() {
        assertEquals(258, byteArrayToInt(new byte[]{0x01, 0x02}));
        assertEquals(1_000_000, byteArrayToInt(new byte[]{0x00, 0x0F, 0x42, 0x40}));
        assertEquals(-1, byteArrayToInt(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertEquals(0, byteArrayToInt(new byte[0]));
    }

    @Test
    public void messageTypeComesFromTheFirstBytes() {
        assertEquals(IntermotiveBTUtils.BROADCAST_RESP, getMessageType(new byte[]{0x01, 'V', 'F', 0}));
        assertEquals(IntermotiveBTUtils.INTERMOTIVE_INFORMATION_RESP, getMessageType("VF00".getBytes()));
        assertEquals(IntermotiveBTUtils.PRETRIP_RESP, getMessageType("EN00".getBytes()));
        assertEquals(IntermotiveBTUtils.UNKNOWN_RESP, getMessageType("XY00".getBytes()));
        assertEquals(IntermotiveBTUtils.UNKNOWN_RESP, getMessageType(new byte[]{0x01, 'V', 'F'}));
    }
}
