/*
 * Keeps one serial link at a time to a Bluetooth device and reports it to a Handler. connect()
 * replaces any earlier link with a new LinkThread, which opens the socket, reports the device and
 * then loops, posting each chunk it reads. The state lives in mState behind the object's lock, and
 * every change is posted as MESSAGE_STATE_CHANGE. A link that ends resets the state only if it is
 * still the current one, so an older thread that finishes late cannot knock a newer link back to
 * idle.
 */
package com.bridania.regin.wireless.charger.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bridania.regin.wireless.charger.service.LocalService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial link (RFCOMM, serial port profile) to the charger. Reports to the handler with
 * LocalService's message codes; the state is 0 idle, 2 connecting or 3 connected.
 */
public class BtSerialService {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * This is the well-known serial port profile UUID.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private int mState = STATE_NONE;
    private LinkThread mLinkThread;

    public BtSerialService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The new state travels as arg1 of the message.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(LocalService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * stop() first closes any earlier link. The new thread is stored before it starts, so its
     * later connected() and linkEnded() calls match it.
     */
    public synchronized void connect(BluetoothDevice device) {
        stop();
        mLinkThread = new LinkThread(device);
        setState(STATE_CONNECTING);
        mLinkThread.start();
    }

    /**
     * mLinkThread is cleared before the old thread notices its closed socket, which makes that
     * thread's linkEnded() a no-op. Idle is posted only when the state actually changes.
     */
    public synchronized void stop() {
        if (mLinkThread != null) {
            mLinkThread.close();
            mLinkThread = null;
        }
        if (mState != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    /**
     * Sent only while connected; otherwise the bytes are dropped.
     */
    public void write(byte[] out) {
        LinkThread link;
        // The link is taken under the lock but written outside it, so a slow write does not hold
        // up state changes. CONNECTED is set only while mLinkThread is non-null, so link is never
        // null here.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            link = mLinkThread;
        }
        link.write(out);
    }

    /**
     * Ends the link this thread owns and goes back to idle, unless a newer link has replaced it.
     */
    private synchronized void linkEnded(LinkThread link) {
        if (mLinkThread == link) {
            mLinkThread = null;
            setState(STATE_NONE);
        }
    }

    private synchronized void connected(LinkThread link, BluetoothDevice device) {
        // A thread that a later connect() has replaced reports nothing.
        if (mLinkThread != link) {
            return;
        }
        // The name and address are posted before the CONNECTED state, so the handler knows the
        // device by the time the state arrives.
        Message msg = mHandler.obtainMessage(LocalService.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(LocalService.DEVICE_NAME, device.getName());
        bundle.putString(LocalService.DEVICE_ADDRESS, device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Connects to the device, then reads from it until the link closes.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * The field is volatile because close() runs on the caller's thread while run() assigns
         * the socket.
         */
        private volatile BluetoothSocket mSocket;
        private OutputStream mOut;

        LinkThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                mSocket.connect();
                InputStream in = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
                connected(this, mDevice);
                byte[] buffer = new byte[1024];
                int bytes;
                // read() returns -1 when the stream ends, which ends the loop just as an exception
                // does.
                while ((bytes = in.read(buffer)) > 0) {
                    // The next read reuses the buffer, so each message gets its own copy of
                    // exactly the bytes read.
                    byte[] read = new byte[bytes];
                    System.arraycopy(buffer, 0, read, 0, bytes);
                    mHandler.obtainMessage(LocalService.MESSAGE_READ, bytes, -1, read).sendToTarget();
                }
            } catch (IOException e) {
                // connect failed or the link was lost
            }
            // This runs after both a normal end and a failure, so the socket is always closed and
            // the service goes idle.
            close();
            linkEnded(this);
        }

        void write(byte[] out) {
            try {
                mOut.write(out);
                mOut.flush();
                mHandler.obtainMessage(LocalService.MESSAGE_WRITE, out.length, -1, out).sendToTarget();
            } catch (IOException e) {
                // Closing the socket also ends the read loop in run(), which then resets the
                // state.
                close();
            }
        }

        void close() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
