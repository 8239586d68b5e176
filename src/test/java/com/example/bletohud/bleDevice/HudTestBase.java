/*
 * Sets up each HUD test. It builds a named Robolectric device, a HudStandIn for it, a
 * BluetoothChatService whose connection callbacks append text to events, and a Sender on the
 * service's DataHandler. It stops the service after each test. Subclass @Before methods run after
 * setUpHud, and tests read events in order through next().
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.example.bletohud.HudStandIn;
import com.example.bletohud.bleDevice.byteBuilder.CommandBuilder;
import com.example.bletohud.bleDevice.log.RunningLog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Joins BluetoothChatService, Sender and Geter as a caller does, against the HUD stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HudTestBase {
    /**
     * A single queue takes both connection events and the subclasses' answer events. It is filled
     * from the connection thread and read on the test thread.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    protected BluetoothDevice device;
    protected HudStandIn hud;
    protected BluetoothChatService service;
    protected Sender sender;
    /**
     * Counts the HUD payloads that earlier sent calls already returned. After sent(2) it is 2, so
     * sent(1) asks for 3 payloads and returns the third.
     */
    private int received;

    @Before
    public void setUpHud() throws Exception {
        RunningLog.getInstance().setLogPath("target/log");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HUD");
        hud = new HudStandIn(device);
        service = new BluetoothChatService(new OnConnectListener() {
            @Override
            public void onConnectSuccess(String name) {
                events.add("success " + name);
            }

            @Override
            public void onConnectting(String name) {
                events.add("connecting " + name);
            }

            @Override
            public void onConnectFailed(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onConnectSuccessWithDevice(String mac, String name) {
                events.add("device " + mac + " " + name);
            }
        });
        service.isNewDevice = true;
        sender = new Sender(service, service.getDataHandler(), new CommandBuilder());
    }

    @After
    public void tearDownHud() {
        service.stop();
        // The listener field is static, so clearing it keeps one test's listener from receiving
        // another test's frames.
        BluetoothChatService.recevieDataListener = null;
    }

    protected String next() throws InterruptedException {
        // A timeout yields null, which fails the test with the message no event.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    protected void connect() throws InterruptedException {
        service.connect(device);
        // connect reports connecting at once, on the caller's thread. Success and then the device
        // address follow from the connection thread, in that order.
        assertEquals("connecting HUD", next());
        assertEquals("success HUD", next());
        assertEquals("device 00:11:22:33:44:55 HUD", next());
    }

    /**
     * Runs the queued messages and returns, as hex, the payloads that the HUD got since the last
     * call, expecting count of them.
     */
    protected String[] sent(int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> payloads = hud.payloads(received + count);
        // Requiring the exact count catches extra frames as well as missing ones.
        assertEquals(received + count, payloads.size());
        String[] hex = new String[count];
        for (int i = 0; i < count; i++) {
            hex[i] = AesUtil.parseByte2HexStr(payloads.get(received + i));
        }
        received += count;
        return hex;
    }

    protected String sent() throws InterruptedException {
        return sent(1)[0];
    }
}
