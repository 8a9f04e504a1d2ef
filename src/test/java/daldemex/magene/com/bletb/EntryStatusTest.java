/*
 * Checks the Bluetooth on and off messages: what BLETBInit and CheckBleStatus send for the
 * adapter's current state, and how Entry reacts to the adapter state broadcast.
 */
package daldemex.magene.com.bletb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

/** Start-up and the Bluetooth status. */
public class EntryStatusTest extends UnityTestBase {

    @Test
    public void initTakesTheAdapterAndReportsItOn() {
        entry.BLETBInit();
        assertEquals(asList(""), sent("OnBleStatusEnable"));
        assertEquals(asList(), sent("OnBleStatusDisable"));
    }

    @Test
    public void statusFollowsTheAdapter() {
        shadowOf(adapter).setEnabled(false);
        entry.CheckBleStatus();
        entry.BLETBInit();
        entry.CheckBleStatus();
        // With the adapter off, CheckBleStatus before BLETBInit, BLETBInit itself, and
        // CheckBleStatus after it each send Disable, three in all.
        assertEquals(asList("", "", ""), sent("OnBleStatusDisable"));
        shadowOf(adapter).setEnabled(true);
        entry.CheckBleStatus();
        assertEquals(asList(""), sent("OnBleStatusEnable"));
    }

    @Test
    public void adapterOffBroadcastStopsScanAndClosesEveryLink() {
        BluetoothGatt gatt = connect(ADDRESS);
        shadowOf(adapter).setEnabled(false);
        // The intent carries no extras, so the adapter is switched off before sending; idling the
        // main looper delivers the broadcast to Entry's receiver.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(""), sent("OnBleStatusDisable"));
        assertEquals(asList(""), sent("OnBleScanOff"));
        assertTrue(shadowOf(gatt).isClosed());

        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // There are two Enables: one from BLETBInit inside connect(), and one from this broadcast.
        assertEquals(asList("", ""), sent("OnBleStatusEnable"));
    }
}
