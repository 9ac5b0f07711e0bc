package com.valvifen.indianpoker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * One RFCOMM link of BluetoothController, run on its own thread. The detect link answers probes
 * with this phone's name (host) or probes a phone for that name (guest); the play link carries the
 * game's messages between the two phones. Results go to the handler as the
 * BluetoothController.MESSAGE_* codes.
 */
public class BluetoothService {
    private static final UUID DETECT_UUID = UUID.fromString("c59179a8-cd0c-4d93-b2aa-083507f19612");
    private static final UUID PLAY_UUID = UUID.fromString("3285a915-c8c7-48b1-b2e1-ddaebbc9abc3");

    public static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler;
    private final String mName;
    private final boolean mDetect;
    private final UUID mUuid;

    private LinkThread mThread = null;
    // The play link's peer. It stays after the peer drops, so messages read before that still
    // name it, and is cleared by stop().
    private BluetoothDevice mPeer = null;

    public BluetoothService(Context context, Handler handler, String name, boolean detect) {
        mHandler = handler;
        mName = name;
        mDetect = detect;
        mUuid = detect ? DETECT_UUID : PLAY_UUID;
    }

    public synchronized int getState() {
        if (mThread == null) {
            return STATE_NONE;
        }
        if (mThread.mSocket != null) {
            return STATE_CONNECTED;
        }
        return mThread.mDevice == null ? STATE_LISTEN : STATE_CONNECTING;
    }

    /**
     * Listens for probes (detect) or for one guest (play). A service that already runs keeps its
     * thread.
     */
    public synchronized void start() {
        if (mThread == null) {
            mThread = new LinkThread(null);
            mThread.start();
        }
    }

    /**
     * Probes the device (detect) or joins it (play), ending whatever this service ran before.
     */
    public synchronized void connect(BluetoothDevice device) {
        stop();
        mThread = new LinkThread(device);
        mThread.start();
    }

    public synchronized void stop() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
        mPeer = null;
    }

    /**
     * Writes to the play link; nothing happens without one.
     */
    public void write(byte[] buffer) {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mThread == null ? null : mThread.mSocket;
        }
        if (socket != null) {
            try {
                socket.getOutputStream().write(buffer);
            } catch (IOException e) {
                // The reading side notices the dropped link.
            }
        }
    }

    public synchronized String getPeerName() {
        return mPeer == null ? "" : mPeer.getName();
    }

    public synchronized String getRemoteAddress() {
        return mPeer == null ? "" : mPeer.getAddress();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Listens when mDevice is null and connects to mDevice otherwise. A play link is read on the
     * same thread until it drops. Nothing is sent once stop() has canceled it.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        private Closeable mCloseable = null;
        private boolean mCanceled = false;
        private volatile BluetoothSocket mSocket = null;

        LinkThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket = mDevice == null ? listen() : dial();
            if (socket != null) {
                read(socket);
            }
            synchronized (BluetoothService.this) {
                if (mThread == this) {
                    mThread = null;
                }
            }
        }

        /**
         * Detect answers every probe with the name until canceled; play gives back the socket of
         * the first guest and stops listening.
         */
        private BluetoothSocket listen() {
            try {
                BluetoothServerSocket server =
                        mAdapter.listenUsingRfcommWithServiceRecord(mDetect ? "detect" : "play", mUuid);
                hold(server);
                while (true) {
                    BluetoothSocket socket = server.accept();
                    if (!mDetect) {
                        server.close();
                        return socket;
                    }
                    try {
                        socket.getOutputStream().write(mName.getBytes());
                    } catch (IOException e) {
                        // This prober went away; keep answering the others.
                    }
                    closeQuietly(socket);
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Detect reads the name the host sent and reports it; play gives back the joined socket.
         */
        private BluetoothSocket dial() {
            BluetoothSocket socket = null;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(mUuid);
                hold(socket);
                socket.connect();
                if (!mDetect) {
                    return socket;
                }
                byte[] buffer = new byte[1024];
                int bytes = socket.getInputStream().read(buffer);
                socket.close();
                if (bytes < 0) {
                    throw new IOException("The host sent no name");
                }
                Message msg = mHandler.obtainMessage(BluetoothController.MESSAGE_DETECT_SUCCESS, mDevice);
                Bundle data = new Bundle();
                data.putString("name", new String(buffer, 0, bytes));
                msg.setData(data);
                send(msg);
            } catch (IOException e) {
                closeQuietly(socket);
                send(mDetect ? mHandler.obtainMessage(BluetoothController.MESSAGE_DETECT_FAIL)
                        : mHandler.obtainMessage(BluetoothController.MESSAGE_CONNECT_FAIL, mDevice));
            }
            return null;
        }

        private void read(BluetoothSocket socket) {
            BluetoothDevice peer = mDevice == null ? socket.getRemoteDevice() : mDevice;
            synchronized (BluetoothService.this) {
                if (mThread != this) {
                    closeQuietly(socket);
                    return;
                }
                mPeer = peer;
                mSocket = socket;
            }
            send(mHandler.obtainMessage(BluetoothController.MESSAGE_CONNECT_SUCCESS, peer));
            try {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[1024];
                int bytes;
                while ((bytes = in.read(buffer)) >= 0) {
                    send(mHandler.obtainMessage(BluetoothController.MESSAGE_READ, new String(buffer, 0, bytes)));
                }
            } catch (IOException e) {
                // The link dropped.
            }
            closeQuietly(socket);
            send(mHandler.obtainMessage(BluetoothController.MESSAGE_DISCONNECTED, peer));
        }

        /**
         * Keeps what cancel() must close; a thread canceled before it got there closes it at once.
         */
        private synchronized void hold(Closeable closeable) throws IOException {
            if (mCanceled) {
                closeable.close();
                throw new IOException("Stopped");
            }
            mCloseable = closeable;
        }

        private synchronized void send(Message msg) {
            if (!mCanceled) {
                msg.sendToTarget();
            }
        }

        /**
         * Closing ends a blocked accept, connect or read on a phone; the interrupt ends them where
         * a close does not reach a waiting thread.
         */
        synchronized void cancel() {
            mCanceled = true;
            interrupt();
            closeQuietly(mCloseable);
            closeQuietly(mSocket);
        }
    }
}
