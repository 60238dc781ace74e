package com.jalnozo.shieldtech.accessories;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client-side cache of one device's state, keyed by its token. Every field is filled through the
 * manager. After notifyRemoved the token and manager are null, so the guarded action methods
 * return false or -1 instead of calling out.
 */
public class Accessory {
    private static String TAG = "Accessory";
    private String mToken;

    private Type mType = Type.UNKNOWN;
    private Category mCategory = Category.UNKNOWN;
    private String mNickname;
    /**
     * -1 means the index is unknown. The manager's getIndex also uses -1 as its fallback.
     */
    private int mIndex = -1;
    private String mFirmwareVersionStr;
    private String mAvailableFirmwareVersionStr;
    private BatteryLevel mBatteryLevel = BatteryLevel.UNKNOWN;
    private ChargingState mChargingState = ChargingState.UNKNOWN;
    private ConnectionState mConnectionState  = ConnectionState.UNKNOWN;
    private ConnectionType mConnectionType  = ConnectionType.UNKNOWN;
    private FirmwareUpgradeStatus mFirmwareUpgradeStatus = FirmwareUpgradeStatus.UNKNOWN;
    /**
     * 0 only until loadFromServer runs in the constructor. The manager reports -1 when no id is
     * available.
     */
    private int mInputDeviceId;

    private CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private AccessoryManager mManager;

    /*
     * Interface used when listening for changes to all the accessories
     */
    public static interface Listener {
        void onDeviceChanged(ChangeType change);
        void onDeviceRemoved();
    };

    /*
     * API    ----------------------------------------------------------------------
     */

    /**
     * Register a listener to get updates when the accessory state changes.
     *
     * @param listener the Listener to be informed of events
     * @return  {@code true} if the Listener has been added, {@code false} otherwise
     */
    public boolean registerListener(Listener listener) {
        // Registration is refused once the accessory has been removed, because a removed accessory
        // never fires again.
        if (mToken == null)
            return false;
        return mListeners.add(listener);
    }

    /**
     * Remove a previously added listener
     *
     * @param listener the Listener to be removed
     * @return {@code true} if that Listener has been removed, {@code false} otherwise
     */
    public boolean removeListener(Listener listener) {
        return mListeners.remove(listener);
    }

    /**
     * Gets the identification token
     *
     * @return the token associated with this Accessory
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Report the type of this Accessory
     *
     * @return the product type of this Accessory from the {@link Type Type} enum
     */
    public Type getType() {
        return mType;
    }

    /**
     * Report the category of this Accessory
     *
     * @return the category of this Accessory from the {@link Category Category} enum
     */
    public Category getCategory() {
        return mCategory;
    }

    /**
     * Get the user chosen nickname of this Accessory
     * @return the nickname or null if no nickname is set
     */
    public String getNickname() {
        return mNickname;
    }

    /**
     * Set the user chosen nickname of this Accessory
     * @return true if the nickname could be set, false otherwise
     */
    boolean setNickname(String nickname) {
        if (mToken == null)
            return false;
        return mManager.setNickname(mToken, nickname);
    }

    /**
     * Get the index of this accessory, e.g. Controller 1, 2, 3 or 4
     * @return the index or -1 in case it is unknown
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Report the current version number
     *
     * @return the firmware revision
     */
    public String getFirmwareVersion() {
        return mFirmwareVersionStr;
    }

    /**
     * Report the available version number.
     *
     * @return the available firmware revision or null if no new firmware is available
     */
    public String getAvailableFirmwareVersion() {
        return mAvailableFirmwareVersionStr;
    }

    /**
     * Report the level of charge for this device.
     *
     * @return the battery level or {@link BatteryLevel#UNKNOWN UNKNOWN}
     */
    public BatteryLevel getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Report the state of charging for this device.
     *
     * @return the charging state
     */
    public ChargingState getChargingState() {
        return mChargingState;
    }

    /**
     * Report the connection state for this device
     *
     * @return the connection state
     */
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Report the connection type for this device
     *
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        return mConnectionType;
    }

    /**
     * Report the firmware upgrade status for this device
     *
     * @return the upgrade status
     */
    public FirmwareUpgradeStatus getFirmwareUpgradeStatus() {
        return mFirmwareUpgradeStatus;
    }

    /**
     * Report the Android input device id of this accessory
     * @return the id or -1 if not valid
     */
    public int getInputDeviceId() {
        return mInputDeviceId;
    }

    /**
     * Request accessory to identify itself
     * @return {@code true} if request successfully sent to shieldtech service
     */
    public boolean identify() {
        if (mToken == null)
            return false;

        return mManager.identify(mToken);
    }

    /**
     * Request to unpair the accessory
     * @return {@code true} if request successfully sent to shieldtech service
     */
    public boolean unpair() {
        if (mToken == null)
            return false;

        return mManager.unpair(mToken);
    }

    /**
     * Key strings passed as the feature argument to getFeature and setFeature.
     */
    public class FEATURES {
        public static final String NICKNAME = "nickname";
        public static final String TS_KEYSWAP_FEATURE = "ts_keyswap";
        public static final String TS_HOTWORD_FEATURE = "ts_hotword";
    }


    /**
     * Get a feature value.
     * @return {@Code >= 0} the feature value. {@Code negative number}
     *         an error occured.
     */
    public int getFeature(String feature) {
        // -1 after removal matches the documented convention that a negative result is an error.
        if (mToken == null)
            return -1;
        return mManager.getFeature(mToken, feature);
    }

    /**
     * Set a feature value.
     * @return {@code true} if sending the feature to the service succeeded. {@code false} otherwise
     */
    public boolean setFeature(String feature, int value) {
        if (mToken == null)
            return false;
        return mManager.setFeature(mToken, feature, value);
    }
    /**
     * Used to start the firmware upgrade process
     *
     * @return {@code true} if firmware update was requested
     */
    public boolean startFirmwareUpgrade() {
        if (mToken == null)
            return false;
        return mManager.startFirmwareUpgrade(mToken);
    }

    public boolean vibrate(int leftAmount, int rightAmount) {
        if (mToken == null)
            return false;
        return mManager.vibrate(mToken, leftAmount, rightAmount);
    }

    public boolean vibrate(int leftAmount, int rightAmount, int milliseconds) {
        if (mToken == null)
            return false;
        return mManager.vibrate(mToken, leftAmount, rightAmount, milliseconds);
    }

    /*
     * Internal API    ----------------------------------------------------------------------
     */

    public Accessory(AccessoryManager manager, String token) {
        // The constructor queries every field at once. If the manager has no binder, each getter
        // yields its fallback: UNKNOWN, null or -1.
        mToken = token;
        mManager = manager;
        loadFromServer();
    }

    /**
     * Each line is a separate service call, so the values are not a single atomic snapshot.
     */
    private void loadFromServer() {
        mType = mManager.getType(mToken);
        mCategory = mManager.getCategory(mToken);
        mNickname = mManager.getNickname(mToken);
        mIndex = mManager.getIndex(mToken);
        mFirmwareVersionStr = mManager.getFirmwareVersionStr(mToken);
        mAvailableFirmwareVersionStr = mManager.getAvailableFirmwareVersionStr(mToken);
        mBatteryLevel = mManager.getBatteryLevel(mToken);
        mChargingState = mManager.getChargingState(mToken);
        mConnectionState = mManager.getConnectionState(mToken);
        mConnectionType = mManager.getConnectionType(mToken);
        mFirmwareUpgradeStatus = mManager.getFirmwareUpgradeStatus(mToken);
        mInputDeviceId = mManager.getInputDeviceId(mToken);
    }

    /**
     * Only the field named by the change is re-read, except CONNECTION_STATE, which reloads every
     * field. UNKNOWN and FEATURE re-read nothing but still notify listeners.
     */
    public void notifyChange(ChangeType change) {
        switch(change) {
            case FIRMWARE:
                mFirmwareVersionStr = mManager.getFirmwareVersionStr(mToken);
                break;
            case BATTERY_LEVEL:
                mBatteryLevel = mManager.getBatteryLevel(mToken);
                break;
            case CHARGE_STATE:
                mChargingState = mManager.getChargingState(mToken);
                break;
            case CONNECTION_STATE:
                loadFromServer();
                break;
            case CONNECTION_TYPE:
                mConnectionType = mManager.getConnectionType(mToken);
                break;
            case FIRMWARE_UPDATE_STATE:
                mFirmwareUpgradeStatus = mManager.getFirmwareUpgradeStatus(mToken);
                mAvailableFirmwareVersionStr = mManager.getAvailableFirmwareVersionStr(mToken);
                break;
            case INPUT_DEVICE_ID:
                mInputDeviceId = mManager.getInputDeviceId(mToken);
                break;
            case NICKNAME:
                mNickname = mManager.getNickname(mToken);
                break;
            // An unchanged index returns before the listener loop, so no callback fires. The
            // manager sends INDEX to every remaining accessory after any removal, and this check
            // filters out the ones whose index did not move.
            case INDEX:
                int index = mManager.getIndex(mToken);
                if (index == mIndex)
                    return;
                mIndex = index;
                break;
            default:
                break;
        }
        // Listeners run in registration order on the calling thread. The loop walks a snapshot, so
        // a callback may register or remove listeners.
        for(Listener l : mListeners) {
            l.onDeviceChanged(change);
        }
    }

    /**
     * Listeners are told first, so during onDeviceRemoved they can still read the token and last
     * state. Afterwards the listener list is empty and the token is null, so no later callbacks or
     * actions can reach the service. Category, nickname, index, connection and upgrade fields keep
     * their last values.
     */
    public void notifyRemoved() {
        for(Listener l : mListeners) {
            l.onDeviceRemoved();
        }
        mListeners.clear();
        mToken = null;
        mType = Type.UNKNOWN;
        mFirmwareVersionStr = null;
        mBatteryLevel = BatteryLevel.UNKNOWN;
        mChargingState = ChargingState.UNKNOWN;
        mManager = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Accessory{");
        builder.append(" token=");
        builder.append(getToken());
        builder.append(" hasAccessoryManager=");
        // Reports only whether a manager is attached.
        builder.append(mManager == null ? false : true);
        builder.append(" type=");
        builder.append(getType().name());
        builder.append(" category=");
        builder.append(getCategory().name());
        builder.append(" index=");
        builder.append(getIndex());
        builder.append(" firmware=");
        builder.append(getFirmwareVersion());
        builder.append(" battery=");
        builder.append(getBatteryLevel().name());
        builder.append(" charging=");
        builder.append(getChargingState().name());
        builder.append(" connection=");
        builder.append(getConnectionState().name());
        builder.append(" upgrade=");
        builder.append(getFirmwareUpgradeStatus().name());
        builder.append(" listenerCount=");
        builder.append(mListeners.size());
        builder.append(" }");
        return builder.toString();
    }

    /*
     * Internal Enums
     */

    /**
     * Product enum
     * Used together to specify a product
     */
    public enum Type {
        UNKNOWN, BLAKE, JARVIS, THUNDERSTRIKE, PEPPER;

        /**
         * fromInt maps the service's integer to a constant by declaration position, so the
         * service's numbering must match this order. For example, 2 maps to JARVIS. A negative or
         * too large value throws ArrayIndexOutOfBoundsException. Reordering or inserting constants
         * changes the mapping. values() is cached once because each call returns a new array.
         */
        private static Type[] sValues = values();
        public static Type fromInt(int representation) {
            return sValues[representation];
        }
    }

    public enum Category {
        UNKNOWN, CONTROLLER, REMOTE;

        private static Category[] sValues = values();
        public static Category fromInt(int representation) {
            return sValues[representation];
        }
    }

    /**
     * Emum containing the possible ways the Accessory can connect
     */
    public enum ConnectionType {
        UNKNOWN, WIRED, WIRELESS, BOTH;

        private static ConnectionType[] sValues = values();
        public static ConnectionType fromInt(int representation) {
            return sValues[representation];
        }
    }

    /**
     * Enum containing the different upgrade status types
     */
    public enum FirmwareUpgradeStatus {
        UNKNOWN, UP_TO_DATE, AVAILABLE, BATTERY_LOW, DISCONNECTED, UNSUPPORTED;

        private static FirmwareUpgradeStatus[] sValues = values();
        public static FirmwareUpgradeStatus fromInt(int representation) {
            return sValues[representation];
        }
    }

    /**
     * Enum enumerating the different battery levels
     */
    public enum BatteryLevel {
        UNKNOWN, EMPTY, LOW, GOOD_40, GOOD_60, GOOD_80, FULL;

        /**
         * Unlike the other enums, an out-of-range level is logged and mapped to UNKNOWN rather
         * than thrown. For example, 6 maps to FULL and 7 maps to UNKNOWN.
         */
        private static BatteryLevel[] sValues = values();
        public static BatteryLevel fromInt(int representation) {
            BatteryLevel value;
            try {
                value = sValues[representation];
            }
            catch (ArrayIndexOutOfBoundsException e) {
                Log.e(Accessory.TAG, "Mismatch between enums, value " + representation + " not found");
                value = UNKNOWN;
            }
            return  value;
        }
    }

    /**
     * Enum enumerating the different charging states
     */
    public enum ChargingState {
        UNKNOWN, NOT_CHARGING, CHARGING;

        private static ChargingState[] sValues = values();
        public static ChargingState fromInt(int representation) {
            return sValues[representation];
        }
    }

    /**
     * Enum enumerating the different connection states
     */
    public enum ConnectionState {
        UNKNOWN, DISCONNECTED, CONNECTED;

        private static ConnectionState[] sValues = values();
        public static ConnectionState fromInt(int representation) {
            return sValues[representation];
        }
    }

    /**
     * Enum enumerating the things that can change for an Accessory
     */
    public enum ChangeType {
        UNKNOWN, FIRMWARE, BATTERY_LEVEL, CHARGE_STATE, CONNECTION_STATE,
        CONNECTION_TYPE, FIRMWARE_UPDATE_STATE, INPUT_DEVICE_ID, NICKNAME, INDEX, FEATURE;

        /**
         * Same position mapping as the other enums, for example 9 maps to INDEX. ChangeType values
         * arrive from the service in onDeviceChanged, so an unknown number throws there.
         */
        private static ChangeType[] sValues = values();
        public static ChangeType fromInt(int representation) {
            return sValues[representation];
        }
    }
}
