/*
 * Uses the library end to end as an app would. It connects a BluetoothChatService to HudStandIn,
 * queues four display frames through Sender and five queries through Geter, and prints each
 * answer. It then prints the command byte of every payload HudStandIn received. The connection and
 * the answers are awaited on latches with timeouts.
 */
package com.example.bletohud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.example.bletohud.bleDevice.BluetoothChatService;
import com.example.bletohud.bleDevice.Geter;
import com.example.bletohud.bleDevice.OnAbsConnectListener;
import com.example.bletohud.bleDevice.OnAbsGetDataListener;
import com.example.bletohud.bleDevice.Sender;
import com.example.bletohud.bleDevice.byteBuilder.CommandBuilder;
import com.example.bletohud.bleDevice.log.RunningLog;
import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: what an app does with the library, run with Robolectric as its host against the HUD
 * stand-in. Start it with: mvn test -Dtest=HudExample. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HudExample {

    @Test
    public void run() throws Exception {
        RunningLog.getInstance().setLogPath("target/example-log");

        // Robolectric's adapter gives a device for this address; the name set here is what the
        // connect callback prints.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HUD");
        // HudStandIn answers the queries from these fields: the firmware version, the speed rate,
        // the tyre list, and the OBD answer for the 010C request.
        HudStandIn hud = new HudStandIn(device);
        hud.firmwareVersion = "V2.1";
        hud.speedRate = 60;
        TPMS tyre = new TPMS();
        tyre.setPOS(0);
        tyre.setID(0x1234);
        tyre.setKPA(230);
        tyre.setTEMP(25);
        tyre.setVBAT(30);
        hud.tyres.add(tyre);
        hud.obdAnswers.put("010C", "1AF8");

        final CountDownLatch connected = new CountDownLatch(1);
        BluetoothChatService service = new BluetoothChatService(new OnAbsConnectListener() {
            @Override
            public void onConnectSuccess(String name) {
                System.out.println("connected to " + name);
                connected.countDown();
            }

            @Override
            public void onConnectFailed(String message) {
                System.out.println("connection failed: " + message);
            }
        });
        // True selects the new layout for the frames this service writes.
        service.isNewDevice = true;
        service.connect(device);
        // The result of await is ignored. If no connection is made within five seconds, the
        // example goes on anyway, and DataHandler drops every frame because it has no output
        // stream.
        connected.await(5, TimeUnit.SECONDS);

        // Sender and Geter share the service and its DataHandler, so both write through the one
        // connection.
        Sender sender = new Sender(service, service.getDataHandler(), new CommandBuilder());
        Geter geter = new Geter(service, service.getDataHandler(), new CommandBuilder());
        sender.sendText("Hello HUD", null);
        sender.sendTime(null);
        sender.sendNavigationInformationWithDirection(3, 150, "Left", "Main St", 3725, 12, 60, null);
        sender.sendLightAdjust(7, null);

        // Five, one for each query below.
        final CountDownLatch answers = new CountDownLatch(5);
        OnAbsGetDataListener printer = new OnAbsGetDataListener() {
            @Override
            public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {
                System.out.println("firmware: " + firmwareInfo.getVersion());
                answers.countDown();
            }

            @Override
            public void onGetHudLight(int level) {
                System.out.println("light level: " + level);
                answers.countDown();
            }

            @Override
            public void onGetSpeedRate(int rate) {
                System.out.println("speed rate: " + rate);
                answers.countDown();
            }

            @Override
            public void onGetTPMS(TPMS tpms) {
                System.out.println("tyre " + tpms.getPOS() + ": " + tpms.getKPA() + " kPa, "
                        + tpms.getTEMP() + " C, battery " + tpms.getVBAT());
                answers.countDown();
            }

            @Override
            public void unKnowData(String data) {
                System.out.println("OBD answer: " + data);
                answers.countDown();
            }
        };
        // Answers go to the listener set last, and all five queries pass the same printer, so
        // every answer reaches it. The OBD answer comes back under command byte 0x0B, which
        // onFrame does not parse, so it arrives through unKnowData as payload hex.
        geter.getHUDInfo(printer, null);
        geter.getLightLevel(printer, null);
        geter.getSpeedRate(printer, null);
        geter.getTPMSInfo(1, printer, null);
        geter.getOBDInfo("010C", printer, null);
        // An app's main looper runs by itself; Robolectric's runs when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        answers.await(5, TimeUnit.SECONDS);

        StringBuilder commands = new StringBuilder("the HUD got:");
        // Nine payloads: four from Sender and five from Geter. The first byte of each is its
        // command.
        for (byte[] payload : hud.payloads(9)) {
            commands.append(String.format(" %02X", payload[0] & 0xFF));
        }
        System.out.println(commands);
        // stop clears the socket before closing it, so the read thread's failure is not reported
        // through onConnectFailed.
        service.stop();
    }
}
