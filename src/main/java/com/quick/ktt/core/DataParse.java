/*
 * Decodes a byte stream of framed vehicle reports into GpsPosition records. Parse is the only
 * public entry point. It puts the bytes left over from the previous call in front of the new input
 * and scans for frames that start with 0x26 0x26. It checks each frame's tail byte and XOR
 * checksum, then decodes type 0x01 position frames and type 0x02 station arrive/leave frames with
 * the private big-endian and time readers. Bytes after the last whole frame are kept in the static
 * RemainData for the next call, so successive calls are expected to carry consecutive chunks of
 * one stream.
 */
package com.quick.ktt.core;

import java.util.ArrayList;
import java.util.List;

public class DataParse {

    /**
     * 获取用于校验的异或值
     */
    private static byte XorValue(byte[] pack, int index, int len) {
        // XORs the len - 2 bytes from index on, leaving out the frame's last two bytes (the
        // checksum and the 0x0b tail); Parse passes the full frame length 5 + tmpLen.
        byte xor = 0;
        for (int i = 0; i < len - 2; i++) {
            xor ^= pack[i + index];
        }
        return xor;
    }

    /**
     * 获取2字节大端序数据
     */
    private static int GetWord(byte[] pack, int index) {
        // Example: bytes 0x01 0x2C give 0x012C = 300; masking with 0xff stops a negative byte from
        // sign-extending into the result.
        int val = (pack[index] & 0xff) << 8 & 0xffff;
        val += (pack[index + 1] & 0xff);
        return val;
    }

    /**
     * 获取4字节大端序包数据
     *
     * @param pack  包数据
     */
    private static long GetDword(byte[] pack, int index) {
        // Assembles four bytes from index, most significant first; Parse divides the result by
        // 1000000 to get coordinates.
        long val = (pack[index] & 0xfffff) << 24 & ~0;
        val += (pack[index + 1] & 0xffff) << 16 & 0xffffff;
        val += (pack[index + 2] & 0xff) << 8 & 0xffff;
        val += (pack[index + 3] & 0xff);
        return val;
    }

    /**
     * 获取8字节大端序包数据
     *
     * @param pack  包数据
     */
    private static long GetDDword(byte[] pack, int index) {
        // Assembles eight bytes from index, most significant first, each masked so only its own 8
        // bits land in the sum.
        long val = (pack[index] & 0xffffffffffffffL) << 56 & ~0L;
        val += (pack[index + 1] & 0xffffffffffffL) << 48 & 0xffffffffffffffL;
        val += (pack[index + 2] & 0xffffffffffL) << 40 & 0xffffffffffffL;
        val += (pack[index + 3] & 0xffffffffL) << 32 & 0xffffffffffL;
        val += (pack[index + 4] & 0xffffffL) << 24 & 0xffffffffL;
        val += (pack[index + 5] & 0xffffL) << 16 & 0xffffffL;
        val += (pack[index + 6] & 0xffL) << 8 & 0xffffL;
        val += pack[index + 7] & 0xffL;
        return val;
    }

    /**
     * 获取6位的时间
     */
    private static String Gettime(byte[] pack, int index) {
        // Each of the six bytes is printed as two hex digits, so BCD bytes read as decimal (0x15
        // prints as 15), and the fixed 20 prefix completes the year.
        return String.format("20%02x-%02x-%02x %02x:%02x:%02x", pack[index], pack[index + 1], pack[index + 2], pack[index + 3],
                pack[index + 4], (int) pack[index + 5]);
    }

    /**
     * Tail of the stream not yet consumed by a whole frame; it is static, so one buffer is shared
     * by every caller and carried from one Parse call to the next.
     */
    private static byte[] RemainData = null;

    /**
     * 数据解析
     *
     * @param packBuffer 包数据
     * @param iLen       包长度
     */
    public static List<GpsPosition> Parse(byte[] packBuffer, int iLen) throws Exception {
        List<GpsPosition> packList = new ArrayList<GpsPosition>();

        // Empty input returns an empty list and leaves RemainData as it is; only the first iLen
        // bytes of packBuffer are used.
        if (null == packBuffer || packBuffer.length == 0 || iLen == 0)
            return packList;
        GpsPosition pos = null;

        int rLen = RemainData == null ? 0 : RemainData.length;
        int len = rLen + iLen;
        // Leftover bytes come first so that a frame split across two chunks is joined back
        // together.
        byte[] AllBuffer = new byte[len];
        if (rLen > 0)
            System.arraycopy(RemainData, 0, AllBuffer, 0, rLen);
        System.arraycopy(packBuffer, 0, AllBuffer, rLen, iLen);
        int tmp;
        int tmpLen;
        int last = 0;
        for (int index = 0; index < len - 1; index++) {
            int iLeft = len - index;            //剩余字节数
            // Fewer than 26 remaining bytes are not examined; they stay in the buffer kept for the
            // next call.
            if (iLeft < 26)                    //少于协议长度
            {
                break;
            }
            //开始解析
            if (AllBuffer[index] == 0x26 && AllBuffer[index + 1] == 0x26) {
                //数据包长度
                tmpLen = (AllBuffer[index + 3] << 8) & 0xffff;
                // The word at index + 3 counts the bytes after the 5-byte header (0x26 0x26, type,
                // length), ending with the checksum and 0x0b; for bytes 0x00 0x30, tmpLen is 48,
                // the frame is 53 bytes, the checksum is at index + 51 and the tail at index + 52.
                tmpLen += (AllBuffer[index + 3 + 1] & 0xff);
                //判断是否达到指定的长度
                if (len - index < tmpLen) {
                    // The frame is not complete yet, so scanning stops and the bytes from last on
                    // are kept for the next call.
                    break;
                }
                //报文尾
                if (!(index + 5 + tmpLen - 1 < AllBuffer.length && AllBuffer[index + 5 + tmpLen - 1] == 0x0b)) {
                    // A wrong tail means these 0x26 bytes were not a frame start, so the scan
                    // moves on one byte.
                    continue;
                }
                //异或校验码
                byte xor = XorValue(AllBuffer, index, 5 + tmpLen);
                if (!(index + 5 + tmpLen - 2 < AllBuffer.length && xor == AllBuffer[index + 5 + tmpLen - 2])) {
                    // A checksum mismatch likewise resumes the scan at the next byte.
                    continue;
                }

                //数据区结束位置(校验码位置)
                int dataEnd = index + 5 + tmpLen - 2;
                //开始解析
                if (AllBuffer[index + 2] == 0x01 && index + 49 <= dataEnd)//定位信息
                {
                    // Type 0x01 layout from tmp: one status byte, latitude dword, one skipped
                    // byte, longitude dword, angle and speed words, upDown, siteNum, two skipped
                    // bytes, six time bytes, then two more skipped bytes; index + 49 <= dataEnd
                    // keeps the time bytes ahead of the checksum.
                    tmp = index + 25;//偏移到定位数据N
                    pos = new GpsPosition();
                    pos.inout = (byte) 0XFF;//定位信息无靠离站状态
                    tmp++;//偏移到纬度 排除状态信息
                    // Example: 0x01C9C380 is 30000000, so latitude is 30.0.
                    pos.latitude = GetDword(AllBuffer, tmp) * 1.0 / 1000000;
                    tmp += 4;
                    tmp++;//偏移到经度
                    pos.longitude = GetDword(AllBuffer, tmp) * 1.0 / 1000000;//偏移到方向角度
                    tmp += 4;
                    pos.angle = (short) GetWord(AllBuffer, tmp);
                    tmp += 2;
                    pos.speed = (short) GetWord(AllBuffer, tmp);
                    tmp += 2;
                    pos.upDown = AllBuffer[tmp];
                    tmp += 1;
                    pos.siteNum = AllBuffer[tmp];
                    tmp += 1;
                    tmp += 2;
                    pos.time = Gettime(AllBuffer, tmp);
                    tmp += 6;
                    tmp += 2;//偏移到电瓶电压信息
                    // Each optional field is read only when tmp plus its size is below dataEnd; a
                    // skipped field leaves tmp unchanged, so the fields after it are tested at the
                    // same offset.
                    if (tmp + 8 < dataEnd) {
                        pos.vehId = GetDDword(AllBuffer, tmp);
                        tmp += 8;
                    }
                    if (tmp + 8 < dataEnd) {
                        pos.routeId = GetDDword(AllBuffer, tmp);
                        tmp += 8;
                    }
                    if (tmp + 16 < dataEnd) {
                        pos.license = new String(AllBuffer, tmp, 16, "GBK").trim();
                        tmp += 16;
                    }
                    if (tmp + 16 < dataEnd) {
                        pos.routeCode = new String(AllBuffer, tmp, 16, "GBK").trim();
                        tmp += 16;
                    }
                    packList.add(pos);
                } else if (AllBuffer[index + 2] == 0x02 && index + 48 <= dataEnd)//靠离站
                {
                    // Type 0x02 matches type 0x01 up to siteNum, then has the inout byte and the
                    // time directly with no skipped bytes, so its fixed part ends one byte sooner
                    // and needs index + 48 <= dataEnd.
                    tmp = index + 25;
                    pos = new GpsPosition();
                    tmp++;        //偏移到纬度 排除状态信息
                    pos.latitude = GetDword(AllBuffer, tmp) * 1.0 / 1000000;
                    tmp += 4;
                    tmp++;//偏移到经度
                    pos.longitude = GetDword(AllBuffer, tmp) * 1.0 / 1000000;//偏移到方向角度
                    tmp += 4;
                    pos.angle = (short) GetWord(AllBuffer, tmp);
                    tmp += 2;
                    pos.speed = (short) GetWord(AllBuffer, tmp);
                    tmp += 2;
                    pos.upDown = AllBuffer[tmp];
                    tmp += 1;
                    pos.siteNum = AllBuffer[tmp];
                    tmp += 1;
                    pos.inout = AllBuffer[tmp];//靠站 离站
                    tmp += 1;
                    pos.time = Gettime(AllBuffer, tmp);
                    tmp += 6;
                    if (tmp + 8 < dataEnd) {
                        pos.vehId = GetDDword(AllBuffer, tmp);
                        tmp += 8;
                    }
                    if (tmp + 8 < dataEnd) {
                        pos.routeId = GetDDword(AllBuffer, tmp);
                        tmp += 8;
                    }
                    if (tmp + 16 < dataEnd) {
                        pos.license = new String(AllBuffer, tmp, 16, "GBK").trim();
                        tmp += 16;
                    }
                    if (tmp + 16 < dataEnd) {
                        pos.routeCode = new String(AllBuffer, tmp, 16, "GBK").trim();
                        tmp += 16;
                    }
                    packList.add(pos);
                }
                // Any frame that passed the tail and checksum checks is consumed here, including
                // types other than 0x01 and 0x02; setting index to the frame's last byte lets the
                // loop increment land on the byte after it.
                last = index + 5 + tmpLen;
                index = index + 5 + tmpLen - 1;
            }
        }
        // RemainData is rebuilt on every nonempty call and stays null when the input ends exactly
        // on a frame boundary.
        RemainData = null;
        //早于最大包长度之前的数据已不可能构成未完整的包
        last = Math.max(last, len - (5 + 0xffff));
        if (last < len) {
            RemainData = new byte[len - last];
            for (int i = last; i < len; i++) {
                RemainData[i - last] = AllBuffer[i];
            }
        }
        AllBuffer = null;
        return packList;
    }
}
