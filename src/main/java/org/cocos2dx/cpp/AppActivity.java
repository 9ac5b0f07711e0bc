package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.valvifen.indianpoker.BluetoothController;
import com.valvifen.indianpoker.JNIHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static JNIHandler mJNIHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJNIHandler = new JNIHandler(this);
        BluetoothController.getInstance().setActivity(this);
    }

    /**
     * Called by the game: what is the ordinal of a JNIHandler.HANDLER_MESSAGE, obj the URL for
     * OPEN_WEB and null otherwise. The message runs on the UI thread.
     */
    public static void sendHandlerMessage(int what, String obj) {
        mJNIHandler.sendMessage(mJNIHandler.obtainMessage(what, obj));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BluetoothController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Implemented by the C++ game.
    public native void discoverAvailableServer(String name, String address);
    public native void recievedMessage(String name, String address, String message);
    public native void failToConnectToServer(String address);
    public native void connectedFromClient(String name, String address);
    public native void connectedToServer(String name, String address);
    public native void disconnected(String name, String address);
}
