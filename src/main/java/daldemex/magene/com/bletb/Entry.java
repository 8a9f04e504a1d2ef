/*
 * Bridges Android Bluetooth LE to a Unity scene. Unity calls the public methods to scan, connect
 * and write, and results go back as UnityPlayer.UnitySendMessage calls to the GameObject named by
 * UNITY_OBJ. A scan runs with no OS-level filters: mScanCallback parses each advertisement, keeps
 * devices that match filterUUIDs and the rules for scanType, and resends the whole discovered list
 * for each device it keeps. Connect opens a GATT link. mGattCallback then discovers services,
 * enables notifications one descriptor at a time through a per-address queue, reads the
 * device-information strings, and then runs the MPAS step or the FTMS feature read. The
 * address-keyed maps availiableDevices, deviceInfos, connectedDevices and connectedGatt are the
 * state these paths share, and BLETBInit must run first because it sets bleAdapter.
 */
package daldemex.magene.com.bletb;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class Entry {

    /**
     * Target GameObject for every UnitySendMessage call; the String fields after it are method
     * names called on that object. They are public and not final, so a caller can change them
     * before messages start flowing. Most payloads begin with the device address, followed by a
     * comma and the data.
     */
    public String UNITY_OBJ = "__BLEBridge";

    public String UNITY_DATA = "OnData";

    public String UNITY_FTMS_INDOOR_BIKE = "OnFTMSIndoorBike";
    public String UNITY_FTMS_INDOOR_BIKE_FITNESS_MACHINE_FEATURE = "OnFTMSMachineFeature";

    public String UNITY_DATA_POWER = "OnPower";
    public String UNITY_DATA_FEC = "OnFec";
    public String UNIYT_DATA_HEART = "OnHeart";
    public String UNITY_DATA_CSC = "OnCsc";
    public String UNITY_DATA_DUAL = "OnDualData";

    public String UNITY_BIKE_COMPUTER = "OnBikeComputer";
    public String UNITY_DATA_SN = "OnDeviceInfoSn";
    public String UNITY_DATA_MANU = "OnDeviceInfoManu";
    public String UNITY_DATA_MODE = "OnDeviceInfoMode";

    public String UNITY_RUNNER1_DATA = "OnRunner1Data";

    /**
     * The UNITY_SUPPORT_* names are sent with only the device address while __consume_notify_queue
     * walks the subscription queue, so Unity learns which data streams a connected device offers.
     */
    public String UNITY_SUPPORT_RUNNER1 = "OnDeviceSupportRunner1";
    public String UNITY_SUPPORT_FTMS = "OnDeviceSupportFTMS";
    public String UNITY_SUPPORT_FEC = "OnDeviceSupportFEC";
    public String UNITY_SUPPORT_POWER = "OnDeviceSupportPower";
    public String UNITY_SUPPORT_CSC = "OnDeviceSupportCSC";
    public String UNITY_SUPPORT_HEART = "OnDeviceSupportHeart";
    public String UNITY_WAHOO_DEVICE = "OnDeviceSupportWahoo";
    public String UNITY_MPAS_STATUS = "OnDeviceMPASStatus";
    public String UNITY_MPAS_RESULT = "OnDeviceMPASResult";

    /**
     * Adapter and scan state messages carry an empty string as payload.
     */
    public String UNITY_BLE_STATUS_OFF = "OnBleStatusDisable";
    public String UNITY_BLE_STATUS_ON = "OnBleStatusEnable";
    public String UNITY_BLE_SCAN_ON = "OnBleScanning";
    public String UNITY_BLE_SCAN_OFF = "OnBleScanOff";
    public String UNITY_BLE_DISCOVER = "OnBleDiscover";

    public String UNITY_DEVICE_CONNECT_START = "OnDeviceConnectionStatusStart";
    /**
     * Sent from onConnectionStateChange when a link drops and from Disconnect, each time with the
     * address alone.
     */
    public String UNITY_DEVICE_CONNECT_FAIL = "OnDeviceConnectionStatusFail";
    public String UNITY_DEVICE_CONNECT_SUCCESS = "OnDeviceConnectionStatusSuccess";

    public String UNITY_IRAKE_HEART_DATA = "OnIrakeHeartData";
    public String UNITY_IRAKE_DEVICE_DATA = "OnIrakeDeviceData";

    public String  UNITY_DEVICE_INFO= "OnDeviceLightInfo";
    public String  UNITY_DEVICE_ACTIVE = "OnDeviceActive";
    /**
     * The 16-bit Bluetooth SIG services are written out on the Bluetooth base UUID. The scan
     * parser builds the same form from advertised 16- and 32-bit values, which lets UUID.equals
     * match them.
     */
    private UUID FTMS_SERVICE = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_INDOOR_BIKE_CHARACTERISTIC = UUID.fromString("00002AD2-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_CONTROL_POINT_CHARACTERISTIC = UUID.fromString("00002AD9-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_FITNESS_MACHINE_FEATURE = UUID.fromString("00002ACC-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_RESISTANCE_TARGET_SETTING_CHARACTERISTIC = UUID.fromString("00002AD6-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_POWER_TARGET_SETTING_CHARACTERISTIC = UUID.fromString("00002AD8-0000-1000-8000-00805f9b34fb");

    /**
     * Both FEC service UUIDs are handled alike: both are subscribed for FEC_READ_CHARACTERISTIC,
     * both mark a device as a trainer in scan classification, and WriteCharaterictis tries
     * FEC_SERVICE before FEC_SERVICE_SEC.
     */
    private UUID FEC_SERVICE = UUID.fromString("6E40FEC1-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID FEC_SERVICE_SEC = UUID.fromString("669AA305-0C08-969E-E211-86AD5062675F");

    private UUID WAHOO_UPGRADE_UUID = UUID.fromString("a026ee01-0a7d-4ab3-97fa-f1500f9feb8b");
    /**
     * Looked up inside POWER_SERVICE rather than a service of its own. Finding it there makes
     * onServicesDiscovered send UNITY_SUPPORT_FEC and UNITY_WAHOO_DEVICE, and
     * WriteCharaterictisWahoo writes to it.
     */
    private UUID WAHOO_CONTROL_CHARACTERISTIC = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b");

    private UUID FEC_READ_CHARACTERISTIC = UUID.fromString("6E40FEC2-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID FEC_WRITE_CHARACTERISTIC = UUID.fromString("6E40FEC3-B5A3-F393-E0A9-E50E24DCCA9E");

    private UUID POWER_SERVICE = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    private UUID POWER_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");

    private UUID SPEED_AND_CADANCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private UUID SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    private UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private UUID HEART_RATE_MESUREMENT_CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Notifications on the read characteristic reach Unity as UNITY_DATA_DUAL in hex. SendUARTMsg
     * writes the write characteristic as UTF-8 text, not as hex-decoded bytes.
     */
    private UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID UART_SERVICE_READ_CHARACTERISTIC = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID UART_SERVICE_WRITE_CHARACTERISTIC = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Both bike computer characteristics are subscribed. Notifications from the read one go out as
     * UNITY_BIKE_COMPUTER, and those from the write one go out as UNITY_DEVICE_INFO.
     */
    private UUID BIKE_COMPUTER_SERVICE = UUID.fromString("8CE5CC01-0A4D-11E9-AB14-D663BD873D93");
    private UUID BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC = UUID.fromString("8CE5CC03-0A4D-11E9-AB14-D663BD873D93");
    private UUID BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC = UUID.fromString("8CE5CC02-0A4D-11E9-AB14-D663BD873D93");

    private UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private UUID BATTERY_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Used as a service UUID in two places: the default scan filter and the subscription to
     * RUNNER1_CADENCE_READ.
     */
    private UUID RUNNER1_CADENCE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID RUNNER1_CADENCE_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * These characteristics are read once, after subscriptions finish, in the order SN, MANU,
     * MODE. getNextDIUUID and onCharacteristicRead drive the sequence.
     */
    private UUID DI_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private UUID DI_SN_CHARACTERISTIC_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private UUID DI_MANU_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private UUID DI_MODE_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * The MPAS characteristic is subscribed, then written with a fixed two-byte request after the
     * device-information reads. Its notifications are parsed in onCharacteristicChanged.
     */
    private UUID MPAS_SERVICE = UUID.fromString("8ce5ee01-0a4d-11e9-ab14-d663bd873d93");
    private UUID MPAS_CHARACTERISTIC_UUID = UUID.fromString("8ce5ee02-0a4d-11e9-ab14-d663bd873d93");

    /**
     * Both Irake characteristics are enabled with indications rather than notifications in
     * __consume_notify_queue.
     */
    private UUID IRAKE_SERVICE = UUID.fromString("59554C55-8000-6666-8888-4D4552414348");
    private UUID IRAKE_HEART_CHARACTERISTIC_UUID = UUID.fromString("59554C55-0000-6666-8888-4D4552414348");
    private UUID IRAKE_DATA_CHARACTERISTIC_UUID = UUID.fromString("59554C55-0001-6666-8888-4D4552414348");

    /**
     * Set by BLETBInit. Until then bleAdapter is null, which isBleEnable treats as disabled, so
     * scans do not start.
     */
    private BluetoothManager bleMan;
    private BluetoothAdapter bleAdapter;

    /**
     * Devices the scan has accepted since the last StartScan, keyed by address. StartScan and
     * StopScan clear it, and Connect ignores any address not in it, so after a scan is stopped a
     * device must be seen again before it can be connected.
     */
    private ConcurrentHashMap<String, BluetoothDevice> availiableDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Per-address comma-separated advertisement details built by the scan callback. Clearing
     * availiableDevices does not clear this map. An entry is overwritten when its device is seen
     * again, and entries are read only for addresses still in availiableDevices.
     */
    private ConcurrentHashMap<String, String> deviceInfos = new ConcurrentHashMap<String, String>();
    /**
     * Addresses that Connect has opened; a second Connect for the same address returns early.
     */
    private ConcurrentHashMap<String, BluetoothDevice> connectedDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Open GATT clients by address. An entry here marks a link the app still wants:
     * onConnectionStateChange reconnects only while the entry exists, and every write method looks
     * its client up here.
     */
    private ConcurrentHashMap<String, BluetoothGatt> connectedGatt = new ConcurrentHashMap<String, BluetoothGatt>();

    /**
     * Set when a scan starts; cleared by StopScan and by the adapter-off receiver. The scan
     * callback drops results while it is false, so results that arrive after StopScan are ignored.
     */
    private boolean isScanning = false;
    /**
     * Runs for every advertisement of the unfiltered scan and decides in code whether to keep the
     * device. A kept device is stored, and the full list is then sent to Unity.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice btDevice = result.getDevice();
            // Devices without an address or a name are skipped; the list builder below also skips
            // nameless entries.
            if(isScanning && btDevice.getAddress() != null && btDevice.getName() != null && !btDevice.getAddress().isEmpty()) {
                ScanRecord record = result.getScanRecord();
                if(record == null) {
                    return;
                }

                ArrayList<UUID> matchUUIDs = new ArrayList<UUID>();
                ArrayList<UUID> serviceUUIDs = new ArrayList<UUID>();
                try {
                    // First pass: walks the advertising structures, each one a length byte, a type
                    // byte and data. Multi-byte values are read little-endian, as Bluetooth sends
                    // them.
                    ByteBuffer buf = (ByteBuffer.wrap(result.getScanRecord().getBytes())).order(ByteOrder.LITTLE_ENDIAN);
                    while (buf.remaining() > 2) {
                        // The length counts the type byte plus the data; a zero length marks the
                        // padding after the last structure.
                        byte length = buf.get();
                        if (length == 0) break;

                        byte type = buf.get();
                        // From here length holds only the data byte count, which the UUID loops
                        // use up and the skip step below relies on.
                        length -= 1;
                        switch (type) {
                            case 0x02: // Partial list of 16-bit UUIDs
                            case 0x03: // Complete list of 16-bit UUIDs
                            case 0x14: // List of 16-bit Service Solicitation UUIDs
                                while (length >= 2) {
                                    // A 16-bit value sent as bytes 26 18 reads as 0x1826 and
                                    // becomes 00001826-0000-1000-8000-00805f9b34fb, which equals
                                    // FTMS_SERVICE.
                                    serviceUUIDs.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                                    length -= 2;
                                }
                                break;

                            case 0x04: // Partial list of 32 bit service UUIDs
                            case 0x05: // Complete list of 32 bit service UUIDs
                                while (length >= 4) {
                                    serviceUUIDs.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getInt())));
                                    length -= 4;
                                }
                                break;

                            case 0x06: // Partial list of 128-bit UUIDs
                            case 0x07: // Complete list of 128-bit UUIDs
                            case 0x15: // List of 128-bit Service Solicitation UUIDs
                                while (length >= 16) {
                                    // A 128-bit UUID arrives least significant byte first, so the
                                    // first little-endian long is the low half and the second is
                                    // the high half.
                                    long lsb = buf.getLong();
                                    long msb = buf.getLong();
                                    serviceUUIDs.add(new UUID(msb, lsb));
                                    length -= 16;
                                }
                                break;

                            default:
                                break;
                        }

                        // Skips types not parsed above, and any leftover bytes too few to form a
                        // whole UUID, so the buffer stays aligned on the next structure.
                        if (length > 0) {
                            buf.position(buf.position() + length);
                        }
                    }

                    // A record with no service UUIDs, or one that makes the parser throw, is
                    // dropped without a message.
                    if(serviceUUIDs.isEmpty()) return;
                } catch(Exception ex) {
                    return;
                }

                // Each pair of equal advertised and filter UUIDs adds one entry to matchUUIDs, so
                // a service listed twice appears twice. A single match is enough to continue.
                boolean matched = false;
                for (UUID serviceUUID : serviceUUIDs) {
                    for (UUID filter : filterUUIDs) {
                        if(serviceUUID.equals(filter)) {
                            matched = true;
                            matchUUIDs.add(filter);
                        }
                    }
                }
                if(!matched) return;

                //干扰设备去除
                if(scanType == 0 && matchUUIDs.size() == 1 && matchUUIDs.get(0).equals(POWER_SERVICE)) {
                    // In an FEC scan (scanType 0) where the power service was the only match, the
                    // device is kept only if its lower-cased name contains kickr.
                    String name = btDevice.getName().toLowerCase();
                    if(name.contains("kickr")) {
                        //go on , Kickr build in FTMS
                    } else {
                        //other FTMS device
                        return;
                    }
                } else if(scanType == 1) { //power scan: skip FEC devices
                    // A power scan (scanType 1) drops any device that also advertises either FEC
                    // service.
                    for (UUID uuid : serviceUUIDs) {
                        if(uuid.equals(FEC_SERVICE) || uuid.equals(FEC_SERVICE_SEC)) {
                            return;
                        }
                    }
                }

                // Capability flags, each 0 or 1, later packed into the deviceType bit mask.
                int CyclingPower = 0x00000000, MiBand = 0, PowerMeter = 0, CanSpeed = 0, CanHeart = 0, Indoor = 0;
                byte[] manufactureData = null;
                byte[] serviceData = null;
                byte[] scanRecord = record.getBytes();
                // Second pass over the raw bytes, this time for manufacturer-specific data (type
                // 0xFF) and service data (type 0x16). If a type appears twice, the later copy
                // wins.
                for (int scanRecordIndex = 0; scanRecordIndex < scanRecord.length; ) {
                    byte fieldLength = scanRecord[scanRecordIndex++];
                    // Stops at a zero or negative length byte, or when the record ends right after
                    // a length byte.
                    if (fieldLength <= 0 || scanRecordIndex >= scanRecord.length) break;
                    byte fieldName = scanRecord[scanRecordIndex++];
                    if (fieldName == 0) break;

                    if((fieldName & 0xFF) == 0xFF) { //Manufacture
                        // The copy leaves out the length and type bytes. Arrays.copyOfRange pads
                        // with zeros if the field claims more bytes than remain.
                        manufactureData = Arrays.copyOfRange(scanRecord, scanRecordIndex, scanRecordIndex + fieldLength - 1);
                    }

                    if((fieldName & 0xFF) == 0x16) { //Service Data
                        serviceData = Arrays.copyOfRange(scanRecord, scanRecordIndex, scanRecordIndex + fieldLength - 1);
                    }

                    // fieldLength includes the type byte already read, hence the minus one.
                    scanRecordIndex += fieldLength - 1;
                }

                int company = 0, deviceID = 0, cadGear = 0;
                int reserveByte = 0;
                int batteryState = 0, ant = 0, otherState = 0;
                // Manufacturer data of at least 12 bytes is read at fixed offsets: company at 2-3,
                // cadGear at 4-5, reserveByte at 6, deviceID at 7-8 (16-bit values little-endian),
                // then battery, ant and otherState at 9, 10 and 11. Shorter data leaves all of
                // these at 0.
                if(manufactureData != null) {
                    if(manufactureData.length >= 12) {
                        try {
                            // wrap(array, offset, length) starts the buffer at offset, so getShort
                            // reads the two bytes found there. Bytes 0x34 0x12 give 0x1234, which
                            // the mask turns into the unsigned value 4660.
                            ByteBuffer byteBuffer = ByteBuffer.wrap(manufactureData, 2, 2).order(ByteOrder.LITTLE_ENDIAN);
                            company = (byteBuffer.getShort() & 0xFFFF);

                            byteBuffer = ByteBuffer.wrap(manufactureData, 7, 2).order(ByteOrder.LITTLE_ENDIAN);
                            deviceID = (byteBuffer.getShort() & 0xFFFF);

                            byteBuffer = ByteBuffer.wrap(manufactureData, 4, 2).order(ByteOrder.LITTLE_ENDIAN);
                            cadGear = (byteBuffer.getShort() & 0xFFFF);

                            reserveByte = (ByteBuffer.wrap(manufactureData, 6, 1).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF);

                            batteryState = (ByteBuffer.wrap(manufactureData, 9, 1).get() & 0xFF);
                            ant = (ByteBuffer.wrap(manufactureData, 10, 1).get() & 0xFF);
                            otherState = (ByteBuffer.wrap(manufactureData, 11, 1).get() & 0xFF);
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // In an FEC scan, an FTMS device that sends service data must pass the indoor-bike
                // check below; a device without service data skips the check.
                if(serviceData != null && scanType == 0 && matchUUIDs.contains(FTMS_SERVICE)) {
                    //如果希望获取outside的FTMS设备, 停用此处
                    if(isOutsideFTMS(btDevice.getName())) {
                        return;
                    }
                    //判断是否支持FTMS_INDOOR_BIKE
                    if(serviceData.length < 5) {
                        return;
                    }
                    // The two feature bytes come from service data offsets 4 and 3, higher offset
                    // first, in the order analysisFitnessMachineType expects.
                    byte[] machineFeature = new byte[2];
                    machineFeature[0] = serviceData[4];
                    machineFeature[1] = serviceData[3];

                    // Example: bytes {0x00, 0x20} give "0000" + "100000" = "0000100000". Reversed,
                    // that is "0000010000", whose character 5 is '1', so the device is kept.
                    String machineBinary = analysisFitnessMachineType(machineFeature, 2);
                    // Two bytes produce at least 8 characters, so index 5 always exists.
                    char mb = machineBinary.charAt(5);
                    if(mb != '1') {
                        return;
                    }
                }

                boolean isIrakeFTMS = isIrakeDeviceFTMS(btDevice.getName());
                // In a type 5 scan, an FTMS device with service data is kept only if it passes the
                // Irake name check, has a name on the outside or C2 lists, or has a deviceID on
                // the inside list.
                if(scanType == 5 && matchUUIDs.contains(FTMS_SERVICE) && !isIrakeFTMS && serviceData != null) {
                    if(!isOutsideFTMS(btDevice.getName()) && !isInsideFTMS(deviceID) && !isC2(btDevice.getName())) {
                        return;
                    }
                }

                // These manufacturer device IDs set MiBand and CyclingPower, and set CanSpeed only
                // when that service is advertised; the device's other services are not examined.
                // deviceID 85 sets only the indoor flag.
                if(deviceID == 81 || deviceID == 83 || deviceID == 84 || deviceID == 86 || deviceID == 576 || deviceID == 577 || deviceID == 268) {
                    MiBand = 1;
                    CyclingPower = 1;
                    for (UUID uuid : serviceUUIDs) {
                        if(uuid.equals(SPEED_AND_CADANCE_SERVICE)) CanSpeed = 1;
                    }
                }  else if(deviceID == 85) {
                    Indoor = 1;
                } else {
                    // Any other device is classified from its advertised services.
                    for (UUID uuid : serviceUUIDs) {
                        if(uuid.equals(FEC_SERVICE) || uuid.equals(FEC_SERVICE_SEC) || uuid.equals(FTMS_SERVICE)) CyclingPower = 1;
                        if(uuid.equals(POWER_SERVICE)) {
                            // A power service counts as a trainer rather than a power meter when
                            // the name contains kickr or FTMS is also advertised.
                            if(btDevice.getName().toLowerCase().contains("kickr") || serviceUUIDs.contains(FTMS_SERVICE)) {
                                CyclingPower = 1;
                            }  else {
                                PowerMeter = 1;
                            }
                        }

                        if(uuid.equals(SPEED_AND_CADANCE_SERVICE)) CanSpeed = 1;
                        if(uuid.equals(HEART_RATE_SERVICE)) CanHeart = 1;

                        // Only FTMS devices on the outside, Irake or C2 name lists get the indoor
                        // flag; other FTMS devices carry CyclingPower alone.
                        if(uuid.equals(FTMS_SERVICE)) {
                            //此FTMS_INDOOR_BIKE, 需要控制，单独处理
                            if (isOutsideFTMS(btDevice.getName())) {
                                Indoor = 1;
                            } else if(isIrakeDeviceFTMS(btDevice.getName())) {
                                Indoor = 1;
                            } else if(isC2(btDevice.getName())) {
                                Indoor = 1;
                            }
                        }
                    }
                }

                // Bit mask reported to Unity: 1 trainer, 2 power, 4 speed/cadence, 8 heart, 16 indoor
                int deviceType = CyclingPower | (PowerMeter << 1) | (CanSpeed << 2) | (CanHeart << 3) | ((MiBand | Indoor) << 4);

                // A device with CyclingPower, CanSpeed and MiBand set reports deviceType 1 | 4 |
                // 16 = 21. The signal strength comes from this one result.
                int rssi = result.getRssi();
                // Keying by address makes a repeat advertisement refresh the entry instead of
                // duplicating it.
                availiableDevices.put(btDevice.getAddress(), btDevice);
                // The info fields, in order, are deviceID, cadGear, reserveByte, rssi, deviceType,
                // batteryState, ant, otherState and company. For example, a heart monitor with no
                // manufacturer data gives 0,0,0,-60,8,0,0,0,0.
                StringBuilder builder = new StringBuilder();
                builder.append(deviceID);
                builder.append(",");
                builder.append(cadGear);
                builder.append(",");
                builder.append(reserveByte);
                builder.append(",");
                builder.append(rssi);
                builder.append(",");
                builder.append(deviceType);   //5
                builder.append(",");
                builder.append(batteryState);   //6
                builder.append(",");
                builder.append(ant);    //7
                builder.append(",");
                builder.append(otherState); //8
                builder.append(",");
                builder.append(company);    //9
                deviceInfos.put(btDevice.getAddress(), builder.toString());

                // The whole known list is rebuilt for each accepted result as address,name,info;
                // entries, so Unity receives a full snapshot rather than a change.
                StringBuilder strBuilder = new StringBuilder();
                Iterator<Map.Entry<String, BluetoothDevice>> iter = availiableDevices.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, BluetoothDevice> entry = iter.next();
                    String key = entry.getKey();
                    BluetoothDevice val = entry.getValue();
                    if(val.getAddress() == null || val.getAddress().isEmpty() || val.getName() == null || val.getName().isEmpty()) continue;
                    strBuilder.append(val.getAddress());
                    strBuilder.append(",");
                    strBuilder.append(val.getName());
                    strBuilder.append(",");
                    strBuilder.append(deviceInfos.get(key));
                    strBuilder.append(";");
                }
                Log.i("deviceInfo", strBuilder.toString());
                // Sent once for each accepted advertisement, so a busy scan produces many
                // messages.
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_DISCOVER, strBuilder.toString());
            }
        }
    };

    /**
     * BLETBInit registers this receiver for adapter state broadcasts. When Bluetooth goes off, it
     * resets scan and connection state, so later StartScan and Connect calls begin from scratch.
     */
    private BroadcastReceiver statusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // isEnabled is true only in the fully-on state, so the turning-on and turning-off
            // broadcasts also take this branch.
            if(!isBleEnable()) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_OFF, "");
                isScanning = false;

                // Closes every GATT client and clears both connection maps. No per-device failure
                // message is sent here, and availiableDevices is kept.
                for (Map.Entry<String, BluetoothGatt> entry: connectedGatt.entrySet()) {
                    if(entry.getValue() == null) continue;
                    entry.getValue().close();
                }
                connectedGatt.clear();
                connectedDevices.clear();
            } else {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
            }
        }
    };

    /**
     * One callback instance serves every connection; per-device progress is kept by address in
     * queueMap.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // One pending descriptor write: the gatt, service, characteristic and descriptor, plus
        // whether to enable notification locally first.
        class __QueueItem {
            BluetoothGatt gatt;
            UUID sid;
            UUID cid;
            UUID did;
            boolean setLocal;
        }

        // Per-address queues of descriptor writes. onServicesDiscovered creates each queue, and
        // __consume_notify_queue removes it once it is empty.
        private ConcurrentHashMap<String, ArrayBlockingQueue<__QueueItem>> queueMap = new ConcurrentHashMap<String, ArrayBlockingQueue<__QueueItem>>();

        // Appends one item. add throws when the queue already holds 50 items; the item is then
        // logged and dropped.
        private void __added_to_notify_queue(BluetoothGatt gatt, UUID sid, UUID cid, UUID did, boolean setLocal, ArrayBlockingQueue<__QueueItem> queue) {
            __QueueItem item = new __QueueItem();
            item.cid = cid;
            item.sid = sid;
            item.did = did;
            item.setLocal = setLocal;
            item.gatt = gatt;
            try {
                queue.add(item);
            } catch (Exception ex) {
                Log.e("ADD TO QUEUE FAIL", "NEED TO ADJUST MAX SIZE");
            }
        }

        // Returns the device-information characteristic that follows SN or MANU. MODE or any other
        // UUID gives null, which ends the chain.
        UUID getNextDIUUID(UUID uuid) {
            if(uuid.equals(DI_SN_CHARACTERISTIC_UUID)) {
                return DI_MANU_CHARACTERISTIC_UUID;
            } else if(uuid.equals(DI_MANU_CHARACTERISTIC_UUID)) {
                return DI_MODE_CHARACTERISTIC_UUID;
            }
            return null;
        }

        // Reads the given device-information characteristic, and onCharacteristicRead asks for the
        // next one. A missing characteristic is skipped by recursing to its successor; a missing
        // service or the end of the chain hands over to IssueMPASRequest.
        @SuppressLint("MissingPermission")
        private void IssueDeviceRequest(BluetoothGatt gatt, UUID characteristicUUID) {
            boolean needIssueMPAS = false;
            BluetoothGattService diService = gatt.getService(DI_SERVICE_UUID);
            if(diService != null) {
                BluetoothGattCharacteristic diCharacter = diService.getCharacteristic(characteristicUUID);
                if (diCharacter != null) {
                    // Only one read is issued at a time, because Android's GATT client serves one
                    // request at a time; the chain resumes in onCharacteristicRead.
                    gatt.readCharacteristic(diCharacter);
                } else {
                    UUID nextCharacteristicUUID = getNextDIUUID(characteristicUUID);
                    if(nextCharacteristicUUID != null) {
                        IssueDeviceRequest(gatt, nextCharacteristicUUID);
                    } else {
                        needIssueMPAS = true;
                    }
                }
            } else {
                needIssueMPAS = true;
            }

            if(needIssueMPAS) {
                IssueMPASRequest(gatt);
            }
        }

        // Starts the MPAS step by writing a fixed two-byte request when the characteristic exists.
        // Otherwise it reports MPAS as not needed (0) and reads the FTMS feature instead.
        @SuppressLint("MissingPermission")
        private void IssueMPASRequest(BluetoothGatt gatt) {
            BluetoothGattService mpasService = gatt.getService(MPAS_SERVICE);
            if(mpasService != null) {
                BluetoothGattCharacteristic mpasCharacter = mpasService.getCharacteristic(MPAS_CHARACTERISTIC_UUID);
                if (mpasCharacter != null) {
                    // Any reply arrives as an MPAS notification and is parsed in
                    // onCharacteristicChanged.
                    mpasCharacter.setValue(new byte[]{0x30, 0x02});
                    gatt.writeCharacteristic(mpasCharacter);
                } else {
                    onMPASNeeded(gatt.getDevice().getAddress(), false);
                    FTMSRead(gatt);
                }
            } else {
                onMPASNeeded(gatt.getDevice().getAddress(), false);
                FTMSRead(gatt);
            }
        }

        // Reads the fitness machine feature when FTMS is present; the value reaches Unity from
        // onCharacteristicRead. Without FTMS, nothing more is requested.
        @SuppressLint("MissingPermission")
        private void FTMSRead(BluetoothGatt gatt) {
            BluetoothGattService ftmsService = gatt.getService(FTMS_SERVICE);
            if(ftmsService != null) {
                BluetoothGattCharacteristic fmf = ftmsService.getCharacteristic(FTMS_FITNESS_MACHINE_FEATURE);
                if (fmf != null) {
                    gatt.readCharacteristic(fmf);
                }
            }
        }

        // Takes one queued item and writes its descriptor. onDescriptorWrite calls back here, so
        // descriptor writes run one after another and never overlap.
        @SuppressLint("MissingPermission")
        private void __consume_notify_queue(BluetoothGatt gatt, ArrayBlockingQueue<__QueueItem> queue) {
            __QueueItem nowItem = queue.poll();
            // An empty queue ends subscription. The map entry is removed so that later descriptor
            // completions do not restart it, and the device-information reads begin.
            if (nowItem == null) {
                queueMap.remove(gatt.getDevice().getAddress());
                IssueDeviceRequest(gatt, DI_SN_CHARACTERISTIC_UUID);
                return;
            }
            BluetoothGattService service = nowItem.gatt.getService(nowItem.sid);
            // Returning without a write means no onDescriptorWrite follows to poll the next item.
            if (service == null) return;

            BluetoothGattCharacteristic character = service.getCharacteristic(nowItem.cid);
            if(character == null) return;
            // A support message is sent for each polled item, so a characteristic with several
            // descriptors reports its support once per descriptor.
            if(character.getUuid().equals(FTMS_INDOOR_BIKE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FTMS,  nowItem.gatt.getDevice().getAddress());
            } else if (character.getUuid().equals(FEC_READ_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FEC,  nowItem.gatt.getDevice().getAddress());
            } else if (character.getUuid().equals(POWER_MEASUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_POWER,  nowItem.gatt.getDevice().getAddress());
            } else if (character.getUuid().equals(SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_CSC,  nowItem.gatt.getDevice().getAddress());
            } else if (character.getUuid().equals(HEART_RATE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_HEART,  nowItem.gatt.getDevice().getAddress());
            }
            else if (character.getUuid().equals(RUNNER1_CADENCE_READ)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_RUNNER1,  nowItem.gatt.getDevice().getAddress());
            }

            // setCharacteristicNotification changes only local delivery, so it is called once, for
            // the first descriptor of each characteristic.
            if(nowItem.setLocal) {
                nowItem.gatt.setCharacteristicNotification(character, true);
            }
            // Every descriptor of the characteristic was queued, and each one found here is
            // written with an enable value.
            BluetoothGattDescriptor descriptor = character.getDescriptor(nowItem.did);
            if(descriptor == null) return;
            // The FTMS control point and both Irake characteristics get indication; the rest get
            // notification.
            if(character.getUuid().equals(FTMS_CONTROL_POINT_CHARACTERISTIC)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else if(character.getUuid().equals(IRAKE_HEART_CHARACTERISTIC_UUID)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else if(character.getUuid().equals(IRAKE_DATA_CHARACTERISTIC_UUID)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            // Completion arrives in onDescriptorWrite, which polls the next item.
            nowItem.gatt.writeDescriptor(descriptor);
        }

        // Handles the device-information chain and the one-off reads. Device-information values
        // are decoded as UTF-8 and sent as address,text, while the other values go out as
        // address,HEX.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            // A rejected read carries no value: nothing is sent for it, and the device-information
            // chain goes on.
            boolean read = status == BluetoothGatt.GATT_SUCCESS;
            if(characteristic.getUuid().equals(DI_SN_CHARACTERISTIC_UUID)) {
                if(read) {
                    String snStr = new String(data, Charset.forName("UTF-8"));
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_SN,  gatt.getDevice().getAddress() + "," + snStr);
                }
                IssueDeviceRequest(gatt, DI_MANU_CHARACTERISTIC_UUID);
            } else if(characteristic.getUuid().equals(DI_MANU_CHARACTERISTIC_UUID)) {
                if(read) {
                    String manuStr = new String(data, Charset.forName("UTF-8"));
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_MANU, gatt.getDevice().getAddress() + "," + manuStr);
                }
                IssueDeviceRequest(gatt, DI_MODE_CHARACTERISTIC_UUID);
            } else if(characteristic.getUuid().equals(DI_MODE_CHARACTERISTIC_UUID)) {
                if(read) {
                    String modeStr = new String(data, Charset.forName("UTF-8"));
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_MODE, gatt.getDevice().getAddress() + "," + modeStr);
                }
                // getNextDIUUID has no successor for MPAS_CHARACTERISTIC_UUID, so unless the
                // device-information service holds that characteristic, this step falls through to
                // IssueMPASRequest.
                IssueDeviceRequest(gatt, MPAS_CHARACTERISTIC_UUID);
            } else if(!read) {
                // A rejected read of the machine feature or an Irake characteristic ends here.
            } else if(characteristic.getUuid().equals(FTMS_FITNESS_MACHINE_FEATURE)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_FTMS_INDOOR_BIKE_FITNESS_MACHINE_FEATURE,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if(IRAKE_HEART_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_HEART_DATA,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if(IRAKE_DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_DEVICE_DATA,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
        }

        // On connect, service discovery starts and success is reported at once, before any
        // services are known. On disconnect, a reconnect is requested while connectedGatt still
        // holds the address, and a failure message is sent either way.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_SUCCESS,  gatt.getDevice().getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if(connectedGatt.containsKey(gatt.getDevice().getAddress())) {
                    gatt.connect();
                }
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_FAIL,  gatt.getDevice().getAddress());
            }
        }

        // Queues one item per descriptor of the characteristic and marks only the first for local
        // enabling. A missing service or characteristic, or one with no descriptors, adds nothing.
        @SuppressLint("MissingPermission")
        void setNotifyOn(BluetoothGatt gatt, UUID sid, UUID cid, ArrayBlockingQueue<__QueueItem> queue) {
            BluetoothGattService service = gatt.getService(sid);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(cid);
                if (characteristic != null) {
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    boolean isFirst = true;
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        __added_to_notify_queue(gatt, sid, cid, descriptor.getUuid(), isFirst, queue);
                        isFirst = false;
                    }
                }
            }
        }

        // Each descriptor write completion moves the device's queue forward, whatever its status.
        // Once the queue has been removed, completions are ignored here.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ArrayBlockingQueue<__QueueItem> queue = queueMap.get(gatt.getDevice().getAddress());
            if(queue != null) {
                __consume_notify_queue(gatt, queue);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,  int status) {
            // If discovery fails, nothing is queued and no further setup runs for this link.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // A capacity of 50 is the limit for all descriptors of the 14 characteristics
                // requested below; any extra item is dropped by __added_to_notify_queue.
                ArrayBlockingQueue<__QueueItem> queue = new ArrayBlockingQueue(50);
                queueMap.put(gatt.getDevice().getAddress(), queue);

                // The order of these calls sets the subscription order. FEC_READ_CHARACTERISTIC is
                // tried under both FEC services, and absent services are skipped.
                setNotifyOn(gatt, FTMS_SERVICE, FTMS_INDOOR_BIKE_CHARACTERISTIC, queue);
                setNotifyOn(gatt, FTMS_SERVICE, FTMS_CONTROL_POINT_CHARACTERISTIC, queue);
                setNotifyOn(gatt, FEC_SERVICE, FEC_READ_CHARACTERISTIC, queue);
                setNotifyOn(gatt, FEC_SERVICE_SEC, FEC_READ_CHARACTERISTIC, queue);
                setNotifyOn(gatt, POWER_SERVICE, POWER_MEASUREMENT_CHARACTERISTIC, queue);
                setNotifyOn(gatt, SPEED_AND_CADANCE_SERVICE, SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC, queue);
                setNotifyOn(gatt, HEART_RATE_SERVICE, HEART_RATE_MESUREMENT_CHARACTERISTIC, queue);
                setNotifyOn(gatt, RUNNER1_CADENCE_UUID, RUNNER1_CADENCE_READ, queue);
                setNotifyOn(gatt, MPAS_SERVICE, MPAS_CHARACTERISTIC_UUID, queue);
                setNotifyOn(gatt, UART_SERVICE, UART_SERVICE_READ_CHARACTERISTIC, queue);
                setNotifyOn(gatt, BIKE_COMPUTER_SERVICE, BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC, queue);
                setNotifyOn(gatt, BIKE_COMPUTER_SERVICE, BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC, queue);
                setNotifyOn(gatt, IRAKE_SERVICE, IRAKE_HEART_CHARACTERISTIC_UUID, queue);
                setNotifyOn(gatt, IRAKE_SERVICE, IRAKE_DATA_CHARACTERISTIC_UUID, queue);

                // Sent straight away, before any subscription, when the power service holds
                // WAHOO_CONTROL_CHARACTERISTIC.
                BluetoothGattService cyclingpower = gatt.getService(POWER_SERVICE);
                if(cyclingpower != null) {
                    BluetoothGattCharacteristic wahooControl = cyclingpower.getCharacteristic(WAHOO_CONTROL_CHARACTERISTIC);
                    if (wahooControl != null) {
                        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FEC,  gatt.getDevice().getAddress());
                        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_WAHOO_DEVICE,  gatt.getDevice().getAddress());
                    }
                }

                // Starts the write chain, which onDescriptorWrite continues.
                __consume_notify_queue(gatt, queue);
            }
        }

        // Routes each notification or indication by characteristic UUID to its Unity method as
        // address,HEX; UUIDs not listed are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if(characteristic.getUuid().equals(UART_SERVICE_READ_CHARACTERISTIC)) {
                // Any exception thrown while sending is swallowed, both for this UART stream and
                // for the bike computer stream below.
                try {
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_DUAL,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
                }catch(Exception ex) {

                }
            } else if(characteristic.getUuid().equals(BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC)) {
                    try {
                        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BIKE_COMPUTER,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
                    }catch(Exception ex) {

                    }
            } else if(characteristic.getUuid().equals(MPAS_CHARACTERISTIC_UUID)) {
                boolean result = false;
                // MPAS payloads longer than 4 bytes are sorted by byte 2. A value of 2 reports
                // whether MPAS is needed (true when bytes 3 and 4 are 0 and 1); a value of 1
                // reports a result (true when both are 0). For example, 00 00 02 00 01 gives a
                // needed status of 1.
                if(data.length > 4 && data[2] == 2) {
                    result = data[3] == 0 && data[4] == 1;
                    onMPASNeeded(gatt.getDevice().getAddress(), result);
                } else if(data.length > 4 && data[2] == 1) {
                    result = data[3] == 0 && data[4] == 0;
                    onMPASResult(gatt.getDevice().getAddress(), result);
                }
                String txt = gatt.getDevice().getAddress() + "," + bytesToHex(data);
                // Every MPAS notification, parsed or not, is also forwarded raw as
                // UNITY_DEVICE_ACTIVE.
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_ACTIVE,  txt);
            } else if (characteristic.getUuid().equals(FTMS_INDOOR_BIKE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_FTMS_INDOOR_BIKE,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if (characteristic.getUuid().equals(BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_INFO,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if (characteristic.getUuid().equals(FEC_READ_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_FEC,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if (characteristic.getUuid().equals(POWER_MEASUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_POWER,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if (characteristic.getUuid().equals(SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_CSC,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if (characteristic.getUuid().equals(HEART_RATE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNIYT_DATA_HEART,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }else if (characteristic.getUuid().equals(RUNNER1_CADENCE_READ)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_RUNNER1_DATA,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if(IRAKE_HEART_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_HEART_DATA,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            } else if(IRAKE_DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_DEVICE_DATA,  gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
        }
    };

    /**
     * A scan result must advertise at least one of these services; StartScan rebuilds the list for
     * the chosen type.
     */
    ArrayList<UUID> filterUUIDs = new ArrayList<UUID>();
    /**
     * -1 selects the default list. The scan callback applies extra rules for types 0, 1 and 5.
     */
    int scanType = -1;
    boolean scanpaused = false;
    /**
     * Uppercase digits used by bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Does no setup; BLETBInit must be called before scanning or connecting.
     */
    public Entry() {
    }

    /**
     * Reports the adapter state to Unity on request, using the same messages as the receiver.
     */
    public void CheckBleStatus() {
        if(isBleEnable()) {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
        } else {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
        }
    }

    /**
     * A missing adapter counts as disabled.
     */
    private boolean isBleEnable() {
        return !(bleAdapter == null || !bleAdapter.isEnabled());
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF", and
     * an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parses pairs of hex digits in either case: "1a0F" gives {0x1A, 0x0F}. An odd-length string
     * throws StringIndexOutOfBoundsException on its last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes each byte in base valueType and pads it with trailing zeros when it has fewer than
     * four characters. It then joins the pieces and reverses the whole string. In base 2 each byte
     * contributes 4 to 8 characters, so {0x00, 0x20} gives "0000010000".
     */
    public static String analysisFitnessMachineType(byte[] bytes, int valueType){
        StringBuilder strb = new StringBuilder();
        for (byte bt : bytes) {
            String str = new BigInteger(1, new byte[] { bt }).toString(valueType);
            StringBuilder strbr = new StringBuilder(str);
            int s = 4 - strbr.length();
            for (int i = 0; i < s; i++) {
                strbr.append("0");
            }
            strb.append(strbr.toString());
        }
        return strb.reverse().toString();
    }

    /**
     * Sends address,1 or address,0 as UNITY_MPAS_STATUS.
     */
    private void onMPASNeeded(String address, boolean result) {
        String txt = address + "," + (result ? "1" : "0");
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_MPAS_STATUS,  txt);
    }

    /**
     * Sends address,1 or address,0 as UNITY_MPAS_RESULT.
     */
    private void onMPASResult(String address, boolean result) {
        String txt = address + "," + (result ? "1" : "0");
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_MPAS_RESULT,  txt);
    }

    /**
     * Tests the name against four prefixes, ignoring case. Callers pass names the scan callback
     * has already checked for null.
     */
    private boolean isOutsideFTMS(String name) {
        name = name.toLowerCase();
        if(name.startsWith("btm20")) return true;
        if(name.startsWith("smb1")) return true;
        if(name.startsWith("fs-")) return true;
        if(name.startsWith("ztsmartbike")) return true;
        return false;
    }

    /**
     * True only for names that start with pm5, ignoring case.
     */
    private boolean isC2(String name) {
        name = name.toLowerCase();
        if(name.startsWith("pm5")) return true;
        return false;
    }

    /**
     * Needs one of two marker strings and one of four model strings anywhere in the lower-cased
     * name.
     */
    private boolean isIrakeDeviceFTMS(String name) {
        name = name.toLowerCase();
        if(name.contains("merach") || name.contains("mrk")) {
            if(name.contains("mr636")) return true;
            if(name.contains("mr667")) return true;
            if(name.contains("689")) return true;
            if(name.contains("s01")) return true;
        }
        return false;
    }

    /**
     * deviceID values that count as inside FTMS in the type 5 scan. 85 is here but not in the
     * MiBand list, while 81 and 83 are in that list but not here.
     */
    private boolean isInsideFTMS(int deviceID) {
        if(deviceID == 85) return true;
        if(deviceID == 84) return true;
        if(deviceID == 86) return true;
        if(deviceID == 576) return true;
        if(deviceID == 577) return true;
        if(deviceID == 268) return true;
        return false;
    }

    /**
     * Takes the text after the first '-', drops its first two characters and parses the rest:
     * "ab-cd12" gives 12. A missing part, a part of two characters or fewer, or a non-number gives
     * 0.
     */
    private int getIrakeDeviceModelId(String name) {
        int result = 0;

        String[] sp = name.split("-");
        if(sp != null && sp.length > 1) {
            String idStr = sp[1];
            if(!TextUtils.isEmpty(idStr)) {
                if(idStr.length() > 2) {
                    try {
                        result = Integer.parseInt(idStr.substring(2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resets the scan flag, registers the adapter state receiver, fetches the adapter and reports
     * its state; it must run before StartScan or Connect. The default adapter is the fallback when
     * no BluetoothManager is returned.
     */
    @SuppressLint("MissingPermission")
    public void BLETBInit() {
        isScanning = false;

        IntentFilter statefilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A repeated init replaces the earlier registration instead of adding a second one.
        try {
            UnityPlayer.currentActivity.unregisterReceiver(statusChangeReceiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        UnityPlayer.currentActivity.registerReceiver(statusChangeReceiver,statefilter);

        bleMan = (BluetoothManager)UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);

        if(bleMan != null) {
            bleAdapter = bleMan.getAdapter();
        } else {
            bleAdapter =  BluetoothAdapter.getDefaultAdapter();
        }

        if(isBleEnable()) {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
        } else {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
        }
    }

    /**
     * Starts the default scan over all known services. Called during a scan, it changes scanType
     * only.
     */
    public void StartScan() {
        scanType = -1;
        if(isBleEnable() && !isScanning) {
            availiableDevices.clear();
            StartScan(-1);
            isScanning = true;
        }
    }

    /**
     * Sets scanType and starts a low-latency scan with no OS-level filters; filterUUIDs and the
     * callback's rules decide what is kept. scanType changes even while a scan is running, but
     * filterUUIDs is rebuilt only when a new scan starts.
     */
    @SuppressLint("MissingPermission")
    public void StartScan(int type) {
        scanpaused = false;
        scanType = type;
        if(isBleEnable() && !isScanning) {
            availiableDevices.clear();
            Log.i("HHHHHHHHHHBLE", "Start Scan");
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_ON, "");
            isScanning = true;

            BluetoothLeScanner scanner =  bleAdapter.getBluetoothLeScanner();
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            ScanSettings scanSettings = scanSettingsBuilder.build();
            // Types: 0 trainers (FTMS, both FEC services, power, Irake); 1 power; 2 and 3
            // speed/cadence; 4 heart rate; 5 power, speed/cadence, FTMS and Irake; any other
            // value, every known service plus RUNNER1.
            if(type == 0) { //for FEC
                filterUUIDs.clear();
                filterUUIDs.add(FTMS_SERVICE);
                filterUUIDs.add(FEC_SERVICE);
                filterUUIDs.add(FEC_SERVICE_SEC);
                filterUUIDs.add(POWER_SERVICE);
                filterUUIDs.add(IRAKE_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR FEC");
            } else if(type == 1) { //FOR POWER
                filterUUIDs.clear();
                filterUUIDs.add(POWER_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR POWER");
            } else if(type == 2 || type == 3) { //for speed & cadence
                filterUUIDs.clear();
                filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR CSC");
            } else if(type == 4) { //for heart
                filterUUIDs.clear();
                filterUUIDs.add(HEART_RATE_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR HEART");
            } else if(type == 5) { //for fitness type5
                filterUUIDs.clear();
                filterUUIDs.add(POWER_SERVICE);
                filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
                filterUUIDs.add(FTMS_SERVICE);
                filterUUIDs.add(IRAKE_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR TYPE5");
            } else {
                filterUUIDs.clear();
                filterUUIDs.add(FTMS_SERVICE);
                filterUUIDs.add(RUNNER1_CADENCE_UUID);
                filterUUIDs.add(POWER_SERVICE);
                filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
                filterUUIDs.add(FEC_SERVICE);
                filterUUIDs.add(FEC_SERVICE_SEC);
                filterUUIDs.add(HEART_RATE_SERVICE);
                filterUUIDs.add(IRAKE_SERVICE);
                scanner.startScan(null, scanSettings, mScanCallback);
                Log.i("BLEBLEBLE", "SEARCH FOR DEFAULT");
            }
        }
    }

    /**
     * Stops the scan only if one is running. It also clears availiableDevices, so Connect refuses
     * addresses until they are seen again.
     */
    @SuppressLint("MissingPermission")
    public void StopScan() {
        if(isScanning) {
            scanpaused = false;
            Log.i("HHHHHHHHHHBLE", "Stop Scan");
            availiableDevices.clear();
            isScanning = false;

            bleAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_OFF, "");
        }
    }

    /**
     * Connects only to addresses found by the current scan and not already connected. The link
     * then completes asynchronously in mGattCallback.
     */
    @SuppressLint("MissingPermission")
    public void Connect(String address) {
        if(!availiableDevices.containsKey(address)) return;

        if(connectedDevices.containsKey(address)) {
            return;
        }

        BluetoothDevice device = bleAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection. The client is stored at once, so a write
        // made before discovery finishes finds no services and does nothing.
        BluetoothGatt gatt = device.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, mGattCallback);
        connectedDevices.put(address, device);
        connectedGatt.put(address, gatt);
    }

    /**
     * Removes the address first, so a later disconnect callback will not reconnect it, then closes
     * the client and reports failure to Unity. An unknown address does nothing.
     */
    @SuppressLint("MissingPermission")
    public void Disconnect(String address) {
        connectedDevices.remove(address);
        BluetoothGatt gatt = connectedGatt.remove(address);
        if(gatt != null) {
            gatt.close();
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_FAIL,  gatt.getDevice().getAddress());
        }
    }

    /**
     * Hex-decodes data and writes it to the FEC write characteristic of the first FEC service
     * found. If the client, service or characteristic is missing, nothing is written.
     */
    @SuppressLint("MissingPermission")
    public void WriteCharaterictis (String address, String data) {
        byte[] write = hexStringToByteArray(data);
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            BluetoothGattService fecService = gatt.getService(FEC_SERVICE);
            if(fecService == null) {
                fecService = gatt.getService(FEC_SERVICE_SEC);
            }
            if(fecService != null) {
                BluetoothGattCharacteristic writeChara = fecService.getCharacteristic(FEC_WRITE_CHARACTERISTIC);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Writes to the FTMS control point. Android's GATT client serves one request at a time, so the
     * command follows the first write after a fixed delay rather than on its completion callback.
     */
    @SuppressLint("MissingPermission")
    public void WriteCharacteristicFTMS(String address, String data) {
        // Writes 00 first, then the actual command 300 ms later
        byte[] write = hexStringToByteArray("00");
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            BluetoothGattService ftmsService = gatt.getService(FTMS_SERVICE);
            if(ftmsService == null) {
                ftmsService = gatt.getService(FTMS_SERVICE);
            }
            if(ftmsService != null) {
                BluetoothGattCharacteristic writeChara = ftmsService.getCharacteristic(FTMS_CONTROL_POINT_CHARACTERISTIC);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);

                    // new Handler() binds to the calling thread's Looper, so the caller must be on
                    // a thread that has one. The delayed write reuses the same characteristic
                    // object.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            byte[] write = hexStringToByteArray(data);
                            writeChara.setValue(write);
                            gatt.writeCharacteristic(writeChara);
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Hex-decodes data and writes it to WAHOO_CONTROL_CHARACTERISTIC inside the power service.
     */
    @SuppressLint("MissingPermission")
    public void WriteCharaterictisWahoo (String address, String data) {
        byte[] write = hexStringToByteArray(data);
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            BluetoothGattService wahooService = gatt.getService(POWER_SERVICE);
            if(wahooService != null) {
                BluetoothGattCharacteristic writeChara = wahooService.getCharacteristic(WAHOO_CONTROL_CHARACTERISTIC);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Hex-decodes data and writes it to the MPAS characteristic; replies come back through
     * onCharacteristicChanged.
     */
    @SuppressLint("MissingPermission")
    public void WriteCharaterictisMPAS (String address, String data) {
        byte[] write = hexStringToByteArray(data);
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            BluetoothGattService mpasService = gatt.getService(MPAS_SERVICE);
            if(mpasService != null) {
                BluetoothGattCharacteristic writeChara = mpasService.getCharacteristic(MPAS_CHARACTERISTIC_UUID);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    //location permission setting
    public void OpenLocationSetting() {
        // Opens this app's system details screen, where the user can change its permissions; it is
        // not a location settings screen.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent );
    }

    /**
     * Sends data as UTF-8 bytes, not hex, to the UART write characteristic.
     */
    @SuppressLint("MissingPermission")
    public void SendUARTMsg(String address, String data) {
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            byte[] write = data.getBytes(Charset.forName("UTF-8"));
            BluetoothGattService uartService = gatt.getService(UART_SERVICE);
            if(uartService != null) {
                BluetoothGattCharacteristic writeChara = uartService.getCharacteristic(UART_SERVICE_WRITE_CHARACTERISTIC);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Hex-decodes data for the bike computer write characteristic, whose own notifications come
     * back as UNITY_DEVICE_INFO.
     */
    @SuppressLint("MissingPermission")
    public void SendBikeComputerMsg(String address, String data) {
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            byte[] write = hexStringToByteArray(data);
            BluetoothGattService bikeComputerService = gatt.getService(BIKE_COMPUTER_SERVICE);
            if(bikeComputerService != null) {
                BluetoothGattCharacteristic writeChara = bikeComputerService.getCharacteristic(BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Writes to the same target as WriteCharaterictisMPAS, with an error-level log line before the
     * write.
     */
    @SuppressLint("MissingPermission")
    public void SendBikeActivityMsg(String address, String data) {
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            byte[] write = hexStringToByteArray(data);
            BluetoothGattService mpasService = gatt.getService(MPAS_SERVICE);
            if(mpasService != null) {
                BluetoothGattCharacteristic writeChara = mpasService.getCharacteristic(MPAS_CHARACTERISTIC_UUID);
                if(writeChara != null) {
                    Log.e("SendBikeActivityMsg", "SendBikeActivityMsg====");
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Hex-decodes msg and writes it to the Irake heart characteristic; indications on that
     * characteristic come back as UNITY_IRAKE_HEART_DATA.
     */
    public void SendIrakeHeartPacket(String address, String msg) {
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            byte[] write = hexStringToByteArray(msg);
            BluetoothGattService irakeService = gatt.getService(IRAKE_SERVICE);
            if(irakeService != null) {
                BluetoothGattCharacteristic writeChara = irakeService.getCharacteristic(IRAKE_HEART_CHARACTERISTIC_UUID);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

    /**
     * Hex-decodes msg and writes it to the Irake data characteristic; indications on that
     * characteristic come back as UNITY_IRAKE_DEVICE_DATA.
     */
    public void SendIrakeDeviceDataPacket(String address, String msg) {
        BluetoothGatt gatt = connectedGatt.get(address);
        if(gatt != null) {
            byte[] write = hexStringToByteArray(msg);
            BluetoothGattService irakeService = gatt.getService(IRAKE_SERVICE);
            if(irakeService != null) {
                BluetoothGattCharacteristic writeChara = irakeService.getCharacteristic(IRAKE_DATA_CHARACTERISTIC_UUID);
                if(writeChara != null) {
                    writeChara.setValue(write);
                    gatt.writeCharacteristic(writeChara);
                }
            }
        }
    }

}
