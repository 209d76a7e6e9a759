package gr.belvitor.wavetask;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a Bluetooth receipt printer. connect() works on a background thread and
 * reports through the Handler: what 1 = state change (arg1 = new state, 3 = connected), 4 = device
 * name (Bundle "printer"), 6 = connection lost, 7 = unable to connect. write() sends raw bytes
 * while connected; a failed write counts as a lost connection.
 */
public class BluetoothService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    private final Handler _handler;
    private int _state = STATE_NONE;
    private BluetoothSocket _socket;
    private OutputStream _out;
    private String _address;
    // Each connect() gets a new number; a connect thread whose number is no longer current was
    // cancelled by stop() or a newer connect() and reports nothing.
    private int _attempt = 0;

    // The context is not needed by the link itself; callers pass their activity.
    public BluetoothService(Context context, Handler handler) {
        _handler = handler;
    }

    public synchronized int getState() {
        return _state;
    }

    /**
     * While an attempt is running a new call is ignored; when already connected to the same
     * device the connected state is reported again. Otherwise any old link is closed and a new
     * one is opened.
     */
    public synchronized void connect(final BluetoothDevice device) {
        if (_state == STATE_CONNECTING) return;
        if (_state == STATE_CONNECTED && device.getAddress().equals(_address)) {
            setState(STATE_CONNECTED);
            return;
        }
        closeSocket();
        final int attempt = ++_attempt;
        _address = device.getAddress();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnect(device, attempt);
            }
        }, "BluetoothService-connect").start();
    }

    private void runConnect(BluetoothDevice device, int attempt) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                if (attempt != _attempt) {
                    closeQuietly(socket);
                    return;
                }
                // kept here so stop() can close it and end a blocking connect()
                _socket = socket;
            }
            socket.connect();
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                if (attempt != _attempt) {
                    closeQuietly(socket);
                    return;
                }
                _out = out;
                Message msg = _handler.obtainMessage(MESSAGE_DEVICE_NAME);
                Bundle bundle = new Bundle();
                bundle.putString("printer", deviceName(device));
                msg.setData(bundle);
                _handler.sendMessage(msg);
                setState(STATE_CONNECTED);
            }
        } catch (IOException | SecurityException ex) {
            synchronized (this) {
                if (attempt != _attempt) return;
                closeSocket();
                setState(STATE_NONE);
                _handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
            }
        }
    }

    public void write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            if (_state != STATE_CONNECTED) return;
            out = _out;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            synchronized (this) {
                if (_out != out) return;
                closeSocket();
                setState(STATE_NONE);
                _handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
            }
        }
    }

    public synchronized void stop() {
        _attempt++;
        closeSocket();
        setState(STATE_NONE);
    }

    private void setState(int state) {
        _state = state;
        _handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private void closeSocket() {
        if (_socket != null) closeQuietly(_socket);
        _socket = null;
        _out = null;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }

    // Reading the name needs BLUETOOTH_CONNECT on Android 12+; the address stands in without it.
    private static String deviceName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ex) {
        }
        return name != null ? name : device.getAddress();
    }
}
