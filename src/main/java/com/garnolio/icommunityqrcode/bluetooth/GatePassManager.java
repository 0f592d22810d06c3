/*
 * Builds the gate commands and sends them over one shared Bluetooth link stored in iCommunityGate.
 * init or connectToGate opens the link; the connection callback stores the link only once it
 * connects and records connected or disconnected in preferences. On disconnect it clears the
 * shared link only if the link is still this one. The button handlers send "action:password" only
 * while the shared link is connected, then notify the ICallback. Both passwords start as the saved
 * gate password and init can replace them.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.PopupHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import me.aflak.bluetooth.Bluetooth;

/**
 * How the screens talk to the gate. The app-wide manager (getInstance) connects to the gate
 * device saved in Settings; the connection is kept by the application (iCommunityGate), so every
 * manager sends over it. A signal is one line, "action:password".
 */
public class GatePassManager {

    /**
     * openGateCallBack runs after the open signal is attempted; the callback is also handed to the
     * reject popup.
     */
    public interface ICallback {
        void openGateCallBack();

        void rejectCallBack();
    }

    /**
     * Told when the link made by connectToGate comes up or goes down.
     */
    public interface IGateCallback {
        void onGateConnected();

        void onGateDisconnected();
    }

    /**
     * Created on the first getInstance call; it has no activity and no callbacks, so its
     * connections use the application context and report to no one.
     */
    private static GatePassManager instance;
    private Activity activity;
    private ICallback callback;
    private IGateCallback gateCallback;
    /**
     * Read when the manager is built; both default to the saved gate password until init replaces
     * them.
     */
    private String openPassword = SharedPreferencesHelper.getGatePassword();
    private String closePassword = openPassword;

    public GatePassManager() {
    }

    public GatePassManager(Activity activity, ICallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public GatePassManager(Activity activity, IGateCallback gateCallback) {
        this.activity = activity;
        this.gateCallback = gateCallback;
    }

    public static GatePassManager getInstance() {
        if (instance == null) {
            instance = new GatePassManager();
        }
        return instance;
    }

    /**
     * Keeps the gate passwords and connects to the saved gate device, unless it is connected.
     */
    public void init(String openPassword, String closePassword) {
        this.openPassword = openPassword;
        this.closePassword = closePassword;
        String device = SharedPreferencesHelper.getSelectedBluetoothDevice();
        Bluetooth gate = iCommunityGate.getInstance().getGateBluetooth();
        // An empty saved name means no gate was chosen, so nothing connects; a link that is
        // already live is reused rather than opened twice.
        if (!device.isEmpty() && (gate == null || !gate.isConnected())) {
            connectToGate(device);
        }
    }

    /**
     * Connects to the paired device of that name. The gate counts as disconnected until it
     * answers.
     */
    public void connectToGate(String deviceName) {
        // Falls back to the application context when the manager has no activity, as with
        // getInstance.
        Context context = activity != null ? activity : iCommunityGate.getInstance();
        Bluetooth bluetooth = new Bluetooth(context);
        // Marked disconnected before the attempt, so the preference never says connected while the
        // link is still connecting.
        SharedPreferencesHelper.setDeviceDisConnected(true);
        bluetooth.setCommunicationCallback(new Bluetooth.CommunicationCallback() {
            @Override
            public void onConnect(BluetoothDevice device) {
                SharedPreferencesHelper.setDeviceDisConnected(false);
                // Only a link that has actually connected becomes the shared one, so sendToGate
                // never writes to a link that is still connecting.
                iCommunityGate.getInstance().setGateBluetooth(bluetooth);
                if (gateCallback != null) gateCallback.onGateConnected();
            }

            @Override
            public void onDisconnect(BluetoothDevice device, String message) {
                disconnected();
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                disconnected();
            }

            private void disconnected() {
                SharedPreferencesHelper.setDeviceDisConnected(true);
                // A newer connection may already have replaced this one; clearing only this link
                // keeps the failure of an old link from dropping the new one.
                if (iCommunityGate.getInstance().getGateBluetooth() == bluetooth) {
                    iCommunityGate.getInstance().setGateBluetooth(null);
                }
                if (gateCallback != null) gateCallback.onGateDisconnected();
            }
        });
        bluetooth.connectToName(deviceName);
    }

    /**
     * The line that tells the gate to do action ("open", "close" or "keep-alive").
     */
    public String sendSignalToGate(String action) {
        // For "close" with closePassword "abc" the result is "close:abc"; any other action,
        // including "keep-alive", uses openPassword.
        String password = Constants.GateActions.CLOSE.equals(action) ? closePassword : openPassword;
        return action + ":" + password;
    }

    private void sendToGate(String action) {
        Bluetooth gate = iCommunityGate.getInstance().getGateBluetooth();
        // With no live link the signal is dropped silently.
        if (gate != null && gate.isConnected()) {
            gate.send(sendSignalToGate(action));
        }
    }

    public void onOpenGateClicked() {
        sendToGate(Constants.GateActions.OPEN);
        // Runs even when no signal was sent, for example while the gate is disconnected.
        if (callback != null) callback.openGateCallBack();
    }

    public void onRejectGatePassClicked(Activity activity, String id, String userType, Context context) {
        sendToGate(Constants.GateActions.CLOSE);
        PopupHelper.rejectPopup(activity, id, userType, context, callback);
    }
}
