// Stand-in for the console's controller-accessory service (the BlakePairing app's
// com.jalnozo.blakepairing.AccessoryService), which is another app and not served here.
// It answers IExposedControllerBinder over an in-memory list of accessories; a test or try binds it
// as the system would and adds, changes or removes accessories itself.
package com.jalnozo.blakepairing.stub;

import android.content.ComponentName;
import android.os.RemoteException;
import android.util.SparseArray;

import com.jalnozo.blakepairing.IExposedControllerBinder;
import com.jalnozo.blakepairing.IExposedControllerManagerListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessoryBinder extends IExposedControllerBinder.Stub {

    /** The component AccessoryManager binds. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.jalnozo.blakepairing", "com.jalnozo.blakepairing.AccessoryService");

    /** One accessory. Enum fields hold the position in the matching Accessory enum. */
    public static class Item {
        public String token;
        public int type;
        public int category;
        public String nickname;
        public int index = -1;
        public String firmware;
        public String availableFirmware;
        public int battery;
        public int charging;
        public int connectionState;
        public int connectionType;
        public int upgradeStatus;
        public int inputDeviceId = -1;
        public HashMap<String, Integer> features = new HashMap<String, Integer>();
        /** The last vibration asked for: left, right and the time limit (0 without one). */
        public int vibrateLeft;
        public int vibrateRight;
        public long vibrateMillis;

        public Item(String token, int inputDeviceId, int index) {
            this.token = token;
            this.inputDeviceId = inputDeviceId;
            this.index = index;
        }
    }

    public final ArrayList<Item> items = new ArrayList<Item>();
    public final SparseArray<IExposedControllerManagerListener> listeners = new SparseArray<IExposedControllerManagerListener>();
    private int mNextListener = 0;

    /*
     * What the service does on its own: an accessory joins, changes or leaves.
     */

    public void add(Item item) throws RemoteException {
        items.add(item);
        for (int i = 0; i < listeners.size(); ++i)
            listeners.valueAt(i).onDeviceAdded(item.token);
    }

    /** changeType is the position in Accessory.ChangeType; change the item's fields first. */
    public void changed(String token, int changeType) throws RemoteException {
        for (int i = 0; i < listeners.size(); ++i)
            listeners.valueAt(i).onDeviceChanged(token, changeType);
    }

    public void remove(String token) throws RemoteException {
        items.remove(find(token));
        for (int i = 0; i < listeners.size(); ++i)
            listeners.valueAt(i).onDeviceRemoved(token);
    }

    public Item find(String token) {
        for (Item item : items) {
            if (item.token.equals(token))
                return item;
        }
        return null;
    }

    /*
     * IExposedControllerBinder. An unknown token gives the same fallback the client uses.
     */

    @Override public boolean startPairingActivity() { return false; }
    @Override public boolean startQuickGuideActivity() { return false; }
    @Override public boolean startFirmwareUpgrade(String token) { return false; }

    @Override public int getType(String token) { Item i = find(token); return i == null ? 0 : i.type; }
    @Override public int getCategory(String token) { Item i = find(token); return i == null ? 0 : i.category; }
    @Override public String getNickname(String token) { Item i = find(token); return i == null ? null : i.nickname; }
    @Override public int getIndex(String token) { Item i = find(token); return i == null ? -1 : i.index; }
    @Override public String getFirmwareVersion(String token) { Item i = find(token); return i == null ? null : i.firmware; }
    @Override public String getAvailableFirmwareVersion(String token) { Item i = find(token); return i == null ? null : i.availableFirmware; }
    @Override public int getBatteryLevel(String token) { Item i = find(token); return i == null ? 0 : i.battery; }
    @Override public int getChargingState(String token) { Item i = find(token); return i == null ? 0 : i.charging; }
    @Override public int getConnectionState(String token) { Item i = find(token); return i == null ? 0 : i.connectionState; }
    @Override public int getConnectionType(String token) { Item i = find(token); return i == null ? 0 : i.connectionType; }
    @Override public int getFirmwareUpgradeStatus(String token) { Item i = find(token); return i == null ? 0 : i.upgradeStatus; }
    @Override public int getInputDeviceId(String token) { Item i = find(token); return i == null ? -1 : i.inputDeviceId; }
    @Override public boolean identify(String token) { return find(token) != null; }
    @Override public boolean unpair(String token) { return false; }

    @Override
    public boolean setNickname(String token, String nickname) {
        Item i = find(token);
        if (i == null)
            return false;
        i.nickname = nickname;
        return true;
    }

    @Override
    public int getFeature(String token, String feature) {
        Item i = find(token);
        Integer value = i == null ? null : i.features.get(feature);
        return value == null ? -1 : value;
    }

    @Override
    public boolean setFeature(String token, String feature, int value) {
        Item i = find(token);
        if (i == null)
            return false;
        i.features.put(feature, value);
        return true;
    }

    @Override
    public boolean vibrate(String token, int leftAmount, int rightAmount) {
        return vibrateTimelimit(token, leftAmount, rightAmount, 0);
    }

    @Override
    public boolean vibrateTimelimit(String token, int leftAmount, int rightAmount, long milliseconds) {
        Item i = find(token);
        if (i == null)
            return false;
        i.vibrateLeft = leftAmount;
        i.vibrateRight = rightAmount;
        i.vibrateMillis = milliseconds;
        return true;
    }

    /** The accessories already held are announced to the new listener, then the group is done. */
    @Override
    public int setOnDeviceListener(IExposedControllerManagerListener listener) throws RemoteException {
        listeners.put(mNextListener, listener);
        for (Item item : items)
            listener.onDeviceAdded(item.token);
        listener.onGroupDone();
        return mNextListener++;
    }

    @Override
    public boolean removeOnDeviceListener(int listenerToken) {
        boolean known = listeners.indexOfKey(listenerToken) >= 0;
        listeners.remove(listenerToken);
        return known;
    }
}
