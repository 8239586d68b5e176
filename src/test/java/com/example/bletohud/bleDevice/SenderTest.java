/*
 * Checks the connection lifecycle of BluetoothChatService and the exact payload bytes Sender
 * builds for each command. Each test connects, calls Sender, and compares the hex of the payloads
 * HudStandIn received through sent(). Image payloads are checked by layout only, because the
 * bitmaps are blank and only their size matters.
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SenderTest extends HudTestBase {

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The payload is prefix, a 4-byte image length, the image and suffix.
     */
    private static void assertImage(String prefix, String suffix, String hex) {
        // Worked example: for prefix 4003 followed by 00000002ABCD, the length is 2, so the whole
        // text must be 4 + 8 + 4 hex digits long.
        assertTrue(hex, hex.startsWith(prefix) && hex.endsWith(suffix));
        int length = Integer.parseInt(hex.substring(prefix.length(), prefix.length() + 8), 16);
        assertTrue(length > 0);
        assertEquals(prefix.length() + 8 + 2 * length + suffix.length(), hex.length());
    }

    @Test
    public void connectSucceeds() throws Exception {
        connect();
        assertEquals(BluetoothChatService.STATE_CONNECTED, service.getState());
    }

    @Test
    public void connectFailureIsReported() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The test relies on the service getting this device's socket with the exception set here.
        // runConnection catches it, passes its message to onConnectFailed, and returns the state
        // to none.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        service.connect(device);
        assertEquals("connecting HUD", next());
        assertEquals("failed refused", next());
        assertEquals(BluetoothChatService.STATE_NONE, service.getState());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        connect();
        // Closing the feeder ends the input, so read returns -1. runConnection then throws its
        // connection lost exception, and because the socket is still current, the loss is
        // reported.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();
        assertEquals("failed connection lost", next());
        assertEquals(BluetoothChatService.STATE_NONE, service.getState());
    }

    @Test
    public void stopReportsNothingAndDropsFrames() throws Exception {
        connect();
        // After stop, runConnection's catch finds a different socket and reports nothing.
        // sentHeart still returns true, but DataHandler drops the frame because there is no output
        // stream.
        service.stop();
        assertEquals(BluetoothChatService.STATE_NONE, service.getState());
        assertTrue(sender.sentHeart(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(hud.payloads(0).isEmpty());
    }

    @Test
    public void sendTime() throws Exception {
        connect();
        assertTrue(sender.sendTime(null));
        String hex = sent();
        assertEquals("0A", hex.substring(0, 2));
        // Everything after the 0A command byte is the time in seconds since the epoch; the
        // five-second window allows for the test's own delay.
        long seconds = Long.parseLong(hex.substring(2), 16);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);
    }

    @Test
    public void sendTextAndCancel() throws Exception {
        connect();
        assertTrue(sender.sendText("Hi", null));
        assertTrue(sender.cancelShowText(null));
        String[] hex = sent(2);
        // The text Hi ends the payload as 4869; the cancel carries the same fields with command 07
        // and no text.
        assertEquals("06003C00140300FFFFFF4869", hex[0]);
        assertEquals("07003C00140300FFFFFF", hex[1]);
    }

    @Test
    public void oldDeviceGetsOldLayout() throws Exception {
        // Set before connecting. The HUD still gets the same payload, but the frame handed to the
        // callback has a head whose fourth byte is C5, and it is 22 bytes long.
        service.isNewDevice = false;
        connect();
        final byte[][] frame = new byte[1][];
        assertTrue(sender.sendText("Hi", data -> frame[0] = data));
        assertEquals("06003C00140300FFFFFF4869", sent());
        assertEquals("A55A37C500000010", AesUtil.parseByte2HexStr(frame[0]).substring(0, 16));
        assertEquals(22, frame[0].length);
    }

    @Test
    public void sendPhoneWithAndWithoutName() throws Exception {
        connect();
        assertTrue(sender.sendPhoneWithName(1, "123", "Bob", null));
        assertTrue(sender.sendPhoneWithName(1, "123", "", null));
        String[] hex = sent(2);
        // With a name, Bob (426F62) is sent in place of the number. With an empty name, the number
        // 123 (313233) is sent.
        assertEquals("0C00000001426F6200", hex[0]);
        assertEquals("0C0000000131323300", hex[1]);
    }

    @Test
    public void sendHeart() throws Exception {
        connect();
        assertTrue(sender.sentHeart(null));
        assertEquals("02FFFF", sent());
    }

    @Test
    public void sendCameras() throws Exception {
        connect();
        CamerasInfo[] cameras = {new CamerasInfo(1, 60, 300), new CamerasInfo(2, 80, 500)};
        assertTrue(sender.sendListCameraInformation(cameras, null));
        assertTrue(sender.sendOneCameraInformation(1, 60, 300, null));
        assertTrue(sender.sendCustomeCameraInformationWithType(2, 300, 60, bitmap(49, 49), null));
        String[] hex = sent(3);
        // After the 01 command, each camera is a type byte, a 2-byte distance and a speed byte: 01
        // 012C 3C is type 1, 300, 60. The single and custom forms take speed and distance in
        // different argument orders, yet both give 012C3C.
        assertEquals("0101012C3C0201F450", hex[0]);
        assertEquals("0101012C3C", hex[1]);
        assertImage("4102012C3C", "", hex[2]);
    }

    @Test
    public void tooLargeBitmapIsRejected() throws Exception {
        connect();
        // 49 by 49 is accepted above but 50 by 49 is not. The heart then being the first payload
        // shows nothing was queued for the refused call.
        assertFalse(sender.sendCustomeCameraInformationWithType(2, 300, 60, bitmap(50, 49), null));
        assertTrue(sender.sentHeart(null));
        assertEquals("02FFFF", sent());
    }

    @Test
    public void sendNavigation() throws Exception {
        connect();
        assertTrue(sender.sendNavigationInformationWithDirection(3, 150, "Left", "Main St", 3725, 12, 60, null));
        assertTrue(sender.sendCustomNavigationInformationWithDirection(3, bitmap(49, 49), 150, "Main St",
                "Left", 3725, 12, 60, null));
        assertTrue(sender.sendNavigationHold(null));
        String[] hex = sent(3);
        // 3725 seconds appear as 01 02 05, that is one hour, two minutes and five seconds. 12
        // follows as 0000000C and 60 as 003C. Each string is preceded by its byte count: 07 for
        // Main St, 04 for Left.
        assertEquals("00030000009607" + "4D61696E205374" + "04" + "4C656674" + "0001020500000" + "00C003C", hex[0]);
        assertImage("4003", "00000096044C656674074D61696E2053740001020500000" + "00C003C", hex[1]);
        assertEquals("420000", hex[2]);
    }

    @Test
    public void sendRoadImageAndCancel() throws Exception {
        connect();
        assertTrue(sender.sendRoadImageWithPositionX(5, 300, bitmap(100, 100), null));
        assertTrue(sender.cancelShowRoadImage(null));
        String[] hex = sent(2);
        // Command 03, then 0005 for the x position and 012C for 300, then the image bytes.
        assertTrue(hex[0], hex[0].startsWith("030005012C") && hex[0].length() > 10);
        assertEquals("0400", hex[1]);
    }

    @Test
    public void sendAndClearImage() throws Exception {
        connect();
        assertTrue(sender.sendImg(bitmap(100, 100), null));
        assertTrue(sender.clearImg(null));
        String[] hex = sent(2);
        assertTrue(hex[0], hex[0].startsWith("0800500000") && hex[0].length() > 10);
        assertEquals("090000000000", hex[1]);
    }

    @Test
    public void sendSettingsAndCustomData() throws Exception {
        connect();
        assertTrue(sender.sendLightAdjust(7, null));
        assertTrue(sender.setBTPowerWithState(1, null));
        assertTrue(sender.sendCustomData("abc", null));
        // 1107 sets level 7, E001 sets power state 1, and EE leads the ASCII bytes of abc.
        String[] hex = sent(3);
        assertEquals("1107", hex[0]);
        assertEquals("E001", hex[1]);
        assertEquals("EE616263", hex[2]);
    }

    @Test
    public void upgradeIsSentInChunks() throws Exception {
        connect();
        byte[] image = new byte[10000];
        new Random(1).nextBytes(image);
        // 10000 bytes make chunks of 4096, 4096 and 1808. Each payload is F0, the chunk count
        // 0003, the chunk number, the chunk itself and its 16-byte MD5, so the last payload is 5 +
        // 1808 + 16 bytes. The fixed seed gives the same image on every run.
        assertTrue(sender.upDateOta(image, null));
        String[] hex = sent(3);
        for (int i = 0; i < 3; i++) {
            byte[] chunk = java.util.Arrays.copyOfRange(image, i * 4096, Math.min(10000, (i + 1) * 4096));
            String md5 = AesUtil.parseByte2HexStr(MessageDigest.getInstance("MD5").digest(chunk));
            assertEquals("F00003000" + (i + 1) + AesUtil.parseByte2HexStr(chunk) + md5, hex[i]);
        }
        assertEquals((5 + 1808 + 16) * 2, hex[2].length());
    }
}
