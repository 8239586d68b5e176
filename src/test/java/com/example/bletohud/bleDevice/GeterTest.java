/*
 * Checks two things. First, that each Geter query reaches HudStandIn and BluetoothChatService
 * turns the answer into the matching callback. Second, that framing survives bad heads, short
 * payloads, and frames split or joined across reads. Each callback writes its values as text into
 * the shared events queue, so a test compares strings in arrival order.
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.bletohud.bleDevice.byteBuilder.CommandBuilder;
import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class GeterTest extends HudTestBase {
    private Geter geter;
    private final OnAbsGetDataListener listener = new OnAbsGetDataListener() {
        @Override
        public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {
            events.add("version " + firmwareInfo.getVersion());
        }

        @Override
        public void onGetOTAInfo(OTAInfo info) {
            events.add("ota " + info.getTotal() + " " + info.getNum() + " " + info.getState());
        }

        @Override
        public void unKnowData(String data) {
            events.add("unknown " + data);
        }

        @Override
        public void onGetTPMS(TPMS tpms) {
            events.add("tpms " + tpms.getPOS() + " " + Integer.toHexString(tpms.getID()) + " "
                    + tpms.getKPA() + " " + tpms.getTEMP() + " " + tpms.getVBAT());
        }

        @Override
        public void onGetHudLight(int level) {
            events.add("light " + level);
        }

        @Override
        public void onGetSpeedRate(int rate) {
            events.add("rate " + rate);
        }

        @Override
        public void dataError(String data) {
            events.add("error " + data);
        }
    };

    @Before
    public void setUpGeter() throws Exception {
        geter = new Geter(service, service.getDataHandler(), new CommandBuilder());
        // The base setup has already run, so connecting here consumes the three connection events,
        // and events then holds only answers.
        connect();
    }

    private String answer() throws InterruptedException {
        // Without idling, the query stays queued in DataHandler and no answer ever arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    private static TPMS tyre(int pos, int id, int kpa, int temp, int vbat) {
        TPMS tyre = new TPMS();
        tyre.setPOS(pos);
        tyre.setID(id);
        tyre.setKPA(kpa);
        tyre.setTEMP(temp);
        tyre.setVBAT(vbat);
        return tyre;
    }

    @Test
    public void lightLevel() throws Exception {
        assertTrue(sender.sendLightAdjust(7, null));
        assertTrue(geter.getLightLevel(listener, null));
        assertEquals("light 7", answer());
    }

    @Test
    public void hudInfo() throws Exception {
        hud.firmwareVersion = "V2.1";
        assertTrue(geter.getHUDInfo(listener, null));
        assertEquals("version V2.1", answer());
    }

    @Test
    public void speedRate() throws Exception {
        hud.speedRate = 200;
        assertTrue(geter.getSpeedRate(listener, null));
        assertEquals("rate 200", answer());
    }

    @Test
    public void tpmsOfOneTyre() throws Exception {
        hud.tyres.add(tyre(1, 0x11, 240, 20, 31));
        hud.tyres.add(tyre(2, 0xA1020304, 230, -5, 30));
        // For argument 3, only the tyre at position 2 is expected, and the later poll shows no
        // second answer. The ID 0xA1020304 is negative as an int but prints as a1020304. TEMP
        // keeps -5 because onFrame reads that byte signed while masking the others with 0xFF.
        assertTrue(geter.getTPMSInfo(3, listener, null));
        assertEquals("tpms 2 a1020304 230 -5 30", answer());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void obdAnswerIsUnknownData() throws Exception {
        hud.obdAnswers.put("010C", "1AF8");
        assertTrue(geter.getOBDInfo("010C", listener, null));
        // onFrame does not parse 0x0B, so the whole payload arrives as hex: 0B followed by the
        // ASCII bytes of 1AF8.
        assertEquals("unknown 0B31414638", answer());
    }

    @Test
    public void upgradeChunksAreAcknowledged() throws Exception {
        // upDateOta belongs to Sender, which sets no listener, so the test sets it directly. 5000
        // bytes make two chunks, and one idle writes both, so the second acknowledgement needs
        // only next().
        BluetoothChatService.recevieDataListener = listener;
        assertTrue(sender.upDateOta(new byte[5000], null));
        assertEquals("ota 2 1 0", answer());
        assertEquals("ota 2 2 0", next());
    }

    @Test
    public void wrongHeadIsDataErrorAndReadingGoesOn() throws Exception {
        OutputStream toPhone = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder();
        hud.speedRate = 5;
        assertTrue(geter.getSpeedRate(listener, null));
        assertEquals("rate 5", answer());
        // 01 does not match the head's first byte, so receive reports every byte from there as hex
        // and keeps nothing pending.
        toPhone.write(new byte[]{1, 2, 3});
        toPhone.flush();
        assertEquals("error 010203", next());
        // The payload of 0x51 lacks its level byte.
        toPhone.write(ToolUtil.getWriteData(new byte[]{0x51}));
        toPhone.flush();
        // The frame is 21 bytes with a length field of 13, which is the payload plus 12. onFrame
        // takes 1 payload byte, fewer than the 2 that 0x51 needs, so it reports the whole frame.
        assertTrue(next().startsWith("error A55A37C30000000D"));
        // A query after both errors is still answered, which shows the read loop outlived them.
        assertTrue(geter.getSpeedRate(listener, null));
        assertEquals("rate 5", answer());
    }

    @Test
    public void repliesSplitOrJoinedAreEachHandedOnOnce() throws Exception {
        OutputStream toPhone = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder();
        BluetoothChatService.recevieDataListener = listener;
        byte[] first = ToolUtil.getWriteData(new byte[]{0x10, 9});
        byte[] second = ToolUtil.getWriteData(new byte[]{0x51, 4});
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Each frame is 22 bytes: 2 payload bytes plus 20. This write carries frame one and 5
        // bytes of frame two. receive hands on frame one and keeps those 5 bytes pending, since
        // fewer than 8 bytes cannot give a length. The final poll shows that neither frame is
        // handed on twice.
        toPhone.write(both, 0, first.length + 5);
        toPhone.flush();
        assertEquals("rate 9", next());
        Thread.sleep(100);
        toPhone.write(both, first.length + 5, second.length - 5);
        toPhone.flush();
        assertEquals("light 4", next());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
