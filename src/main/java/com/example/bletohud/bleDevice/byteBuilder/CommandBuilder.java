/*
 * Builds command byte arrays for a Bluetooth device from lists of Entity objects, one list per
 * command. Each public builder puts a type-7 entity carrying the command number first, then adds
 * the arguments in the order they must appear in the frame. encodeArgs must run before
 * encodeEntities. encodeArgs turns each value into argsBytes and, for strings and bitmaps with a
 * prefix width set, into a length prefix. encodeEntities only concatenates those bytes, and the
 * joined array is handed to ToolUtil.getWriteData, whose result each builder returns.
 */
package com.example.bletohud.bleDevice.byteBuilder;

import android.graphics.Bitmap;

import com.example.bletohud.bleDevice.AesUtil;
import com.example.bletohud.bleDevice.ToolUtil;
import com.example.bletohud.bleDevice.log.L;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class CommandBuilder {

    /**
     * Frame 0x40: raw bitmap with a 4-byte length, a 4-byte distance in metres, two strings with
     * 1-byte lengths, then secondes split into hours, minutes and seconds. The order the entities
     * are added is the order they are sent.
     */
    public static byte[] buildCustomNavigationFrame(int directionId, Bitmap directionB,  int distanceM, String roadName, String nextDirect,
                                                    int secondes, int distanceKm, int speed) throws UnsupportedEncodingException {
        // Type 7 is written as a single byte, so only the low 8 bits of the command number are
        // kept.
        Entity entity1 = new Entity(7, 1, 0x40);
        Entity entity2 = new Entity(1, 1, directionId);
        // Type 8 encodes the bitmap with ToolUtil.Bitmap2Bytes and skips the getNewBitmap step
        // that type 6 uses. The prefix width of 4 makes encodeArgs write a 4-byte byte count
        // before the image bytes.
        Entity entity3 = new Entity(8, 0, directionB);
        entity3.setAttachLent(4);
        Entity entity4 = new Entity(1, 4, distanceM);
        // nextDirect is added before roadName, so it is sent first. With a 1-byte prefix, a string
        // whose UTF-8 form is longer than 255 bytes has only the low 8 bits of its length written.
        Entity entity5 = new Entity(2, 0, nextDirect);
        entity5.setAttachLent(1);
        Entity entity6 = new Entity(2, 0, roadName);
        entity6.setAttachLent(1);
        // The same secondes value feeds three entities of types 3, 4 and 5. encodeArgs turns them
        // into the hours (2 bytes), the leftover minutes and the leftover seconds; 3725 gives 1, 2
        // and 5.
        Entity entity7 = new Entity(3, 2, secondes);
        Entity entity8 = new Entity(4, 1, secondes);
        Entity entity9 = new Entity(5, 1, secondes);
        Entity entity10 = new Entity(1, 4, distanceKm);
        Entity entity11 = new Entity(1, 2, speed);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        list.add(entity3);
        list.add(entity4);
        list.add(entity5);
        list.add(entity6);
        list.add(entity7);
        list.add(entity8);
        list.add(entity9);
        list.add(entity10);
        list.add(entity11);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    /**
     * Frame 0x41: type, 2-byte distance, 1-byte speed, then the raw bitmap with a 4-byte length
     * prefix.
     */
    public static byte[] buildCustomCameraFrame(int type, int distance, int speed, Bitmap bitmap) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x41);
        Entity entity2 = new Entity(1, 1, type);
        Entity entity3 = new Entity(1, 2, distance);
        Entity entity4 = new Entity(1, 1, speed);
        // The bitmap goes last, preceded by the 4-byte byte count that encodeArgs computes.
        Entity entity5 = new Entity(8, 0, bitmap);
        entity5.setAttachLent(4);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        list.add(entity3);
        list.add(entity4);
        list.add(entity5);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildNavigationHoldFrame() throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x42);
        Entity entity2 = new Entity(1, 2, 0);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildRoadImageFrame(int directionId, int distance, Bitmap bitmap) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x03);
        Entity entity2 = new Entity(1, 2, directionId);
        Entity entity3 = new Entity(1, 2, distance);
        // Type 6 passes the bitmap through ToolUtil.getNewBitmap before encoding it. No prefix
        // width is set, so no length is written and the image bytes are the last bytes of the
        // frame.
        Entity entity4 = new Entity(6, 0, bitmap);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        list.add(entity3);
        list.add(entity4);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildCancelRoadImageFrame() throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x04);
        Entity entity2 = new Entity(1, 1, 0);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }


    /**
     * Uses the same layout as the other fixed frames: command 0x47 followed by a 2-byte zero.
     */
    private static byte[] buildSyncFrame() throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x47);
        Entity entity2 = new Entity(1, 2, 0);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }


    public static byte[] buildOBDInfoFrame(String text) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x0B);
        // No prefix width is set, so the UTF-8 text follows the command byte with no length in
        // front of it.
        Entity entity2 = new Entity(2, 0, text);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildTPMSInfoFrame(int mode) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x0D);
        // Maps modes 1 to 4 onto 0x00 to 0x03, so mode 3 sends 0x02. Any other mode, including 0
        // or a negative number, sends 0xFF.
        int type=0xff;
        if(mode==1){
            type=0x00;
        }else if(mode==2){
            type=0x01;
        }else if(mode==3){
            type=0x02;
        }else if(mode==4){
            type=0x03;
        }
        Entity entity2 = new Entity(1, 1,type);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildSpeedRateFrame() throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x10);
        Entity entity2 = new Entity(1, 1,0x05);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildLightLevelFrame() throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x51);
        Entity entity2 = new Entity(1, 1,0x05);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildLightAdjustFrame(int light) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0x11);
        // The 1-byte encoding keeps only the low 8 bits of light, so only 0 to 255 arrive
        // unchanged; 256 is sent as 0.
        Entity entity2 = new Entity(1, 1,light);
        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }

    public static byte[] buildBTPowerFrame(int state) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0xE0);
        Entity entity2 = new Entity(1, 1,state);

        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }


    public static byte[] buildCustomDataFrame(String text) throws UnsupportedEncodingException {
        Entity entity1 = new Entity(7, 1, 0xEE);
        // As in the OBD frame, the text is sent with no length prefix.
        Entity entity2 = new Entity(2, 0,text);

        List<Entity> list = new ArrayList<>();
        list.add(entity1);
        list.add(entity2);
        encodeArgs(list);
        byte[] result = encodeEntities(list);
        return ToolUtil.getWriteData(result);
    }


    /**
     * Joins the encoded entities in list order. The first entity contributes only its value bytes.
     * Each later entity contributes its length prefix, when encodeArgs set one, followed by its
     * value bytes. An empty list returns null.
     */
    private static byte[] encodeEntities(List<Entity> list) {
        byte[] result = null;
        for (int i = 0; i < list.size(); i++) {
            // Logs each entity's value and hex bytes through L.e, which also appends them to the
            // RunningLog file, so a bitmap entity produces a long log line.
            L.e("参数=" + list.get(i).getArgs() + "参数="+AesUtil.parseByte2HexStr(list.get(i).getArgsBytes()));
            if (i == 0) {
                result = list.get(i).getArgsBytes();
                continue;
            }
            if (list.get(i).getAttachLentBytes() != null) {
                result = concatBytes(result, list.get(i).getAttachLentBytes());
            }
            result = concatBytes(result, list.get(i).getArgsBytes());
        }
        return result;
    }

    /**
     * Returns a new array holding byte01 then byte02. Each step in encodeEntities therefore copies
     * everything built so far.
     */
    private static byte[] concatBytes(byte[] byte01, byte[] byte02) {
        byte[] result = new byte[byte01.length + byte02.length];
        System.arraycopy(byte01, 0, result, 0, byte01.length);
        System.arraycopy(byte02, 0, result, byte01.length, byte02.length);
        return result;
    }

    /**
     * Sets argsBytes on each entity according to its argsType, and sets attachLentBytes where
     * needed. An unhandled type, or type 1 with a length other than 1, 2 or 4, leaves argsBytes
     * unchanged. A length prefix is produced only for types 2, 6 and 8, and only when attachLent
     * matches one of the widths checked below.
     */
    private static void encodeArgs(List<Entity> list) throws UnsupportedEncodingException {
        for (Entity entity : list) {
            byte[] temp = null;
            if (entity.getArgsType() == 0x01) {//整形
                if (entity.getArgsLength() == 0x01) {//整形1字节
                    // Keeps only the low 8 bits, so 300 (0x12C) becomes 44 (0x2C).
                    temp = new byte[]{(byte) ((int) entity.getArgs())};
                } else if (entity.getArgsLength() == 0x02) {//整形2字节
                    temp = ToolUtil.intToByteArray16((int) entity.getArgs());
                } else if (entity.getArgsLength() == 0x04) {//整形4字节
                    temp = ToolUtil.intToByteArray32((int) entity.getArgs());
                }
            } else if (entity.getArgsType() == 0x07) {//指令号
                temp = new byte[]{(byte) ((int) entity.getArgs())};
            } else if (entity.getArgsType() == 0x03) {//小时H
                // Hours are sent as 2 bytes; 90000 seconds gives 25.
                temp = ToolUtil.intToByteArray16((int) entity.getArgs() / 3600);
            } else if (entity.getArgsType() == 0x04) {//分钟M
                int hours = (int) entity.getArgs() / 3600;
                // Minutes left after the whole hours: 3725 seconds is 62 minutes, minus 60, which
                // gives 2.
                int minte = ((int) entity.getArgs() / 60) - (60 * hours);
                temp = new byte[]{(byte) minte};
            } else if (entity.getArgsType() == 0x05) {//秒S
                // Seconds left after the whole minutes: 3725 % 60 is 5.
                int sec = ((int) entity.getArgs()) % 60;
                temp = new byte[]{(byte) sec};
            } else if (entity.getArgsType() == 0x02) {//UTF-8字符串
                // The length prefix counts UTF-8 bytes, not characters, and a non-ASCII character
                // takes two to four bytes.
                temp = ((String) entity.getArgs()).getBytes("UTF-8");
                if (entity.getAttachLent() == 0x01) {//长度1字节
                    // Masking keeps the low 8 bits, so a 300-byte string is announced as 44.
                    entity.setAttachLentBytes(new byte[]{(byte) (temp.length & 0xFF)});
                } else if (entity.getAttachLent() == 0x04) {//长度4字节
                    entity.setAttachLentBytes(ToolUtil.intToByteArray32(temp.length));
                }
            } else if (entity.getArgsType() == 0x06) {//转换后的位图
                temp = ToolUtil.Bitmap2Bytes(ToolUtil.getNewBitmap((Bitmap) entity.getArgs()));
                if (entity.getAttachLent() == 0x02) {//位图2
                    entity.setAttachLentBytes(ToolUtil.intToByteArray16(temp.length));
                } else if (entity.getAttachLent() == 0x04) {//位图4
                    entity.setAttachLentBytes(ToolUtil.intToByteArray32(temp.length));
                }
            } else if (entity.getArgsType() == 0x08) {//原始位图
                temp = ToolUtil.Bitmap2Bytes ((Bitmap) entity.getArgs());
                if (entity.getAttachLent() == 0x02) {//位图2
                    entity.setAttachLentBytes(ToolUtil.intToByteArray16(temp.length));
                } else if (entity.getAttachLent() == 0x04) {//位图4
                    L.e("位图大小=" + temp.length);
                    entity.setAttachLentBytes(ToolUtil.intToByteArray32(temp.length));
                }
            }
            if (temp != null) {
                entity.setArgsBytes(temp);
            }
        }
    }


}
