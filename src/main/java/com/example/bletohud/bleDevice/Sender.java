/*
 * Turns display data for a connected device (time, text, caller details, navigation, cameras,
 * images, brightness, heartbeats and firmware chunks) into byte frames. Each frame is posted to
 * the chat service's DataHandler as a message with what 1 and the bytes in obj. Most builders
 * check mChatService.isNewDevice and pick one of two layouts. The new layout starts with a command
 * byte and is finished by ToolUtil.getWriteData. The old layout starts with a 4-byte total length,
 * then the command byte, and is finished by ToolUtil.getOldWriteData. An optional SendByteData
 * callback receives each frame just before it is posted.
 */
package com.example.bletohud.bleDevice;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.example.bletohud.bleDevice.byteBuilder.CommandBuilder;
import com.example.bletohud.bleDevice.log.L;

import java.io.UnsupportedEncodingException;

public class Sender {

    private static final String TAG = BluetoothChatService.class.getSimpleName();

    /**
     * Read for isNewDevice, which decides at every call which frame layout the get* helpers build,
     * so a change in that flag affects the next frame sent.
     */
    BluetoothChatService mChatService;
    /**
     * Sink for every frame: each public send method obtains message 1 from this handler, sets the
     * frame as obj and calls sendToTarget.
     */
    BluetoothChatService.DataHandler dataHandler;
    CommandBuilder dataBuilder;

    public Sender(BluetoothChatService chatService, BluetoothChatService.DataHandler handle, CommandBuilder builder) {
        this.mChatService = chatService;
        this.dataHandler = handle;
        this.dataBuilder = builder;
    }

    /**
     * send the date bytes to the device
     */
    public boolean sendTime(SendByteData sendByteData) {
        Message msg = dataHandler.obtainMessage(1);
        // The date frame comes from Utils in the layout matching isNewDevice. A null result
        // returns false before the callback or the handler sees anything.
        byte[] byteData = getDateByte();
        if (byteData == null) {
            return false;
        }
        // The callback gets the same array that is then posted, so it sees the exact bytes sent to
        // the device.
        if (sendByteData != null) {
            sendByteData.byteData(byteData);
        }
        msg.obj = byteData;
        msg.sendToTarget();

        return true;
    }

    /**
     * @param text text to show
     * @return flag is success send
     */
    public boolean sendText(String text, SendByteData sendByteData) {
        // Command byte 0x06 shows the text; the private overload builds and posts the frame.
        return sendText((byte) 0x06, text, sendByteData);
    }

    /**
     * cancel the shown text
     *
     * @return flag is success send
     */
    public boolean cancelShowText(SendByteData sendByteData) {
        // Sends command 0x07 with empty text, so the frame is only the header: 10 bytes in the new
        // layout, or 14 with the old length prefix.
        return sendText((byte) 0x07, "", sendByteData);
    }

    /**
     * Shared by show and cancel text. Any exception from building or posting, including a
     * NullPointerException for null text, is logged and turned into false.
     */
    private boolean sendText(byte type, String text, SendByteData sendByteData) {
        try {
            byte[] writeData = getTextInfo(type, text);
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);

                msg.obj = writeData;
                msg.sendToTarget();
            }
        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

        return true;
    }

    /**
     * send a phone number with its name; an empty name falls back to the phone number
     *
     * @param phone phone number
     * @return flag is success send
     */
    public boolean sendPhoneWithName(int logo, String phone, String name, SendByteData sendByteData) {
        try {

            // A null or empty name is replaced by the phone number inside the builders. If both
            // are null, getBytes throws, and the catch below returns false.
            byte[] writeData = getPhoneInfo(logo, phone, name);
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }
        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

        return true;
    }

    /**
     * upgrade device
     *
     * @param upData upgrade data
     * @return flag is success send
     */
    public boolean upDateOta(byte[] upData, SendByteData sendByteData) {
        // Splits the image into 4096-byte chunks, rounding up. For example, 10000 bytes gives
        // 10000 / 4096 = 2 with a remainder of 1808, so total is 3 and the chunks are 4096, 4096
        // and 1808 bytes.
        int maxLen = 4096; // Unit(byte)

        int total = upData.length / maxLen;
        if (upData.length % maxLen != 0)
            total++;

        // Chunks go out in order. The first failing chunk stops the loop and returns false, so
        // later chunks are never queued.
        for (int counter = 0; counter < total; counter++) {
            if (!upDateOta(counter, total, upData, sendByteData)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends one chunk; counter is 0-based and must be below total, and total must be the
     * rounded-up chunk count used by the overload above, or the copy runs past upData.
     */
    public boolean upDateOta(int counter, int total, byte[] upData, SendByteData sendByteData) {
        byte[] tmp;

        // Only the last chunk of an image whose size is not a multiple of 4096 is short. With
        // 10000 bytes and counter 2, it copies the 1808 bytes from offset 8192 to 9999.
        if (counter == total - 1 && upData.length % 4096 != 0) {
            tmp = new byte[upData.length % 4096];
            for (int i = 0; i < upData.length % 4096; i++) {
                tmp[i] = upData[counter * 4096 + i];
            }
        } else {
            tmp = new byte[4096];

            for (int i = 0; i < 4096; i++) {
                tmp[i] = upData[counter * 4096 + i];
            }
        }

        try {

            L.e("total:" + total + ",num:" + counter);
            // The chunk number in the frame is 1-based, so the chunks of a 3-chunk image carry 1,
            // 2 and 3.
            byte[] writeData = getOtaInfo(total, (counter + 1), tmp);
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }
        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

        return true;
    }

    /**
     * send the Heartbeat packet
     *
     * @return flag is success send
     */
    public boolean sentHeart(SendByteData sendByteData) {
        try {
            byte[] writeData = getHeartData();
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }
        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

        return true;
    }

    /**
     * send a list of camera infos
     *
     * @param c list camera
     * @return flag is success send
     */
    public boolean sendListCameraInformation(CamerasInfo[] c, SendByteData sendByteData) {
        // Each camera takes a 4-byte record, so three cameras make a 12-byte payload and a 13-byte
        // body once the command byte is added.
        byte[] tmp = new byte[c.length * 4];
        for (int i = 0; i < c.length; i++) {
            int type = c[i].getCameraType();
            int speed = c[i].getCameraSpeed();
            int dis = c[i].getCameraDistance();

            Log.e(TAG, "type=" + type + ",speed=" + speed + ",dis=" + dis);

            // getCameraData takes distance before speed, the reverse of how the values were read
            // above.
            byte[] data = getCameraData(type, dis, speed);

            for (int j = 0; j < 4; j++) {
                tmp[j + i * 4] = data[j];
            }
        }

        try {
            // Always uses the new layout with command 0x01, whatever isNewDevice says.
            byte[] writeData = getNewCameraInfo(tmp);
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }

        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

        return true;
    }

    /**
     * send one camera info by params
     *
     * @param type     camera type
     * @param speed    camera speed
     * @param distance camera distance
     * @return flag is success send
     */
    public boolean sendOneCameraInformation(int type, int speed, int distance, SendByteData sendByteData) {
        try {
            // getCameraInfo always builds the old length-prefixed layout, even for a new device.
            byte[] writeData = getCameraInfo(type, distance, speed);
            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }
            return true;
        } catch (Exception ex) {
            L.e(ex);
            return false;
        }

    }

    /**
     * send camera info by bitmap and params
     *
     * @param bitmap   Bitmap
     * @param type     camera type
     * @param distance camera distance
     * @param speed    camera speed
     * @return flag is success send
     */
    public boolean sendCustomeCameraInformationWithType(int type, int distance, int speed, Bitmap bitmap, SendByteData sendByteData) {

        // Only the pixel count is limited, to 49 × 49 = 2401. A 40×60 bitmap (2400) passes, 50×50
        // (2500) fails, and a 100×20 bitmap (2000) passes despite being wider than 49.
        if (null == bitmap || bitmap.getWidth() * bitmap.getHeight() > 49 * 49) {
            return false;

        }

        try {

            // Built by the static CommandBuilder, not by the device-dependent helpers in this
            // class. Only UnsupportedEncodingException is caught; other runtime exceptions reach
            // the caller.
            byte[] writeData = CommandBuilder.buildCustomCameraFrame(type, distance, speed, bitmap);

            L.e(AesUtil.parseByte2HexStr(writeData));

            if (writeData == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(writeData);
            }
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }

    }

    /**
     * send navigation info by bitmap and info
     *
     * @param directionB Bitmap
     * @param distanceM  distance param unit M
     * @param roadName   road Name
     * @param nextDirect next direction
     * @param secondes   track time
     * @param distanceKm distance param unit KM
     * @param speed      speed param
     * @return is success send this commend
     */
    public boolean sendCustomNavigationInformationWithDirection(int directionId, Bitmap directionB, int distanceM, String roadName, String nextDirect, int secondes, int distanceKm, int speed, SendByteData sendByteData) {
        // Same 2401-pixel limit as the custom camera frame; a null bitmap returns false before
        // anything is built.
        if (null == directionB || directionB.getWidth() * directionB.getHeight() > 49 * 49) {
            return false;
        }

        try {
            byte[] writeData = CommandBuilder.buildCustomNavigationFrame(directionId, directionB, distanceM, roadName, nextDirect, secondes, distanceKm, speed);

            if (writeData == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(writeData);
            }
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * send the navigation info
     *
     * @param directionId directionId
     * @param distanceM   distance param unit M
     * @param nextDirect  next direction
     * @param roadName    road Name
     * @param secondes    track time
     * @param distanceKm  distance param unit KM
     * @param speed       speed param
     * @return is success send this commend
     */
    public boolean sendNavigationInformationWithDirection(int directionId, int distanceM, String nextDirect, String roadName, int secondes, int distanceKm, int speed, SendByteData sendByteData) {

        try {

            // The layout follows isNewDevice. A null road name or next direction throws
            // NullPointerException out of this method, because only the encoding exception is
            // caught.
            byte[] writeData = getValueUTF8(directionId, distanceM, nextDirect, roadName, secondes, distanceKm, speed);

            if (writeData != null) {
                if (sendByteData != null) {
                    sendByteData.byteData(writeData);
                }
                Message msg = dataHandler.obtainMessage(1);
                msg.obj = writeData;
                msg.sendToTarget();
            }

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }


    /**
     * send turn by turn bitmap by bitmap
     * @param directionId directionId
     * @param bitmap Bitmap
     * @return flag is success send
     */
    public boolean sendRoadImageWithPositionX(int directionId, int distance, Bitmap bitmap, SendByteData sendByteData) {
        try {

            // No size check is made on the bitmap here; any limits are left to
            // CommandBuilder.buildRoadImageFrame.
            byte[] writeData = CommandBuilder.buildRoadImageFrame(directionId, distance, bitmap);
            if (writeData == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(writeData);
            }
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * send to the device bitmap
     *
     * @param bitmap Bitmap object
     * @return is success send this commend
     */
    public boolean sendImg(Bitmap bitmap, SendByteData sendByteData) {
        // There is no try block, so any exception from resizing or encoding the bitmap reaches the
        // caller instead of becoming false.
        byte[] writeData = getImgByte(bitmap);
        if (writeData != null) {
            if (null != sendByteData) {
                sendByteData.byteData(writeData);
            }
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();

            return true;
        }

        return false;
    }

    /**
     * clear turn by turn image
     *
     * @return is success send this commend
     */
    public boolean clearImg(SendByteData sendByteData) {
        // The single trailing byte 0x00 is the only payload byte the cancel-image builders read.
        byte[] writeData = getCancelImg(new byte[]{0x00});
        if (writeData != null) {
            if (sendByteData != null) {
                sendByteData.byteData(writeData);
            }
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();

            return true;
        }

        return false;
    }


    /**
     * adjust the brightness
     *
     * @param brightnessValue value
     * @return is success send this commend
     */
    public boolean sendLightAdjust(int brightnessValue, SendByteData sendByteData) {
        try {
            // The brightness value goes to CommandBuilder unchanged; this method does no range
            // check.
            byte[] writeData = CommandBuilder.buildLightAdjustFrame(brightnessValue);
            if (writeData == null) {
                return false;
            }

            if (sendByteData != null) {
                sendByteData.byteData(writeData);
            }

            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * set the bluetooth power state
     *
     * @param state power state
     */
    public boolean setBTPowerWithState(int state, SendByteData fun) {
        try {
            // The state value is passed to the builder without validation, as with brightness.
            byte[] writeData = CommandBuilder.buildBTPowerFrame(state);
            if (writeData == null) {
                return false;
            }
            if (fun != null) {
                fun.byteData(writeData);
            }

            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * send string data to the device
     *
     * @param message String
     */
    public boolean sendCustomData(String message, SendByteData fun) {
        try {
            // A null frame from the builder returns false without calling the callback.
            byte[] writeData = CommandBuilder.buildCustomDataFrame(message);

            if (writeData == null) {
                return false;
            }
            if (fun != null) {
                fun.byteData(writeData);
            }

            Message msg = dataHandler.obtainMessage(1);
            msg.obj = writeData;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }

    /**
     * send the navigation hold command
     */
    public boolean sendNavigationHold(SendByteData fun) {

        try {


            // The hold frame takes no arguments, so every call posts the same bytes.
            byte[] holdFrame = CommandBuilder.buildNavigationHoldFrame();

            if (holdFrame == null) {
                return false;
            }
            if (fun != null) {
                fun.byteData(holdFrame);
            }

            Message msg = dataHandler.obtainMessage(1);
            msg.obj = holdFrame;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }

    }

    /**
     * cancel the road image
     */
    public boolean cancelShowRoadImage(SendByteData fun) {
        try {

            // Returns false without posting when the builder yields null.
            byte[] quitFrame = CommandBuilder.buildCancelRoadImageFrame();
            if (quitFrame == null) {
                return false;
            }
            if (fun != null) {
                fun.byteData(quitFrame);
            }

            Message msg = dataHandler.obtainMessage(1);
            msg.obj = quitFrame;
            msg.sendToTarget();

            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            return false;
        }
    }


    private boolean isBlueChatConnect() {
        // Only STATE_CONNECTED of the chat service counts as connected.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            return false;
        }

        return true;
    }


    /**
     * Dispatches to the new or old navigation layout according to the chat service's current
     * device flag.
     */
    private byte[] getValueUTF8(int directionId, int distanceM, String nextDirect, String roadName, int secondes, int distanceKm, int speed) throws UnsupportedEncodingException {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewValueUTF8(directionId, distanceM, nextDirect, roadName, secondes, distanceKm, speed);
        } else {
            writeData = getOldValueUTF8(directionId, distanceM, nextDirect, roadName, secondes, distanceKm, speed);
        }
        return writeData;
    }

    private byte[] getNewValueUTF8(int directionId, int distanceM, String nextDirect, String roadName, int secondes, int distanceKm, int speed) throws UnsupportedEncodingException {
        byte[] writeData = null;

        // Only the low 8 bits of directionId are kept.
        byte id = (byte) directionId;

        byte[] m = ToolUtil.intToByteArray32(distanceM);

        byte[] roadNameByte = roadName.getBytes("UTF-8");
        byte[] nextDirectionByte = nextDirect.getBytes("UTF-8");

        // The frame length is the two string lengths plus 18. With a 4-byte road name and a 3-byte
        // next direction, that is 25 bytes.
        int lenth = 7 + roadNameByte.length + 1 + nextDirectionByte.length + 2 + 1 + 1 + 4 + 2;


        writeData = new byte[lenth];

        // Splits seconds into hours, minutes and seconds. For example, 3725 gives hour 1, min 62 −
        // 60 = 2 and sec 5. The hour gets 2 bytes; minutes and seconds get one byte each.
        int hour = secondes / 3600;
        int min = secondes / 60 - 60 * hour;
        int sec = secondes % 60;

        byte[] h = ToolUtil.intToByteArray16(hour);

        byte mins = (byte) (min);
        byte secs = (byte) (sec);

        // Each length byte keeps only the low 8 bits, so a 300-byte string would be announced as
        // 44 while all 300 bytes are still copied.
        byte roadLen = (byte) (roadNameByte.length & 0xff);
        byte nextDirectionLen = (byte) (nextDirectionByte.length & 0xff);

        byte[] dikmByte = ToolUtil.intToByteArray32(distanceKm);
        byte[] speedByte = ToolUtil.intToByteArray16(speed);

        // Fills fields by position. With the 4-byte road and 3-byte next example: byte 0 is 0x00,
        // 1 is the id, 2–5 the metres, 6 the road length, 7–10 the road, 11 the next length, 12–14
        // the next direction, 15–16 the hour, 17 min, 18 sec, 19–22 the kilometres and 23–24 the
        // speed.
        for (int i = 0; i < lenth; i++) {
            if (i == 0) {
                writeData[i] = 0x00;
            } else if (i == 1) {
                writeData[i] = id;
            } else if (i >= 2 && i < 6) {
                writeData[i] = m[i - 2];
            } else if (i == 6) {
                writeData[i] = roadLen;
            }
            else if (i >= 7 && i < roadNameByte.length + 7) {
                writeData[i] = roadNameByte[i - 7];

            } else if (i == roadNameByte.length + 7) {
                writeData[i] = nextDirectionLen;
            } else if (i >= roadNameByte.length + 8 && i < roadNameByte.length + 8 + nextDirectionByte.length) {
                writeData[i] = nextDirectionByte[i - (roadNameByte.length + 8)];
            } else if (i >= roadNameByte.length + 8 + nextDirectionByte.length && i < roadNameByte.length + 10 + nextDirectionByte.length) {
                writeData[i] = h[i - (roadNameByte.length + 8 + nextDirectionByte.length)];
            } else if (i == roadNameByte.length + 10 + nextDirectionByte.length) {
                writeData[i] = mins;
            } else if (i == roadNameByte.length + 11 + nextDirectionByte.length) {
                writeData[i] = secs;
            } else if (i >= roadNameByte.length + nextDirectionByte.length + 12 && i < roadNameByte.length + nextDirectionByte.length + 16) {
                writeData[i] = dikmByte[i - (roadNameByte.length + nextDirectionByte.length + 12)];
            } else if (i >= roadNameByte.length + nextDirectionByte.length + 16 && i < roadNameByte.length + nextDirectionByte.length + 18) {
                writeData[i] = speedByte[i - (roadNameByte.length + nextDirectionByte.length + 16)];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getOldValueUTF8(int directionId, int distanceM, String nextDirect, String roadName, int secondes, int distanceKm, int speed) throws UnsupportedEncodingException {
        // The old layout has a fixed size of 180 bytes, whatever the string lengths are.
        int total_length = 180;
        byte[] writeData = new byte[total_length];
        byte[] total = ToolUtil.intToByteArray32(total_length);
        byte id = (byte) directionId;
        byte[] m = ToolUtil.intToByteArray32(distanceM);

        byte[] roadNameByte = roadName.getBytes("UTF-8");
        byte[] nextDirectionByte = nextDirect.getBytes("UTF-8");

        int hour = secondes / 3600;
        int min = secondes / 60 - 60 * hour;
        int sec = secondes % 60;

        byte[] h = ToolUtil.intToByteArray16(hour);
        byte mins = (byte) (min);
        byte secs = (byte) (sec);
        byte[] dikmByte = ToolUtil.intToByteArray32(distanceKm);
        byte[] speedByte = ToolUtil.intToByteArray16(speed);

        for (int i = 0; i < total_length; i++) {
            if (i < 4) {
                writeData[i] = total[i];
            } else if (i == 4) {
                writeData[i] = 0x00;
            } else if (i == 5) {
                writeData[i] = id;
            } else if (i >= 6 && i < 6 + 4) {
                writeData[i] = m[i - 6];
            } else if (i >= 10 && i < 90) {
                if (i - 10 < roadNameByte.length) {
                    writeData[i] = roadNameByte[i - 10];
                } else {
                    writeData[i] = 0x00;
                }

            } else if (i >= 90 && i < 170) {
                if (i - 90 < nextDirectionByte.length) {
                    writeData[i] = nextDirectionByte[i - 90];
                } else {
                    writeData[i] = 0x00;
                }
            } else if (i >= 170 && i < 172) {
                writeData[i] = h[i - 170];
            } else if (i == 172) {
                writeData[i] = mins;
            } else if (i == 173) {
                writeData[i] = secs;
            } else if (i >= 174 && i < 178) {
                writeData[i] = dikmByte[i - 174];
            } else if (i >= 178 && i < 180) {
                writeData[i] = speedByte[i - 178];
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }


    private byte[] getImgByte(Bitmap bitmap) {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewImgByte(bitmap);
        } else {
            writeData = getOldImgByte(bitmap);
        }
        return writeData;
    }

    private byte[] getNewImgByte(Bitmap bitmap) {
        // The bitmap is first passed through ToolUtil.getNewBitmap, and that result gives the size
        // and the bytes sent.
        bitmap = ToolUtil.getNewBitmap(bitmap);
        int wi = 320 - bitmap.getWidth();
        int hi = 160 - bitmap.getHeight();

        // Centres the image on a 320×160 area. A 200×100 bitmap gets x = 60 and y = 30; a
        // dimension of 320 or 160 or more gives 0 instead of a negative offset.
        int x = wi <= 0 ? 0 : wi / 2;
        int y = hi <= 0 ? 0 : hi / 2;

        byte[] bitmapBytes = ToolUtil.Bitmap2Bytes(bitmap);
        byte[] writeData = new byte[5 + bitmapBytes.length];

        byte[] rx = ToolUtil.intToByteArray16(x);
        byte[] ry = ToolUtil.intToByteArray16(y);

        // Layout: command 0x08, then 2-byte x, 2-byte y, then the bitmap bytes from offset 5.
        for (int i = 0; i < writeData.length; i++) {
            if (i == 0) {
                writeData[i] = 0x08;
            } else if (i > 0 && i < 3) {
                writeData[i] = rx[i - 1];
            } else if (i >= 3 && i < 5) {
                writeData[i] = ry[i - 3];
            } else {
                writeData[i] = bitmapBytes[i - 5];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getOldImgByte(Bitmap bitmap) {
        bitmap = ToolUtil.getNewBitmap(bitmap);


        int wi = 320 - bitmap.getWidth();
        int hi = 160 - bitmap.getHeight();

        int x = wi <= 0 ? 0 : wi / 2;
        int y = hi <= 0 ? 0 : hi / 2;

        byte[] bitmapBytes = ToolUtil.Bitmap2Bytes(bitmap);

        // The old image frame adds the 4-byte length, so its fields shift by four: 0x08 at 4, x at
        // 5–6, y at 7–8 and the bitmap from 9.
        int lenth = 9 + bitmapBytes.length;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];

        byte[] rx = ToolUtil.intToByteArray16(x);
        byte[] ry = ToolUtil.intToByteArray16(y);

        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = 0x08;
            } else if (i >= 5 && i < 7) {
                writeData[i] = rx[i - 5];
            } else if (i >= 7 && i < 9) {
                writeData[i] = ry[i - 7];
            } else {
                writeData[i] = bitmapBytes[i - 9];
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }

    private byte[] getCancelImg(byte[] data) {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewCancelImg(data);
        } else {
            writeData = getOldCancelImg(data);
        }
        return writeData;
    }

    private byte[] getNewCancelImg(byte[] data) {
        // Six bytes: command 0x09, zero x and y, and one data byte, so data must hold at least one
        // byte and only data[0] is used.
        byte[] writeData = new byte[6];

        byte[] rx = ToolUtil.intToByteArray16(0);
        byte[] ry = ToolUtil.intToByteArray16(0);
        for (int i = 0; i < writeData.length; i++) {

            if (i == 0) {
                writeData[i] = 0x09;
            } else if (i > 0 && i < 3) {
                writeData[i] = rx[i - 1];
            } else if (i >= 3 && i < 5) {
                writeData[i] = ry[i - 3];
            } else {
                writeData[i] = data[i - 5];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getOldCancelImg(byte[] data) {
        // The old cancel frame is ten bytes: length prefix 10, then the same fields as the new one
        // shifted by four.
        int lenth = 10;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];

        byte[] rx = ToolUtil.intToByteArray16(0);
        byte[] ry = ToolUtil.intToByteArray16(0);
        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = 0x09;
            } else if (i >= 5 && i < 7) {
                writeData[i] = rx[i - 5];
            } else if (i >= 7 && i < 9) {
                writeData[i] = ry[i - 7];
            } else {
                writeData[i] = data[i - 9];
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }


    /**
     * Always uses the old layout; there is no new-device branch for a single camera.
     */
    private byte[] getCameraInfo(int type, int distance, int speed) {
        return getOldCameraInfo(type, distance, speed);
    }

    private byte[] getOldCameraInfo(int type, int distance, int speed) {
        // Nine bytes: length prefix 9, command 0x01, type, 2-byte distance and speed, where type
        // and speed keep only their low 8 bits.
        int lenth = 9;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];

        byte t = (byte) type;
        byte[] rx = ToolUtil.intToByteArray16(distance);
        byte s = (byte) (speed);
        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = 0x01;
            } else if (i == 5) {
                writeData[i] = t;
            } else if (i >= 6 && i < 8) {
                writeData[i] = rx[i - 6];
            } else if (i == 8) {
                writeData[i] = s;
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }


    /**
     * One 4-byte camera record: type byte, 2-byte distance at 1–2, speed byte at 3. These records
     * are concatenated by sendListCameraInformation.
     */
    private byte[] getCameraData(int type, int distance, int speed) {
        byte[] writeData = new byte[4];
        byte t = (byte) (type);
        byte[] rx = ToolUtil.intToByteArray16(distance);
        byte s = (byte) (speed);

        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                writeData[0] = t;
            } else if (i < 3) {
                writeData[i] = rx[i - 1];
            } else {
                writeData[3] = s;
            }
        }
        return writeData;
    }

    private byte[] getNewCameraInfo(byte[] dats) {
        // Prepends command 0x01 to the concatenated camera records and wraps them in the new
        // layout.
        byte[] writeData = new byte[1 + dats.length];

        for (int i = 0; i < writeData.length; i++) {
            if (i == 0) {
                writeData[i] = 0x01;
            } else {
                writeData[i] = dats[i - 1];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getHeartData() {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewHeartData();
        } else {
            writeData = getOldHeartData();
        }
        return writeData;
    }

    private byte[] getNewHeartData() {
        // New heartbeat: command 0x02 followed by two 0xFF bytes (-1 as a signed byte).
        byte[] writeData = new byte[3];

        for (int i = 0; i < writeData.length; i++) {
            if (i == 0) {
                writeData[0] = 0x02;
            } else if (i == 1) {
                writeData[1] = -1;
            } else {
                writeData[2] = -1;
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getOldHeartData() {
        // Old heartbeat: length prefix 6, command 0x02 and a 0x00 byte.
        int lenth = 6;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];

        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = 0x02;
            } else if (i == 5) {
                writeData[i] = 0x00;
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }

    private byte[] getOtaInfo(int total, int num, byte[] parabyte) {
        // Frame size is 1 + 2 + 2 + chunk + 16 = 21 + chunk. It holds command 0xF0 (-16 as a
        // signed byte), the 2-byte chunk total, the 2-byte 1-based chunk number, the chunk bytes,
        // then the chunk's 16-byte MD5 digest.
        byte[] writeData = new byte[21 + parabyte.length];

        byte[] t = ToolUtil.intToByteArray16(total);
        byte[] n = ToolUtil.intToByteArray16(num);
        // The MD5 hex string is converted back to raw bytes; a digest of this chunk alone lets
        // each frame be checked on its own.
        byte[] md5 = AesUtil.parseHexStr2Byte(Md5Util.getMD5String(parabyte));
        for (int i = 0; i < writeData.length; i++) {
            if (i == 0) {
                writeData[i] = -16;
            } else if (i > 0 && i < 3) {
                writeData[i] = t[i - 1];
            } else if (i >= 3 && i < 5) {
                writeData[i] = n[i - 3];
            } else if (i >= 5 && i < parabyte.length + 5) {
                writeData[i] = parabyte[i - 5];
            } else if (i >= parabyte.length + 5 && i < writeData.length) {
                writeData[i] = md5[i - (parabyte.length + 5)];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getPhoneInfo(int logo, String phone, String name) throws UnsupportedEncodingException {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewPhoneInfo(logo, phone, name);
        } else {
            writeData = getOldPhoneInfo(logo, phone, name);
        }
        return writeData;

    }

    private byte[] getNewPhoneInfo(int logo, String phone, String name) throws UnsupportedEncodingException {
        byte[] writeData = null;

        // An empty or null name falls back to the phone number before encoding.
        if (name == null || "".equals(name)) {
            name = phone;
        }

        byte[] nameByte = name.getBytes("UTF-8");

        // Command byte, 4-byte logo, name bytes and a terminating 0x00, so a 5-byte name makes an
        // 11-byte frame.
        int length = 6 + nameByte.length;

        writeData = new byte[length];

        byte[] l = ToolUtil.intToByteArray32(logo);

        for (int i = 0; i < length; i++) {
            if (i == 0) {
                writeData[i] = 0x0c;
            } else if (i > 0 && i < 5) {
                writeData[i] = l[i - 1];
            } else if (i >= 5 && i < writeData.length - 1) {
                writeData[i] = nameByte[i - 5];
            } else if (i == writeData.length - 1) {
                writeData[i] = 0x00;
            }

        }

        writeData = ToolUtil.getWriteData(writeData);
        L.e("writeData:" + AesUtil.parseByte2HexStr(writeData));
        return writeData;
    }

    private byte[] getOldPhoneInfo(int logo, String phone, String name) throws UnsupportedEncodingException {
        // Fixed 70 bytes: length prefix, command 0x0c at 4, logo at 5, name region at 6–69.
        int lenth = 70;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];
        // Unlike the new layout, the old one keeps only the low 8 bits of the logo.
        byte log = (byte) logo;
        if (name == null || "".equals(name)) {
            name = phone;
        }

        byte[] nameByte = name.getBytes("UTF-8");

        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = 0x0c;
            } else if (i == 5) {
                writeData[i] = log;
            } else if (i >= 6 && i < 70) {
                // Up to 64 name bytes are copied and the rest is zero-filled; longer names are cut
                // at 64 bytes.
                if (i - 6 < nameByte.length) {
                    writeData[i] = nameByte[i - 6];

                } else {
                    writeData[i] = 0x00;
                }
            }
        }


        return ToolUtil.getOldWriteData(writeData);
    }

    private byte[] getTextInfo(byte type, String text) throws UnsupportedEncodingException {
        byte[] writeData = null;
        if (mChatService.isNewDevice) {
            writeData = getNewTextInfo(type, text);
        } else {
            writeData = getOldTextInfo(type, text);
        }
        return writeData;
    }


    private byte[] getNewTextInfo(byte type, String text) throws UnsupportedEncodingException {
        byte[] writeData = null;
        byte[] textByte = text.getBytes("UTF-8");

        // Header of 10 bytes plus the text: type, 2-byte x, 2-byte y, the byte 0x03 and a 4-byte
        // colour.
        int lenth = 10 + textByte.length;

        writeData = new byte[lenth];

        // Fixed position x = 60 and y = 20 for every text frame; neither depends on the text.
        byte[] X = ToolUtil.intToByteArray16(50 + 10);
        byte[] Y = ToolUtil.intToByteArray16(10 + 10);

        byte[] CORLOR = new byte[]{0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        for (int i = 0; i < writeData.length; i++) {
            if (i == 0) {
                writeData[i] = type;
            } else if (i > 0 && i < 3) {
                writeData[i] = X[i - 1];
            } else if (i >= 3 && i < 5) {
                writeData[i] = Y[i - 3];
            } else if (i == 5) {
                writeData[i] = 0x03;
            } else if (i >= 6 && i < 10) {
                writeData[i] = CORLOR[i - 6];
            } else {
                writeData[i] = textByte[i - 10];
            }
        }

        return ToolUtil.getWriteData(writeData);
    }

    private byte[] getOldTextInfo(byte type, String text) throws UnsupportedEncodingException {
        byte[] textByte = text.getBytes("UTF-8");
        // Same fields as the new text frame behind a 4-byte length prefix, so an empty text gives
        // a 14-byte frame.
        int lenth = 14 + textByte.length;

        byte[] l = ToolUtil.intToByteArray32(lenth);
        byte[] writeData = new byte[lenth];

        byte[] X = ToolUtil.intToByteArray16(50 + 10);
        byte[] Y = ToolUtil.intToByteArray16(10 + 10);
        byte[] CORLOR = new byte[]{0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        for (int i = 0; i < writeData.length; i++) {
            if (i < 4) {
                writeData[i] = l[i];
            } else if (i == 4) {
                writeData[i] = type;
            } else if (i >= 5 && i < 7) {
                writeData[i] = X[i - 5];
            } else if (i >= 7 && i < 9) {
                writeData[i] = Y[i - 7];
            } else if (i == 9) {
                writeData[i] = 0x03;
            } else if (i >= 10 && i < 14) {
                writeData[i] = CORLOR[i - 10];
            } else {
                writeData[i] = textByte[i - 14];
            }
        }

        return ToolUtil.getOldWriteData(writeData);
    }

    /**
     * get the date bytes in the format of the connected device type
     */
    public byte[] getDateByte() {
        byte[] bytes = null;
        if (mChatService.isNewDevice) {
            bytes = Utils.getNewDateByte();
        } else {
            bytes = Utils.getOldDateByte();
        }
        return bytes;
    }
}
