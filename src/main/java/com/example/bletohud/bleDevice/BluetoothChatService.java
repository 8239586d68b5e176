package com.example.bletohud.bleDevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.bletohud.bleDevice.log.L;
import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the Bluetooth serial connection to the HUD: connects, writes the frames queued on its
 * DataHandler and hands the HUD's answers to recevieDataListener.
 */
public class BluetoothChatService {

    /**
     * The standard Serial Port Profile UUID, which the RFCOMM socket asks for.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Every new-layout frame begins with these four bytes; receive drops input that does not.
     */
    private static final byte[] HEAD = {(byte) 0xA5, (byte) 0x5A, (byte) 0x37, (byte) 0xC3};

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Set by Geter before each query; answers go to the last one set.
     */
    public static OnGetDataListener recevieDataListener;

    /**
     * Set by the caller: true for the new frame layout, false for the old one.
     */
    public boolean isNewDevice;

    private final OnConnectListener mConnectListener;
    private final DataHandler mDataHandler = new DataHandler();
    /**
     * Written on the connection thread and read from the main thread, hence volatile.
     */
    private volatile int mState = STATE_NONE;
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutStream;

    public BluetoothChatService(OnConnectListener connectListener) {
        this.mConnectListener = connectListener;
    }

    public int getState() {
        return mState;
    }

    public DataHandler getDataHandler() {
        return mDataHandler;
    }

    /**
     * Connects on a thread of its own, which then reads what the HUD sends until the connection
     * ends.
     */
    public void connect(final BluetoothDevice device) {
        // Set before the thread starts, so getState reports connecting at once.
        mState = STATE_CONNECTING;
        mConnectListener.onConnectting(device.getName());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(device);
            }
        }, "HudConnection");
        // A daemon thread does not keep the process alive while it blocks in read.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the connection; no failure is reported for it.
     */
    public void stop() {
        // The fields are cleared before closing, so the read that the close breaks finds its
        // socket no longer current and reports no failure.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOutStream = null;
        mState = STATE_NONE;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                L.e(e);
            }
        }
    }

    private void runConnection(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before connect, so that stop can close a socket that is still connecting.
            mSocket = socket;
            socket.connect();
            InputStream in = socket.getInputStream();
            mOutStream = socket.getOutputStream();
            mState = STATE_CONNECTED;
            mConnectListener.onConnectSuccess(device.getName());
            mConnectListener.onConnectSuccessWithDevice(device.getAddress(), device.getName());

            byte[] buffer = new byte[1024];
            byte[] pending = new byte[0];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Leftover bytes of an unfinished frame come first, so a frame split over reads is
                // parsed whole.
                byte[] data = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buffer, 0, data, pending.length, n);
                pending = receive(data);
            }
            // End of stream takes the same path as an error, with the message "connection lost".
            throw new IOException("connection lost");
        } catch (IOException e) {
            // Only the current connection reports; after stop or a newer connect its failure is
            // silent.
            if (socket == mSocket) {
                mSocket = null;
                mOutStream = null;
                mState = STATE_NONE;
                mConnectListener.onConnectFailed(e.getMessage());
            }
        }
    }

    /**
     * Hands on each whole frame in data and returns the bytes of a frame not yet whole. Bytes that
     * do not begin a frame are reported and dropped.
     */
    private byte[] receive(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            int left = data.length - pos;
            // Only the head bytes that have arrived are checked, so a partial head waits for more.
            // A mismatch drops everything from pos on, later frames included.
            for (int i = 0; i < 4 && i < left; i++) {
                if (data[pos + i] != HEAD[i]) {
                    dataError(Arrays.copyOfRange(data, pos, data.length));
                    return new byte[0];
                }
            }
            // Four head bytes and four length bytes must be in before the length can be read.
            if (left < 8) {
                break;
            }
            // The length counts the payload and the 12 bytes around it; the whole frame is 8 more.
            long total = (ToolUtil.byteArrayToInt(Arrays.copyOfRange(data, pos + 4, pos + 8)) & 0xFFFFFFFFL) + 8;
            // A one-byte payload has length 13 and a 21-byte frame. A length beyond what has
            // arrived keeps the bytes pending until more come.
            if (left < total) {
                break;
            }
            onFrame(Arrays.copyOfRange(data, pos, pos + (int) total));
            pos += (int) total;
        }
        // Empty when every byte went into whole frames.
        return Arrays.copyOfRange(data, pos, data.length);
    }

    private void dataError(byte[] data) {
        OnGetDataListener listener = recevieDataListener;
        if (listener != null) {
            listener.dataError(AesUtil.parseByte2HexStr(data));
        }
    }

    /**
     * Reads one new-layout frame; its payload begins with the command byte of what it answers.
     */
    private void onFrame(byte[] frame) {
        // Read once, so a listener swapped mid-frame does not split the handling.
        OnGetDataListener listener = recevieDataListener;
        if (listener == null) {
            return;
        }
        // Twelve bytes come before the payload and eight after. A frame of 20 bytes or fewer has
        // an empty payload, which fails the length check below.
        byte[] p = frame.length > 20 ? Arrays.copyOfRange(frame, 12, frame.length - 8) : new byte[0];
        int command = p.length > 0 ? p[0] & 0xFF : -1;
        // Least payload length, command byte included: 0x0D needs position, 4-byte ID, 2-byte kPa,
        // temperature and battery; 0xF0 needs two 2-byte counts and a state.
        int minLength = 1;
        if (command == 0x51 || command == 0x10) {
            minLength = 2;
        } else if (command == 0x0D) {
            minLength = 10;
        } else if (command == 0xF0) {
            minLength = 6;
        }
        if (p.length < minLength) {
            listener.dataError(AesUtil.parseByte2HexStr(frame));
            return;
        }

        switch (command) {
            case 0x0E:
                FirmwareInfo firmwareInfo = new FirmwareInfo();
                // The version is the rest of the payload and may be empty.
                firmwareInfo.setVersion(new String(p, 1, p.length - 1, StandardCharsets.UTF_8));
                listener.onGetFirmwareInfo(firmwareInfo);
                break;
            case 0x51:
                listener.onGetHudLight(p[1] & 0xFF);
                break;
            case 0x10:
                listener.onGetSpeedRate(p[1] & 0xFF);
                break;
            case 0x0D:
                TPMS tpms = new TPMS();
                tpms.setPOS(p[1] & 0xFF);
                tpms.setID(ToolUtil.byteArrayToInt(Arrays.copyOfRange(p, 2, 6)));
                // Big-endian 16 bits: 00 E6 gives 230.
                tpms.setKPA((p[6] & 0xFF) << 8 | (p[7] & 0xFF));
                // Not masked, so the temperature is signed: FB gives -5.
                tpms.setTEMP(p[8]);
                tpms.setVBAT(p[9] & 0xFF);
                listener.onGetTPMS(tpms);
                break;
            case 0xF0:
                OTAInfo otaInfo = new OTAInfo();
                otaInfo.setTotal((p[1] & 0xFF) << 8 | (p[2] & 0xFF));
                otaInfo.setNum((p[3] & 0xFF) << 8 | (p[4] & 0xFF));
                otaInfo.setState(p[5] & 0xFF);
                listener.onGetOTAInfo(otaInfo);
                break;
            default:
                // Commands not listed here arrive with their payload in hex.
                listener.unKnowData(AesUtil.parseByte2HexStr(p));
                break;
        }
    }

    /**
     * Runs on the main looper. Message 1 carries a frame in msg.obj and writes it to the HUD;
     * with no connection the frame is dropped.
     */
    public class DataHandler extends Handler {

        DataHandler() {
            // Writes run on the main thread, one at a time in the order queued.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Read once; after stop it is null and the frame is dropped without notice. Write
            // failures are only logged.
            OutputStream out = mOutStream;
            if (msg.what != 1 || out == null) {
                return;
            }
            try {
                out.write((byte[]) msg.obj);
                out.flush();
            } catch (IOException e) {
                L.e(e);
            }
        }
    }
}
