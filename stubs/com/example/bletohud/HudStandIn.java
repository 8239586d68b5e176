/*
 * A daemon thread reads the bytes the phone writes to the shadow socket, joins them across reads
 * and cuts them into whole frames by the length field. Each payload is stored under the object's
 * lock and then answered. payloads(count) waits on the same lock for the test.
 */
package com.example.bletohud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.bletohud.bleDevice.AesUtil;
import com.example.bletohud.bleDevice.Md5Util;
import com.example.bletohud.bleDevice.ToolUtil;
import com.example.bletohud.bleDevice.recevie.TPMS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the HUD device, not the device itself. It takes Robolectric's Bluetooth socket for
 * the HUD, keeps the payload of each frame that the phone writes, in either layout, and answers
 * the queries as new-layout frames.
 */
public class HudStandIn {
    public String firmwareVersion = "";
    public int speedRate;
    public final List<TPMS> tyres = new ArrayList<>();
    public final Map<String, String> obdAnswers = new HashMap<>();

    private final List<byte[]> payloads = new ArrayList<>();
    private final OutputStream toPhone;
    private int lightLevel;

    public HudStandIn(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        toPhone = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> read(fromPhone), "HudStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits up to five seconds for count payloads and returns all that arrived, in order.
     */
    public synchronized List<byte[]> payloads(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (payloads.size() < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<>(payloads);
    }

    private void read(InputStream in) {
        byte[] data = new byte[0];
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                data = Arrays.copyOf(data, data.length + n);
                System.arraycopy(buffer, 0, data, data.length - n, n);
                while (data.length >= 8) {
                    int length = ToolUtil.byteArrayToInt(Arrays.copyOfRange(data, 4, 8));
                    boolean newLayout = data[3] == (byte) 0xC3;
                    // new: head, length (payload + 12), seconds, payload, token, sign
                    // old: head, data that begins with its own length, CRC
                    int total = newLayout ? length + 8 : length + 6;
                    if (data.length < total) {
                        break;
                    }
                    byte[] payload = newLayout ? Arrays.copyOfRange(data, 12, total - 8)
                            : Arrays.copyOfRange(data, 8, total - 2);
                    data = Arrays.copyOfRange(data, total, data.length);
                    synchronized (this) {
                        payloads.add(payload);
                        notifyAll();
                    }
                    answer(payload);
                }
            }
        } catch (IOException ignored) {
            // the phone's side is gone
        }
    }

    private void answer(byte[] p) throws IOException {
        switch (p[0] & 0xFF) {
            case 0x0E:
                reply(0x0E, firmwareVersion.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x11:
                lightLevel = p[1] & 0xFF;
                break;
            case 0x51:
                reply(0x51, new byte[]{(byte) lightLevel});
                break;
            case 0x10:
                reply(0x10, new byte[]{(byte) speedRate});
                break;
            case 0x0D:
                for (TPMS tyre : tyres) {
                    if ((p[1] & 0xFF) == 0xFF || tyre.getPOS() == p[1]) {
                        byte[] id = ToolUtil.intToByteArray32(tyre.getID());
                        byte[] kpa = ToolUtil.intToByteArray16(tyre.getKPA());
                        reply(0x0D, new byte[]{(byte) tyre.getPOS(), id[0], id[1], id[2], id[3],
                                kpa[0], kpa[1], (byte) tyre.getTEMP(), (byte) tyre.getVBAT()});
                    }
                }
                break;
            case 0xF0:
                byte[] chunk = Arrays.copyOfRange(p, 5, p.length - 16);
                byte[] md5 = Arrays.copyOfRange(p, p.length - 16, p.length);
                boolean good = Arrays.equals(md5, AesUtil.parseHexStr2Byte(Md5Util.getMD5String(chunk)));
                reply(0xF0, new byte[]{p[1], p[2], p[3], p[4], (byte) (good ? 0 : 1)});
                break;
            case 0x0B:
                String answer = obdAnswers.get(new String(p, 1, p.length - 1, StandardCharsets.UTF_8));
                if (answer != null) {
                    reply(0x0B, answer.getBytes(StandardCharsets.UTF_8));
                }
                break;
            default:
                break;
        }
    }

    private void reply(int command, byte[] data) throws IOException {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) command;
        System.arraycopy(data, 0, payload, 1, data.length);
        toPhone.write(ToolUtil.getWriteData(payload));
        toPhone.flush();
    }
}
