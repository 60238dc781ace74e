package com.jalnozo.shieldtech.accessories;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.jalnozo.blakepairing.IExposedControllerBinder;
import com.jalnozo.blakepairing.IExposedControllerManagerListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Accessory Service
 *
 * This is the entry point for the Accessory Service API, it will talk to the BlakePairing
 * application to get the relevant data.
 * <p>The information routed includes: </p>
 * <p>* Battery level </p>
 * <p>* Firmware Version </p>
 * <p>* Index (this is the index displayed on the controller, as "Controller 1", "Controller 2", etc) </p>
 * <p>* Device nickname </p>
 * <p>* Connections state (either wired or wireless)</p>
 * <p>* Device type (Blake, Jarvis, Thunderstrike) </p>
 * <p>* More </p>
 */
public class AccessoryManager {

    private static String TAG = "AccessoryManager";

    private static final String SERVICE_PACKAGE = "com.jalnozo.blakepairing";
    private static final String SERVICE_NAME = "com.jalnozo.blakepairing.AccessoryService";
    public interface Listener {
        /**
         * This is called when a new accessory has joined the service.
         *
         * @param accessory the accessory the new accessory object
         */
        void onDeviceAdded(Accessory accessory);
    }
    /**
     * The ListenerV2 interface works like the Listener interface and additionally
     * gets a callback when the service reports that a group of device events is done.
     */
    public interface ListenerV2 extends Listener {
        /**
         * Called when the service signals that a group of device events is done.
         */
        void onBatchComplete();
    }


    /**
     * Pairing Names for identifying products
     */
    public static final String BLAKE_NAME = "NVIDIA Corporation NVIDIA Controller v01.03";
    public static final String JARVIS_NAME = "SHIELD Remote";
    public static final String THUNDERSTRIKE_NAME = "NVIDIA Controller v01.04";
    public static final String PEPPER_NAME = "SHIELD Remote";

    /**
     * Process-wide singleton. The first non-null context creates it, and later contexts are
     * ignored.
     */
    private static AccessoryManager sInstance;
    private IExposedControllerBinder mBinder;
    // Copy-on-write: the service's binder thread changes and walks these while the app's threads do too.
    private CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private CopyOnWriteArrayList<Accessory> mAccessories = new CopyOnWriteArrayList<Accessory>();
    private Context mContext;
    /**
     * Reference count of connect() calls. The service is bound when the count goes from 0 to 1 and
     * unbound when it drops back to 0.
     */
    private int mBindCount = 0;
    private int mListenerToken = -1;

    private ServiceConnection mConnection = new ServiceConnection() {
        // Accessories are not fetched here. They arrive through onDeviceAdded once the event
        // listener is registered.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mBinder = IExposedControllerBinder.Stub.asInterface(service);
            if (!registerForEvents()) {
                Log.e(TAG, "Unable to register for events");
            }
        }

        // Only the binder is dropped. Known accessories stay listed, and every wrapper returns its
        // fallback until the next connection, which registers for events again.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            mBinder = null;
        }
    };



    private IExposedControllerManagerListener mIExposedControllerManagerListener = new IExposedControllerManagerListener.Stub(){
        public void onDeviceAdded(String token) {
            Log.d(TAG, "Device Added: " + token);
            // A repeated add for an existing token is ignored, so only one Accessory ever exists
            // per token.
            if (findAccessory(token) == null) {
                // The constructor loads all state through the binder before any listener sees the
                // new object.
                Accessory newAccessory = new Accessory(AccessoryManager.this, token);
                mAccessories.add(newAccessory);
                // Iteration walks a snapshot, so a listener may register or remove listeners inside
                // onDeviceAdded.
                for(Listener l : mListeners) {
                    l.onDeviceAdded(newAccessory);
                }
            }
            else {
                Log.d(TAG, "Device " + token + " already added");
            }
        }

        public void onDeviceChanged(String token, int changeType) {
            Log.d(TAG, "Device Changed: " + token);
            Accessory accessory = findAccessory(token);
            // changeType must be a valid ChangeType position. An out-of-range value throws from
            // fromInt.
            if (accessory != null)
                accessory.notifyChange(Accessory.ChangeType.fromInt(changeType));
            else
                Log.w(TAG, "Accessory not found");
        }

        public void onDeviceRemoved(String token) {
            Log.d(TAG, "Device Removed: " + token);
            Accessory accessory = findAccessory(token);
            if (accessory != null) {
                // The accessory is taken off the list before its listeners hear about removal, so
                // getAccessories called from onDeviceRemoved no longer includes it.
                mAccessories.remove(accessory);
                accessory.notifyRemoved();
            }
            // Update the indexes of any remaining accessories
            for(Accessory a : mAccessories) {
                a.notifyChange(Accessory.ChangeType.INDEX);
            }
        }
        // Only ListenerV2 implementations get the batch callback. Plain Listener instances are
        // skipped.
        public void onGroupDone() {
            Log.d(TAG, "Group done");
            for(Listener l : mListeners) {
                if (l instanceof ListenerV2) {
                    ListenerV2 l2 = (ListenerV2) l;
                    l2.onBatchComplete();
                }
            }
        }

        // Debug dump of manager state, including each accessory's toString.
        protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            Log.d(TAG, "dump");
            writer.print("AccessoryManager.IExposedControllerManagerListener{ ");
            super.dump(fd, writer, args);
            writer.print(" hasInstance=");
            writer.print(sInstance != null);
            writer.print(" listenerCount=");
            writer.print(mListeners.size());
            writer.print(" accessories[");
            writer.print(mAccessories.size());
            writer.print("]={");
            for (Accessory accessory : mAccessories) {
                writer.print(" ");
                writer.print(accessory.toString());
            }
            writer.print(" }");
            writer.print(" hasBinder=");
            writer.print(mBinder != null);
            writer.print(" hasContext=");
            writer.print(mContext == null ? false : true);
            writer.print(" bindCount=");
            writer.print(mBindCount);
            writer.print(" listenerToken=");
            writer.print(mListenerToken);
            writer.print(" }");
            writer.println();
            Log.d(TAG, "dump: returning");
        }
    };

    /*
     * API    ----------------------------------------------------------------------
     */

    /**
     * Fetches an instance of the AccessoryManager. An instance of the AccessoryManager can also get a
     * Context and use an existing one as more calls to getInstance(Context) results in the same instance.
     * <p>
     * You must always claim the AccessoryManager service by calling {@link #connect()} before</p>
     * using the service and {@link #disconnect()} when done
     * </p>
     *
     * @param ctx Activity or a Service context
     *
     * @return an AccessoryManager instance of this class or null if no context was supplied
     */
    public static AccessoryManager getInstance(Context ctx) {
        // A null context before any instance exists returns null. Once created, the context
        // argument has no effect.
        if (sInstance == null && ctx != null)
            sInstance = new AccessoryManager(ctx);
        return sInstance;
    }

    /**
     * Use the service
     *
     * Used by activity to start using the AccessoryManager, this will bind to the BlakePairing
     * accessory service if not already done.
     *
     * @see #disconnect()
     */
    public void connect() {
        Log.d(TAG, "connect");
        // Post-increment compares the old value, so only the first connect binds. For example,
        // connect, connect, disconnect leaves the count at 1 and the service bound.
        if (mBindCount++ <= 0) {
            bindService();
        }
    }

    /**
     * Stop using the service
     *
     * Notifies the services so it will close services and resources if possible.
     * @see #connect()
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Pre-decrement means the last matching disconnect lands on 0. An unmatched disconnect
        // changes nothing, since nothing is bound; the next connect binds again.
        if (mBindCount > 0 && --mBindCount == 0) {
            // Event registration is removed before unbinding, while the binder can still carry the
            // call.
            unregisterForEvents();
            doUnbindService();
        }
    }

    /**
     * Register for event listeners based on activity lifecycle
     *
     * Be sure to pair listener registration with {@link #removeListener(Listener)} calls based on appropriate
     * activity lifecycle events
     *
     * @param listener the AccessoryManager.Listener instance that should get callbacks for overall events
     *
     * @return true if all events successfully registered, false otherwise
     * @see #removeListener(Listener)
     */
    public boolean registerListener(Listener listener) {
        boolean result = false;
        // List.add always returns true, so the same listener can be added twice and then
        // receives every callback twice.
        if (mListeners.add(listener)) {
            result = true;
            // Give previously added accessories to new listener
            for (Accessory accessory : mAccessories) {
                listener.onDeviceAdded(accessory);
            }
        }
        return result;
    }

    /**
     * Unregister event listeners based on activity lifecycle
     *
     * Should be paired with {@link #registerListener(Listener)} calls based on appropriate activity lifecycle
     * events
     *
     * @param listener Listener Interface that extends AccessoryManager.Listener in order to get callbacks for overall
     *                 events
     *
     * @return true if all events successfully unregistered, false otherwise
     * @see #registerListener(Listener)
     */
    public boolean removeListener(Listener listener) {
        return mListeners.remove(listener);
    }

    /**
     * Report the currently connected accessories
     *
     * @return an array of Accessory objects
     */
    public Accessory[] getAccessories() {
        // Returns a new array, so changing it does not affect the managed list.
        return mAccessories.toArray(new Accessory[0]);
    }

    /**
     * Use this to start the pairing screen
     *
     * @return true is able to start the pairing screen, false otherwise
     */
    public boolean startPairingActivity() {
        if (mBinder != null) {
            try {
                return mBinder.startPairingActivity();
            } catch (RemoteException e) {
                Log.d(TAG, "startPairingActivity: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * Use this to start the quick guide screen
     *
     * @return true is able to start the quick guide screen, false otherwise
     */
    public boolean startQuickGuideActivity() {
        if (mBinder != null) {
            try {
                return mBinder.startQuickGuideActivity();
            } catch (RemoteException e) {
                Log.d(TAG, "startQuickGuideActivity: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * Used to start the firmware update screen
     *
     * @param token name of device to update
     *
     * @return true if able to start the firmware update screen, false otherwise
     */
    public boolean startFirmwareUpgrade(String token) {
        if (mBinder != null) {
            try {
                return  mBinder.startFirmwareUpgrade(token);
            } catch (RemoteException e) {
                Log.d(TAG, "startQuickGuideActivity: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * Used to start the firmware update screen
     *
     * @return {@code true} if firmware update was requested
     * @see #startFirmwareUpgrade(String)
     */
    public boolean startFirmwareUpgrade() {
        return startFirmwareUpgrade(null);
    }

    /*
     * Internal API    ----------------------------------------------------------------------
     */
    private AccessoryManager(Context context) {
        // The application context is kept because the singleton outlives any single activity or
        // service that asks for it.
        mContext = context.getApplicationContext();
    }

    private void bindService() {
        Log.d(TAG, "Binding");
        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE, SERVICE_NAME);
        // A bind failure is only logged. The count was already incremented, so a matching
        // disconnect is still expected.
        if(!mContext.bindServiceAsUser(intent, mConnection, Context.BIND_AUTO_CREATE,UserHandle.OWNER)) {
            Log.e(TAG, "Unable to bind to accessory service");
        }
    }

    /**
     * Unbinding drops every known accessory and notifies its listeners. Removing the head each
     * time avoids modifying the list while iterating over it.
     */
    private void doUnbindService() {
        Log.d(TAG, "Unbinding");
        mContext.unbindService(mConnection);
        // Each accessory is taken off the list before notifyRemoved clears its token.
        while(mAccessories.size() > 0) {
            Accessory accessory = mAccessories.get(0);
            mAccessories.remove(accessory);
            accessory.notifyRemoved();
        }
    }

    /*
     * Wrap binder calls  - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     */


    public Accessory.Type getType(String token) {
        // All wrappers below follow one pattern: with no binder or on RemoteException, they return
        // a fallback. Callers cannot tell a failed call from a real UNKNOWN, null, -1 or false.
        if (mBinder != null) {
            try {
                return Accessory.Type.fromInt(mBinder.getType(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getType: RemoteException " + e);
            }
        }
        return Accessory.Type.UNKNOWN;
    }

    public Accessory.Category getCategory(String token) {
        if (mBinder != null) {
            try {
                return Accessory.Category.fromInt(mBinder.getCategory(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getCategory: RemoteException " + e);
            }
        }
        return Accessory.Category.UNKNOWN;
    }

    public String getNickname(String token) {
        if (mBinder != null) {
            try {
                return mBinder.getNickname(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getCategory: RemoteException " + e);
            }
        }
        return null;
    }

    public boolean setNickname(String token, String nickname) {
        if (mBinder != null) {
            try {
                return mBinder.setNickname(token, nickname);
            } catch (RemoteException e) {
                Log.d(TAG, "getCategory: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * -1 matches Accessory's meaning of an unknown index.
     */
    public int getIndex(String token) {
        if (mBinder != null) {
            try {
                return mBinder.getIndex(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getIndex: RemoteException " + e);
            }
        }
        return -1;
    }


    public String getFirmwareVersionStr(String token) {
        if (mBinder != null) {
            try {
                return mBinder.getFirmwareVersion(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareVErsion: RemoteException " + e);
            }
        }
        return null;
    }

    public String getAvailableFirmwareVersionStr(String token) {
        if (mBinder != null) {
            try {
                return mBinder.getAvailableFirmwareVersion(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareVErsion: RemoteException " + e);
            }
        }
        return null;
    }

    public Accessory.BatteryLevel getBatteryLevel(String token) {
        if (mBinder != null) {
            try {
                return Accessory.BatteryLevel.fromInt(mBinder.getBatteryLevel(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getBatteryLevel: RemoteException " + e);
            }
        }
        return Accessory.BatteryLevel.UNKNOWN;
    }

    public Accessory.ChargingState getChargingState(String token) {
        if (mBinder != null) {
            try {
                return Accessory.ChargingState.fromInt(mBinder.getChargingState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getChargingState: RemoteException " + e);
            }
        }
        return Accessory.ChargingState.UNKNOWN;
    }

    public Accessory.ConnectionState getConnectionState(String token) {
        if (mBinder != null) {
            try {
                return Accessory.ConnectionState.fromInt(mBinder.getConnectionState(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getConnectionState: RemoteException " + e);
            }
        }
        return Accessory.ConnectionState.UNKNOWN;
    }

    public Accessory.ConnectionType getConnectionType(String token) {
        if (mBinder != null) {
            try {
                return Accessory.ConnectionType.fromInt(mBinder.getConnectionType(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getConnectionType: RemoteException " + e);
            }
        }
        return Accessory.ConnectionType.UNKNOWN;
    }
    public Accessory.FirmwareUpgradeStatus getFirmwareUpgradeStatus(String token) {
        if (mBinder != null) {
            try {
                return Accessory.FirmwareUpgradeStatus.fromInt(mBinder.getFirmwareUpgradeStatus(token));
            } catch (RemoteException e) {
                Log.d(TAG, "getFirmwareUpgradeStatus: RemoteException " + e);
            }
        }
        return Accessory.FirmwareUpgradeStatus.UNKNOWN;
    }

    public int getInputDeviceId(String token) {
        if (mBinder != null) {
            try {
                return mBinder.getInputDeviceId(token);
            } catch (RemoteException e) {
                Log.d(TAG, "getInputDeviceId: RemoteException " + e);
            }
        }
        return -1;
    }

    public boolean identify(String token) {
        if (mBinder != null) {
            try {
                return mBinder.identify(token);
            } catch (RemoteException e) {
                Log.d(TAG, "unpair: RemoteException " + e);
            }
        }
        return false;
    }

    public boolean unpair(String token) {
        if (mBinder != null) {
            try {
                return mBinder.unpair(token);
            } catch (RemoteException e) {
                Log.d(TAG, "unpair: RemoteException " + e);
            }
        }
        return false;
    }

    public int getFeature(String token, String feature) {
        if (mBinder != null) {
            try {
                return mBinder.getFeature(token, feature);
            } catch (RemoteException e) {
                Log.d(TAG, "unpair: RemoteException " + e);
            }
        }
        return -1;
    }

    public boolean setFeature(String token, String feature, int value) {
        if (mBinder != null) {
            try {
                return mBinder.setFeature(token, feature, value);
            } catch (RemoteException e) {
                Log.d(TAG, "unpair: RemoteException " + e);
            }
        }
        return false;
    }

    public boolean vibrate(String token, int leftAmount, int rightAmount) {
        if (mBinder != null) {
            try {
                return mBinder.vibrate(token, leftAmount, rightAmount);
            } catch (RemoteException e) {
                Log.d(TAG, "vibrate: RemoteException " + e);
            }
        }
        return false;
    }

    /**
     * Accessory passes an int duration, which widens to long here.
     */
    public boolean vibrate(String token, int leftAmount, int rightAmount, long milliseconds) {
        if (mBinder != null) {
            try {
                return mBinder.vibrateTimelimit(token, leftAmount, rightAmount, milliseconds);
            } catch (RemoteException e) {
                Log.d(TAG, "vibrate: RemoteException " + e);
            }
        }
        return false;
    }

    /*
     * Misc    - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     */
    private Accessory findAccessory(String token) {
        Accessory ret = null;
        for (Accessory accessory : mAccessories) {
            // Every removal path here takes an accessory off this list before notifyRemoved clears
            // its token, but a walk begun just before may still meet it, token null.
            if (token.equals(accessory.getToken())) {
                ret = accessory;
                break;
            }
        }
        return ret;
    }

    /*
     * Event processor    -----------------------------------------------------------
     */
    private boolean registerForEvents() {
        boolean success = false;
        if (mBinder != null) {
            try {
                // The service returns a handle that is kept for removeOnDeviceListener. A negative
                // value counts as failure.
                mListenerToken = mBinder.setOnDeviceListener(mIExposedControllerManagerListener);
                if (mListenerToken >= 0)
                    success = true;
            } catch (RemoteException e) {
                Log.d(TAG, "registerForEvents: RemoteException " + e);
            }
        }
        return success;
    }

    private boolean unregisterForEvents() {
        // Skipped when registration never succeeded. The stored handle is not reset afterwards.
        if ((mBinder != null) && (mListenerToken >= 0)) {
            try {
                return mBinder.removeOnDeviceListener(mListenerToken);
            } catch (RemoteException e) {
                Log.d(TAG, "unregisterForEvents: RemoteException " + e);
            }
        }
        return false;
    }

}
