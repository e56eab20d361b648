/*
 * Tests DataParse.Parse by building frames byte by byte: seal adds the 0x26 0x26 header, type
 * byte, big-endian length, XOR check byte and 0x0b end byte around payload bytes placed at fixed
 * offsets. DataParse keeps a static RemainData field, and the split-frame test shows it carrying
 * unfinished bytes from one call into the next. Each test therefore clears that field by
 * reflection before it runs. The cases cover full and short type 0x01 frames, a type 0x02 frame,
 * junk and split input, bad check or end bytes, an unknown type, and null or empty input.
 */
package com.quick.ktt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataParseTest {

    /**
     * Encoding for the license and route code texts in type 0x01 frames.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /** A type 0x01 frame with room for every optional field; a type 0x02 one with room for both ids. */
    private static final int FULL_01 = 102;
    private static final int IDS_02 = 67;

    /**
     * Static state outlives a single test, so held bytes from an earlier test could otherwise be
     * joined onto this test's input.
     */
    @BeforeEach
    void clearHeldTail() throws Exception {
        Field remain = DataParse.class.getDeclaredField("RemainData");
        remain.setAccessible(true);
        remain.set(null, null);
    }

    /** Writes header, type, length, XOR byte and 0x0b into a frame whose other bytes are set. */
    private static byte[] seal(byte[] frame, int type) {
        // The length counts every byte after the first five: for FULL_01, 102 - 5 = 97, written as
        // 0x00 0x61.
        int n = frame.length - 5;
        frame[0] = 0x26;
        frame[1] = 0x26;
        frame[2] = (byte) type;
        frame[3] = (byte) (n >> 8);
        frame[4] = (byte) n;
        byte xor = 0;
        // The header bytes are written first, so the XOR runs from index 0 up to the last payload
        // byte and stops before the check and end bytes.
        for (int i = 0; i < frame.length - 2; i++) {
            xor ^= frame[i];
        }
        frame[frame.length - 2] = xor;
        frame[frame.length - 1] = 0x0b;
        return frame;
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            all.put(p);
        }
        return all.array();
    }

    /**
     * The parser is given the whole array as the byte count.
     */
    private static List<GpsPosition> parse(byte[] buf) throws Exception {
        return DataParse.Parse(buf, buf.length);
    }

    /** A type 0x01 frame of the given size with position, time and, where they fit, ids and texts. */
    private static byte[] positioning(int size, long vehId) {
        ByteBuffer b = ByteBuffer.wrap(new byte[size]);
        // Fields are big-endian, as ByteBuffer writes them. Latitude and longitude are millionths
        // of a degree, so 31230416 reads back as 31.230416.
        b.putInt(26, 31230416).putInt(31, 121473701).putShort(35, (short) 270).putShort(37, (short) 45);
        b.put(39, (byte) 1).put(40, (byte) 12);
        // Each time byte holds two decimal digits, so these six bytes are read as 2026-12-17
        // 22:56:48.
        System.arraycopy(new byte[] {0x26, 0x12, 0x17, 0x22, 0x56, 0x48}, 0, b.array(), 43, 6);
        if (size >= FULL_01) {
            b.putLong(51, vehId).putLong(59, 7001);
            byte[] license = "沪A12345".getBytes(GBK);
            // The spaces around the text are trimmed by the parser, which reports "123路".
            byte[] routeCode = "  123路 ".getBytes(GBK);
            System.arraycopy(license, 0, b.array(), 67, license.length);
            System.arraycopy(routeCode, 0, b.array(), 83, routeCode.length);
        }
        return seal(b.array(), 0x01);
    }

    @Test
    void positioningFrameGivesEveryField() throws Exception {
        List<GpsPosition> list = parse(positioning(FULL_01, 900001));

        assertEquals(1, list.size());
        GpsPosition p = list.get(0);
        assertEquals(31.230416, p.latitude, 1e-9);
        assertEquals(121.473701, p.longitude, 1e-9);
        assertEquals(270, p.angle);
        assertEquals(45, p.speed);
        assertEquals(1, p.upDown);
        assertEquals(12, p.siteNum);
        assertEquals("2026-12-17 22:56:48", p.time);
        // This frame writes no in/out byte, and the parser reports 0xFF for a type 0x01 frame.
        assertEquals((byte) 0xFF, p.inout);
        assertEquals(900001, p.vehId);
        assertEquals(7001, p.routeId);
        assertEquals("沪A12345", p.license);
        assertEquals("123路", p.routeCode);
    }

    @Test
    void stationFrameGivesInoutTimeAndIds() throws Exception {
        // In this 67-byte layout the in/out byte is at 41, the time at 42, and the two ids at 48
        // and 56.
        ByteBuffer b = ByteBuffer.wrap(new byte[IDS_02]);
        b.put(41, (byte) 2);
        System.arraycopy(new byte[] {0x26, 0x01, 0x05, 0x07, 0x08, 0x09}, 0, b.array(), 42, 6);
        b.putLong(48, 900002).putLong(56, 7002);

        List<GpsPosition> list = parse(seal(b.array(), 0x02));

        assertEquals(1, list.size());
        GpsPosition p = list.get(0);
        assertEquals(2, p.inout);
        assertEquals("2026-01-05 07:08:09", p.time);
        assertEquals(900002, p.vehId);
        assertEquals(7002, p.routeId);
    }

    @Test
    void splitFrameIsJoinedAndJunkIsSkipped() throws Exception {
        byte[] frame = positioning(FULL_01, 1);
        // A 40-byte head cannot hold a whole frame, so nothing is returned and the bytes are held
        // for the next call.
        assertTrue(parse(Arrays.copyOf(frame, 40)).isEmpty());
        List<GpsPosition> joined = parse(Arrays.copyOfRange(frame, 40, frame.length));
        assertEquals(1, joined.size());
        assertEquals(1, joined.get(0).vehId);

        // The three junk bytes before the first header are skipped, and both frames come back in
        // input order.
        List<GpsPosition> two = parse(concat(new byte[] {1, 2, 3}, positioning(FULL_01, 11), positioning(FULL_01, 12)));
        assertEquals(2, two.size());
        assertEquals(11, two.get(0).vehId);
        assertEquals(12, two.get(1).vehId);
    }

    @Test
    void shortFrameLeavesOptionalFieldsUnset() throws Exception {
        // At 51 bytes the time still fits (bytes 43 to 48), but the ids and texts do not, so they
        // keep their defaults.
        List<GpsPosition> list = parse(positioning(51, 0));

        assertEquals(1, list.size());
        GpsPosition p = list.get(0);
        assertEquals("2026-12-17 22:56:48", p.time);
        assertEquals(0, p.vehId);
        assertEquals(0, p.routeId);
        assertNull(p.license);
        assertNull(p.routeCode);
    }

    @Test
    void badCheckOrEndGivesNothing() throws Exception {
        byte[] badXor = positioning(FULL_01, 1);
        badXor[FULL_01 - 2] ^= 0x55;
        assertTrue(parse(badXor).isEmpty());

        // Clears any bytes held from the first bad frame so they do not precede the second.
        clearHeldTail();
        byte[] badEnd = positioning(FULL_01, 1);
        badEnd[FULL_01 - 1] = 0x0c;
        assertTrue(parse(badEnd).isEmpty());
    }

    @Test
    void otherTypeIsSkippedAndNextFrameStillComes() throws Exception {
        // A well-formed frame of type 0x03 passes the header and check tests but yields no
        // position.
        byte[] other = seal(new byte[FULL_01], 0x03);
        assertTrue(parse(other).isEmpty());

        // The parser still finds the position frame placed directly after the skipped 0x03 frame.
        List<GpsPosition> list = parse(concat(seal(new byte[FULL_01], 0x03), positioning(FULL_01, 5)));
        assertEquals(1, list.size());
        assertEquals(5, list.get(0).vehId);
    }

    @Test
    void nullOrEmptyInputGivesEmptyList() throws Exception {
        assertTrue(DataParse.Parse(null, 0).isEmpty());
        assertTrue(DataParse.Parse(new byte[0], 0).isEmpty());
    }
}
