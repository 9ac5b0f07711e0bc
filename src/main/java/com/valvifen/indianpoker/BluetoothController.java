/*
 * Runs the game's Bluetooth link in one of two roles kept in btstate. A host asks to be
 * discoverable and starts a detect service and a play service. A guest offers bonded smartphones
 * as hosts at once, scans for other devices and lets DetectHostThread probe candidates one at a
 * time through the detect service. hostMap holds each device's HostResult, and connectToServer
 * only accepts GOOD devices. Service results reach mHandler on the main looper, and activity
 * callbacks are queued onto the Cocos2d-x GL thread. setActivity must precede host or guest, and
 * close returns to NONE.
 */
package com.valvifen.indianpoker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BluetoothController {
    private static final String TAG = "AppActivity";
    /**
     * Set by setActivity. host, guest, the handler and the receiver all call into it, so it must
     * be set before either role starts.
     */
    private AppActivity activity;

    /**
     * Lazily created by getInstance. The static helpers below reach the instance state through it.
     */
    private static BluetoothController mInstance = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created with the last argument true; on the guest side DetectHostThread connects through it
     * to probe candidates. detectStop, close and a successful game connection stop and clear it.
     */
    private BluetoothService mDetectService = null;
    /**
     * Created with the last argument false; carries the game connection used by connectToServer,
     * sendToAll and the peer name and address getters.
     */
    private BluetoothService mPlayService = null;

    public static String MY_ADDRESS = "";

    /**
     * Per-device probe state, read by DetectHostThread on its own thread and written from
     * main-thread callbacks. The concurrent map lets the probe thread iterate while entries are
     * being put.
     */
    private ConcurrentHashMap<BluetoothDevice, HostResult> hostMap = new ConcurrentHashMap<BluetoothDevice, HostResult>();
    /**
     * Null until the first guestReady; each guestReady replaces it.
     */
    private DetectHostThread detectThread;

    /**
     * Set by host or guest and reset by close. In NONE, sendToAll and connectToServer do nothing
     * and detectStart only recreates the service.
     */
    private BluetoothState btstate = BluetoothState.NONE;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Codes 6 to 10 drive detection and connection in mHandler; STATE_CHANGE and WRITE are
     * accepted and ignored.
     */
    public static final int MESSAGE_DETECT_FAIL = 6;
    public static final int MESSAGE_DETECT_SUCCESS = 7;
    public static final int MESSAGE_CONNECT_FAIL = 8;
    public static final int MESSAGE_CONNECT_SUCCESS = 9;
    public static final int MESSAGE_DISCONNECTED = 10;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;


    public BluetoothState getBluetoothState()
    {
        return btstate;
    }


    /**
     * Creates the singleton on first use and caches the default adapter and its address. If the
     * platform reports no adapter, that first call returns null.
     */
    public static BluetoothController getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new BluetoothController();
            mInstance.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mInstance.mBluetoothAdapter == null)
                return null;
            MY_ADDRESS = mInstance.mBluetoothAdapter.getAddress();
        }

        return mInstance;
    }

    private BluetoothController()
    {
    }


    public static void setBluetoothName(String devName)
    {
        getInstance().mBluetoothAdapter.setName(devName);
    }

    public static String getBluetoothName()
    {
        return getInstance().mBluetoothAdapter.getName();
    }


    /**
     * hostMap is keyed by device, so the address is matched by a linear scan. True only for a GOOD
     * entry: an address that is BAD, UNKNOWN, ABSOLUTLY_BAD or not yet seen gives false.
     */
    public static boolean isAvailableAddress(String address)
    {
        ConcurrentHashMap<BluetoothDevice, HostResult> map = getInstance().hostMap;

        Set<BluetoothDevice> keys = map.keySet();
        Iterator<BluetoothDevice> iter = keys.iterator();
        while(iter.hasNext())
        {
            BluetoothDevice device = iter.next();
            String dev_address = device.getAddress();
            if(dev_address.equals(address))
            {
                HostResult result = map.get(device);
                if(result == HostResult.GOOD)
                    return true;
            }
        }

        return false;
    }


    /**
     * UNKNOWN: found by the scan, awaiting a probe. ABSOLUTLY_BAD: not a smartphone, never probed.
     * BAD: a probe or game connection failed, retried only when no UNKNOWN entry remains. GOOD:
     * offered to the activity and connectable.
     */
    private static enum HostResult
    {
        UNKNOWN,
        ABSOLUTLY_BAD,
        BAD,
        GOOD
    }

    /**
     * Called from the handler on a successful probe; the name comes from the message bundle rather
     * than from the device, and the activity is told on the GL thread.
     */
    private static void setGoodAddress(BluetoothDevice device, String devName)
    {
        ConcurrentHashMap<BluetoothDevice, HostResult> map = getInstance().hostMap;
        map.put(device, HostResult.GOOD);

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                BluetoothController.getInstance().activity.discoverAvailableServer(devName, device.getAddress());
            }
        });
    }




    /**
     * Same address scan as isAvailableAddress, but returns the stored result itself, or null when
     * no device has that address.
     */
    private static HostResult getHostResult(String address) {
        ConcurrentHashMap<BluetoothDevice, HostResult> map = getInstance().hostMap;

        Set<BluetoothDevice> keys = map.keySet();
        Iterator<BluetoothDevice> iter = keys.iterator();
        while(iter.hasNext())
        {
            BluetoothDevice device = iter.next();
            String dev_address = device.getAddress();
            if(dev_address.equals(address))
            {
                return map.get(device);
            }
        }

        return null;
    }


    /**
     * Empty string until host or guest has created the play service.
     */
    public static String getPeerName()
    {
        if(getInstance().mPlayService != null)
        {
            return getInstance().mPlayService.getPeerName();
        }

        return "";
    }


    public void setActivity(AppActivity activity_)
    {
        activity = activity_;
    }

    /**
     * For REQUEST_ENABLE_BT with RESULT_OK, detectStart runs hostReady or guestReady for the role
     * that host or guest stored, using the services they already created.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == activity.RESULT_OK) {
                    // Bluetooth is now enabled, so start detection
                    detectStart();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(activity, "BT not enabled", Toast.LENGTH_SHORT).show();
                }
        }
    }



    /**
     * Handles the BLOCK request: pauses probing and leaves mDetectService null until detectStart
     * recreates it, while the play service and scanning keep running.
     */
    public void detectStop() {
        // The probe thread ends first, so it makes no further connect call on the cleared service.
        if(detectThread != null && detectThread.isAlive()) {
            detectThread.exit();
        }
        if(mDetectService != null) {
            mDetectService.stop();
            mDetectService = null;
        }
    }

    /**
     * Recreates the detect service after detectStop has cleared it. The role setup only re-runs
     * while the service reports STATE_NONE.
     */
    public void detectStart() {
        if(mDetectService == null) {
            mDetectService = new BluetoothService(activity, mHandler, getBluetoothName(), true);
        }

        // With btstate NONE neither branch runs. In the guest role, each pass through guestReady
        // starts another DetectHostThread and registers the receiver again.
        if (mDetectService.getState() == BluetoothService.STATE_NONE) {
            if(btstate == BluetoothState.HOST) {
                hostReady();
            }
            else if(btstate == BluetoothState.GUEST) {
                guestReady();
            }
        }
    }



    /**
     * The role is stored first so that, when Bluetooth is off and the enable request returns
     * through onActivityResult, detectStart knows to run hostReady.
     */
    public void host()
    {
        btstate = BluetoothState.HOST;

        mDetectService = new BluetoothService(activity, mHandler, getBluetoothName(), true);
        mPlayService = new BluetoothService(activity, mHandler, getBluetoothName(), false);
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            hostReady();
        }
    }

    /**
     * Runs only once Bluetooth is on, either directly from host or after the enable request
     * succeeds.
     */
    private void hostReady()
    {
        ensureDiscoverable();
        mDetectService.start();
        mPlayService.start();
    }

    /**
     * Same setup as host, but the ready path is guestReady, which starts the probe thread and
     * scanning.
     */
    public void guest()
    {
        btstate = BluetoothState.GUEST;

        mDetectService = new BluetoothService(activity, mHandler, getBluetoothName(), true);
        mPlayService = new BluetoothService(activity, mHandler, getBluetoothName(), false);
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            guestReady();
        }
    }

    /**
     * The probe thread starts before hostMap has candidates; until one appears it just polls every
     * 100 ms. Bonded smartphones then become GOOD at once, while devices found by the scan arrive
     * through mReceiver as UNKNOWN for the thread to probe.
     */
    private void guestReady()
    {
        detectThread = new DetectHostThread();
        detectThread.start();

        getParedDeviceList();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mReceiver, filter);

        // Discovery restarts itself from mReceiver on each DISCOVERY_FINISHED until the receiver
        // is unregistered.
        doDiscovery();
    }


    /**
     * Ends the session in this order: cancel scanning, unregister the receiver, end the probe
     * thread, then stop the services.
     */
    public void close()
    {
        btstate = BluetoothState.NONE;
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        if(mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered, as in the host role or after a game connection already unregistered it;
            // the exception is swallowed.
            try {
                activity.unregisterReceiver(mReceiver);
            } catch(Exception e) {}
        }

        // The probe thread ends first, so it makes no further connect call on a cleared service.
        if(detectThread != null && detectThread.isAlive()) {
            detectThread.exit();
        }

        // A service in STATE_NONE is neither stopped nor cleared.
        if(mDetectService != null && mDetectService.getState() != BluetoothService.STATE_NONE) {
            mDetectService.stop();
            mDetectService = null;
        }
        if(mPlayService != null && mPlayService.getState() != BluetoothService.STATE_NONE) {
            mPlayService.stop();
            mPlayService = null;
        }
    }



    /**
     * Returns the cached address, reading it from the adapter while it still holds the initial
     * empty value; the default adapter is fetched first if none is held.
     */
    public String getMyAddress() {
        if(MY_ADDRESS == "")
        {
            if(mBluetoothAdapter == null)
            {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if(mBluetoothAdapter != null)
            {
                MY_ADDRESS = mBluetoothAdapter.getAddress();
            }
        }
        return MY_ADDRESS;
    }

    /**
     * Both roles read the play service's remote address; NONE or a missing play service gives an
     * empty string.
     */
    public String getServerAddress()
    {
        if(btstate == BluetoothState.GUEST)
        {
            if(mPlayService != null)
                return mPlayService.getRemoteAddress();
        }
        else if(btstate == BluetoothState.HOST)
        {
            if(mPlayService != null)
                return mPlayService.getRemoteAddress();
        }

        return "";
    }





    /**
     * Writes with String.getBytes, so in the platform default charset. With btstate NONE or no
     * play service the message is dropped without error.
     */
    public void sendToAll(String msg)
    {
        if(btstate != BluetoothState.NONE)
        {
            if(mPlayService != null)
            {
                mPlayService.write(msg.getBytes());
            }
        }
    }



    /**
     * Connects the play service only to a device recorded GOOD; an unseen or non-GOOD address is
     * ignored with no callback. A failed attempt comes back as MESSAGE_CONNECT_FAIL, which marks
     * the device BAD.
     */
    public void connectToServer(String address)
    {
        if(btstate != BluetoothState.NONE)
        {
            ConcurrentHashMap<BluetoothDevice, HostResult> map = getInstance().hostMap;

            Set<BluetoothDevice> keys = map.keySet();
            Iterator<BluetoothDevice> iter = keys.iterator();
            while(iter.hasNext())
            {
                BluetoothDevice device = iter.next();
                String dev_address = device.getAddress();
                if(dev_address.equals(address))
                {
                    if(map.get(device) == HostResult.GOOD)
                    {
                        mPlayService.connect(device);
                    }
                }
            }
        }
    }



    /**
     * Asks for 300 seconds of discoverability unless the adapter is already connectable and
     * discoverable. startActivity is used, so the user's answer is not reported back.
     */
    private void ensureDiscoverable() {
        if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            activity.startActivity(discoverableIntent);
        }
    }

    /**
     * Anything bonded whose class is not a smartphone becomes ABSOLUTLY_BAD. Bonded smartphones
     * become GOOD and are offered to the activity without a probe.
     */
    private void getParedDeviceList()
    {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (final BluetoothDevice device : pairedDevices) {
                if(device.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.PHONE_SMART)
                {
                    hostMap.put(device, HostResult.ABSOLUTLY_BAD);
                    continue;
                }

                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothController.this.activity.discoverAvailableServer(device.getName(), device.getAddress());
                    }
                });
                hostMap.put(device, HostResult.GOOD);
            }
        }
    }




    private void doDiscovery() {
        // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }



    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper; mHandler is given to every BluetoothService this class creates.
        // Work for the game is queued onto the GL thread through queueEvent.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    {
                        // obj carries the received text. The peer name and address are read from
                        // mPlayService when the runnable runs on the GL thread, not when the
                        // message arrived.
                        final String message = (String) msg.obj;
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothController.this.activity.recievedMessage
                                        (BluetoothController.this.mPlayService.getPeerName(), BluetoothController.this.mPlayService.getRemoteAddress(), message);
                            }
                        });
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    Toast.makeText(activity.getApplicationContext(), msg.getData().getString(DEVICE_NAME),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(activity.getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                // Wakes the probe thread and marks the device it was probing BAD.
                case MESSAGE_DETECT_FAIL:
                    if(detectThread != null)
                        detectThread.onConnectFail();
                    break;
                // obj is the probed device and the bundle's name key holds its name.
                // onConnectSuccess only wakes the thread; setGoodAddress records GOOD and tells
                // the activity.
                case MESSAGE_DETECT_SUCCESS:
                    if(detectThread != null)
                        detectThread.onConnectSuccess();
                    setGoodAddress((BluetoothDevice)msg.obj, msg.getData().getString("name"));
                    break;
                case MESSAGE_CONNECT_FAIL:
                    {
                        // The address is taken now so the runnable doesn't read msg, which the
                        // looper recycles after dispatch. BAD lets the probe thread retry the
                        // device once no UNKNOWN entry remains.
                        final String address = ((BluetoothDevice)msg.obj).getAddress();
                        hostMap.put((BluetoothDevice) msg.obj, HostResult.BAD);
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothController.this.activity.failToConnectToServer(address);
                            }
                        });
                    }
                    break;
                // Once a game connection exists, detection is torn down (receiver, probe thread,
                // detect service) while the play service stays. The role picks the callback; in
                // NONE the activity hears nothing.
                case MESSAGE_CONNECT_SUCCESS:
                    // Unregister broadcast listeners
                    if(mReceiver != null) {
                        try {
                            activity.unregisterReceiver(mReceiver);
                        } catch(Exception e) {}
                    }

                    if(detectThread != null && detectThread.isAlive()) {
                        detectThread.exit();
                    }

                    if(mDetectService != null && mDetectService.getState() != BluetoothService.STATE_NONE) {
                        mDetectService.stop();
                        mDetectService = null;
                    }

                    if(btstate == BluetoothState.HOST) {
                        final String address = ((BluetoothDevice)msg.obj).getAddress();
                        final String name = ((BluetoothDevice)msg.obj).getName();
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothController.this.activity.connectedFromClient(name, address);
                            }
                        });
                    }
                    else if(btstate == BluetoothState.GUEST) {
                        final String address = ((BluetoothDevice)msg.obj).getAddress();
                        final String name = ((BluetoothDevice)msg.obj).getName();
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothController.this.activity.connectedToServer(name, address);
                            }
                        });
                    }
                    break;
                case MESSAGE_DISCONNECTED:
                    {
                        // The name argument is an empty string here; only the address identifies
                        // the lost peer.
                        final String address = ((BluetoothDevice)msg.obj).getAddress();
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothController.this.activity.disconnected("", address);
                            }
                        });
                    }
                    break;
            }
        }
    };


    /**
     * Bonded devices are skipped, as getParedDeviceList has already classed them. Otherwise a
     * non-smartphone becomes ABSOLUTLY_BAD and a smartphone UNKNOWN. put overwrites, so a
     * smartphone found again after being BAD or GOOD goes back to UNKNOWN and is probed again.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if(device.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.PHONE_SMART)
                    {
                        hostMap.put(device, HostResult.ABSOLUTLY_BAD);
                        return;
                    }
                    hostMap.put(device, HostResult.UNKNOWN);
                }

            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                doDiscovery();
            }
        }
    };


    /**
     * Probes at most one candidate at a time: it calls connect on the detect service, then blocks
     * until the handler reports through onConnectFail or onConnectSuccess, or until exit is
     * called.
     */
    private class DetectHostThread extends Thread {
        private boolean exit = false;

        private BluetoothDevice mDevice;

        /**
         * The method holds the thread's monitor, which wait releases, so the synchronized
         * callbacks can run and notify. Trace: exit during the unbounded wait wakes it, the loop
         * still waits up to 100 ms, then sees exit and ends.
         */
        @Override
        public synchronized void run() {
            while(!exit) {
                mDevice = fetchDevice();
                if(mDevice != null) {
                    mDetectService.connect(mDevice);
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //try to sleep
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns the first UNKNOWN device in iteration order, else the first BAD one, else null.
         * Example: {A: BAD, B: UNKNOWN} gives B, and {A: BAD, C: GOOD} gives A, so a BAD device is
         * retried whenever nothing new is waiting.
         */
        private BluetoothDevice fetchDevice() {
            BluetoothDevice badHost = null;
            Set<BluetoothDevice> keys = hostMap.keySet();
            Iterator<BluetoothDevice> iter = keys.iterator();
            while(iter.hasNext()) {
                BluetoothDevice device = iter.next();
                HostResult result = hostMap.get(device);
                if(result == HostResult.UNKNOWN) {
                    return device;
                }
                else if(badHost == null && result == HostResult.BAD) {
                    badHost = device;
                }
            }

            return badHost;
        }

        public synchronized void exit() {
            exit = true;
            notify();
        }

        /**
         * notify only takes effect once this method releases the monitor, so the BAD mark on
         * mDevice is in place before the probe thread fetches its next device.
         */
        public synchronized void onConnectFail() {
            notify();
            hostMap.put(mDevice, HostResult.BAD);
        }

        public synchronized void onConnectSuccess() {
            notify();
        }
    }


    public enum BluetoothState {
        NONE,
        HOST,
        GUEST
    }


}
