/*
 * Covers Entry once the link is up: notifications forwarded to Unity as the address plus hex, MPAS
 * replies, the target characteristic of each command, the delayed FTMS write, the app-settings
 * intent and the static hex helpers. Most tests start from connectEverything(), so every known
 * service is present and subscribed. They then compare the bytes Robolectric's gatt last wrote
 * with the value the characteristic now holds.
 */
package daldemex.magene.com.bletb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Live data, commands, the location setting and the hex helpers. */
public class EntryDeviceTest extends UnityTestBase {
    /**
     * UUID.fromString parses hex in either case, so these uppercase ids match however Entry spells
     * them. FEC_SECONDARY is a second service that holds the same FEC_WRITE characteristic.
     */
    static final String FEC = "6E40FEC1-B5A3-F393-E0A9-E50E24DCCA9E", FEC_SECONDARY = "669AA305-0C08-969E-E211-86AD5062675F";
    static final String FEC_READ = "6E40FEC2-B5A3-F393-E0A9-E50E24DCCA9E", FEC_WRITE = "6E40FEC3-B5A3-F393-E0A9-E50E24DCCA9E";
    static final String UART = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E", UART_READ = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
            UART_WRITE = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    static final String COMPUTER = "8CE5CC01-0A4D-11E9-AB14-D663BD873D93", COMPUTER_READ = "8CE5CC03-0A4D-11E9-AB14-D663BD873D93",
            COMPUTER_WRITE = "8CE5CC02-0A4D-11E9-AB14-D663BD873D93";

    /** A device with every service that Entry knows. */
    BluetoothGatt connectEverything() {
        // Every characteristic is present, so any command finds its target, though connect() still
        // advertises the device as a 180D heart-rate sensor.
        return connect(ADDRESS, service("1826", "2ad2", "2ad9"), service(FEC, FEC_READ, FEC_WRITE), service("1818", "2a63", WAHOO),
                service("1816", "2a5b"), service("180d", "2a37"), service("fff0", "fff1"), service(UART, UART_READ, UART_WRITE),
                service(COMPUTER, COMPUTER_READ, COMPUTER_WRITE), service(MPAS, MPAS_CHARACTERISTIC),
                service(IRAKE, IRAKE_HEART, IRAKE_DATA));
    }

    /**
     * Checking both the last written bytes and the characteristic's value catches a write of the
     * right bytes to the wrong characteristic.
     */
    static void assertWritten(BluetoothGatt gatt, String service, String characteristic, byte[] expected) {
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(expected, gatt.getService(uuid(service)).getCharacteristic(uuid(characteristic)).getValue());
    }

    @Test
    public void notificationsReachUnityUnderTheirNames() {
        BluetoothGatt gatt = connectEverything();
        // Each row's Unity method name is distinct, so sent() must hold exactly one payload per
        // row. COMPUTER_WRITE and the MPAS characteristic also forward notifications, each under
        // its own name.
        String[][] data = {{"1826", "2ad2", "OnFTMSIndoorBike"}, {FEC, FEC_READ, "OnFec"}, {"1818", "2a63", "OnPower"},
                {"1816", "2a5b", "OnCsc"}, {"180d", "2a37", "OnHeart"}, {"fff0", "fff1", "OnRunner1Data"},
                {UART, UART_READ, "OnDualData"}, {COMPUTER, COMPUTER_READ, "OnBikeComputer"},
                {COMPUTER, COMPUTER_WRITE, "OnDeviceLightInfo"}, {IRAKE, IRAKE_HEART, "OnIrakeHeartData"},
                {IRAKE, IRAKE_DATA, "OnIrakeDeviceData"}, {MPAS, MPAS_CHARACTERISTIC, "OnDeviceActive"}};
        for (String[] row : data) {
            // 0A1B2C goes in through hexStringToByteArray and must come back as the same uppercase
            // hex, after the address and a comma.
            notify(gatt, row[0], row[1], "0A1B2C");
            assertEquals(row[2], asList(ADDRESS + ",0A1B2C"), sent(row[2]));
        }
    }

    @Test
    public void mpasRepliesGiveStatusAndResult() {
        BluetoothGatt gatt = connectEverything();
        // Of these seven replies, exactly three produce both a status and a result, valued 1, 0, 0
        // in that order, while every reply is still forwarded raw as OnDeviceActive.
        for (String reply : new String[]{"0000020001", "0000020101", "0000020002", "0000010000", "0000010100", "0000010001", "00000200"}) {
            notify(gatt, MPAS, MPAS_CHARACTERISTIC, reply);
        }
        assertEquals(asList(ADDRESS + ",1", ADDRESS + ",0", ADDRESS + ",0"), sent("OnDeviceMPASStatus"));
        assertEquals(asList(ADDRESS + ",1", ADDRESS + ",0", ADDRESS + ",0"), sent("OnDeviceMPASResult"));
        assertEquals(7, sent("OnDeviceActive").size());
    }

    @Test
    public void commandsAreWrittenToTheirCharacteristics() {
        BluetoothGatt gatt = connectEverything();
        // Hex payloads are parsed to bytes, so A40901 is written as A4 09 01.
        entry.WriteCharaterictis(ADDRESS, "A40901");
        assertWritten(gatt, FEC, FEC_WRITE, new byte[]{(byte) 0xA4, 0x09, 0x01});
        entry.WriteCharaterictisWahoo(ADDRESS, "4201");
        assertWritten(gatt, "1818", WAHOO, new byte[]{0x42, 0x01});
        entry.WriteCharaterictisMPAS(ADDRESS, "3003");
        assertWritten(gatt, MPAS, MPAS_CHARACTERISTIC, new byte[]{0x30, 0x03});
        entry.SendBikeActivityMsg(ADDRESS, "0C02");
        assertWritten(gatt, MPAS, MPAS_CHARACTERISTIC, new byte[]{0x0C, 0x02});
        // SendUARTMsg writes the text's UTF-8 bytes instead of parsing hex; é takes two bytes, so
        // five characters become six bytes.
        entry.SendUARTMsg(ADDRESS, "héllo");
        assertWritten(gatt, UART, UART_WRITE, "héllo".getBytes(StandardCharsets.UTF_8));
        entry.SendBikeComputerMsg(ADDRESS, "0B01");
        assertWritten(gatt, COMPUTER, COMPUTER_WRITE, new byte[]{0x0B, 0x01});
        entry.SendIrakeHeartPacket(ADDRESS, "0E04");
        assertWritten(gatt, IRAKE, IRAKE_HEART, new byte[]{0x0E, 0x04});
        entry.SendIrakeDeviceDataPacket(ADDRESS, "0F05");
        assertWritten(gatt, IRAKE, IRAKE_DATA, new byte[]{0x0F, 0x05});
        // WriteCharacteristicFTMS first writes a single zero byte to 2ad9 and posts the command
        // itself to the main looper to run 300 ms later.
        entry.WriteCharacteristicFTMS(ADDRESS, "0564");
        assertWritten(gatt, "1826", "2ad9", new byte[]{0x00});
        // Idling 299 ms and then 1 ms pins the delay at exactly 300 ms: one millisecond short, the
        // zero byte is still the last write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertWritten(gatt, "1826", "2ad9", new byte[]{0x00});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertWritten(gatt, "1826", "2ad9", new byte[]{0x05, 0x64});
    }

    @Test
    public void fecWritesTakeThePrimaryServiceBeforeTheSecondary() {
        // Both services carry FEC_WRITE. The primary FEC service must win, and the secondary's
        // value stays null because nothing ever set it.
        BluetoothGatt both = connect(ADDRESS, service(FEC, FEC_WRITE), service(FEC_SECONDARY, FEC_WRITE));
        entry.WriteCharaterictis(ADDRESS, "A4");
        assertWritten(both, FEC, FEC_WRITE, new byte[]{(byte) 0xA4});
        assertNull(both.getService(uuid(FEC_SECONDARY)).getCharacteristic(uuid(FEC_WRITE)).getValue());

        // A second device that has only the secondary service shows that the secondary is used
        // when the primary is absent.
        BluetoothGatt secondary = connect("AA:BB:CC:DD:EE:02", service(FEC_SECONDARY, FEC_WRITE));
        entry.WriteCharaterictis("AA:BB:CC:DD:EE:02", "A5");
        assertWritten(secondary, FEC_SECONDARY, FEC_WRITE, new byte[]{(byte) 0xA5});
    }

    @Test
    public void nothingIsWrittenWithoutALinkOrTheCharacteristic() {
        // The MPAS service has no characteristic and IRAKE lacks IRAKE_DATA, so on ADDRESS every
        // command below has nothing to write to, and the second address has no link at all.
        BluetoothGatt gatt = connect(ADDRESS, service("180d", "2a37"), service(MPAS), service(IRAKE, IRAKE_HEART));
        // After connect the last write is a subscription descriptor value, so if that value is
        // unchanged, no command wrote anything.
        byte[] lastSubscription = shadowOf(gatt).getLatestWrittenBytes();
        for (String address : new String[]{ADDRESS, "AA:BB:CC:DD:EE:02"}) {
            entry.WriteCharaterictis(address, "01");
            entry.WriteCharacteristicFTMS(address, "01");
            entry.WriteCharaterictisWahoo(address, "01");
            entry.WriteCharaterictisMPAS(address, "01");
            entry.SendUARTMsg(address, "01");
            entry.SendBikeComputerMsg(address, "01");
            entry.SendBikeActivityMsg(address, "01");
            entry.SendIrakeDeviceDataPacket(address, "01");
        }
        // Waiting 300 ms lets any delayed FTMS write run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(lastSubscription, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void openLocationSettingShowsTheAppsDetails() {
        entry.OpenLocationSetting();
        // Entry starts the activity that setUpUnity registered as UnityPlayer.currentActivity, so
        // Robolectric records the intent there.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void hexHelpers() {
        // Each byte becomes two uppercase digits, with 0xFF read as unsigned, and parsing accepts
        // either case.
        assertEquals("0AFF", Entry.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, 0x1F}, Entry.hexStringToByteArray("0a1F"));
        // This fixes the exact output for the bytes 00 20 with 2, guarding the function's output
        // format.
        assertEquals("0000010000", Entry.analysisFitnessMachineType(new byte[]{0x00, 0x20}, 2));
    }
}
