package ble.gattmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ble.BluetoothCommand;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import miband.api.MiBandUUID;
import miband.events.EventCharacteristicWriteDone;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs GATT operations one at a time. A single-thread executor takes a one-permit semaphore before
 * each command. Permits are handed back by the matching GATT callback, by a timeout, by a command
 * that fails to start, or by disconnect, and all callbacks are forwarded to the listener.
 */
public class GattManager extends BluetoothGattCallback {
    private static final String TAG = "GattManager";

    private BluetoothGatt connectedGatt;

    /** Bluetooth core management **/
    private final ConcurrentLinkedQueue<BluetoothCommand> commandsQueue = new ConcurrentLinkedQueue<>();
    private Executor commandExecutor = Executors.newSingleThreadExecutor();
    /**
     * The one permit means only one command waits for its callback at a time; fair ordering keeps
     * commands in queue order.
     */
    private Semaphore commandLock = new Semaphore(1, true);
    /**
     * Bound to the looper of the creating thread, so the object must be built on a thread that has
     * one.
     */
    private Handler handler = new Handler();
    private static final int BLUETOOTH_COMMAND_TIMEOUT = 5000;

    private final Object gattMonitor = new Object();

    private GattManagerListener listener;


    public GattManager(GattManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Holding the queue's monitor keeps enqueue and submission in the same order across callers.
     */
    private void queueCommand(final BluetoothCommand command) {
        synchronized (commandsQueue) {

            // add the command to the in-progress queue
            commandsQueue.add(command);

            // queue the runnable to be ran as soon as possible AKA attempt to start it
            ExecuteCommandRunnable runCommandRunnable = new ExecuteCommandRunnable(command);
            commandExecutor.execute(runCommandRunnable);
        }
    }


    /**
     * Drops the head entry and frees the permit so the next command can run. Each call releases a
     * permit even when the queue is empty.
     */
    private void dequeueCommand() {
        commandsQueue.poll();
        commandLock.release();
    }


    public BluetoothGatt getConnectedGatt() {
        return connectedGatt;
    }

    public void setConnectedGatt(BluetoothGatt connectedGatt) {
        this.connectedGatt = connectedGatt;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Keeps the first gatt reported, so a later callback never overwrites it.
        synchronized (gattMonitor) {
            if (connectedGatt == null) {
                connectedGatt = gatt;
            }
        }
        if(newState == BluetoothProfile.STATE_CONNECTED){

        } else if(newState == BluetoothProfile.STATE_DISCONNECTED){

            // Closes the handle and clears pending commands on any disconnect, whatever the
            // status.
            disconnect();

        }
        listener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Each read or write callback below finishes one queued command. Without the dequeue, the
        // executor would stay blocked until the timeout fired.
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d(TAG, "handle descriptor write: " + status);
        dequeueCommand();
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Log.d(TAG, "handle descriptor read: " + status);
        dequeueCommand();
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Discovery is not queued, so it releases no permit.
        listener.onServicesDiscovered(gatt, status);

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        dequeueCommand();
        Log.d(TAG, "handle read: " + status);
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications are unsolicited and do not finish a queued command.
        listener.onCharacteristicChanged(gatt, characteristic);

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.d(TAG, "handle write: " + status);
        dequeueCommand();
        listener.onCharacteristicWrite(gatt, characteristic, status);
        // Posted after the listener, so bus subscribers see the write once the listener has
        // handled it.
        EventBus.getDefault().post(new EventCharacteristicWriteDone(characteristic));

    }

    /**
     * Turns on local notification, then writes the client configuration descriptor. Only the
     * descriptor write produces a callback that releases the permit.
     */
    public void enableCharacteristicNotification(final BluetoothGattCharacteristic chara) {
        queueCommand(new BluetoothCommand() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                synchronized (gattMonitor) {
                    if (connectedGatt != null) {
                        connectedGatt.setCharacteristicNotification(chara, true);
                        BluetoothGattDescriptor clientConfig = chara.getDescriptor(MiBandUUID.CLIENT_CHARACTERISTIC_CONFIG);
                        if (clientConfig != null) {
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            return connectedGatt.writeDescriptor(clientConfig);
                        }
                    }
                }
                // A false result hands the permit back at once.
                return false;
            }
        });
    }


    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        queueCommand(new BluetoothCommand() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                synchronized (gattMonitor) {
                    if (connectedGatt != null && characteristic != null) {
                        characteristic.setValue(value);
                        // Logs the array reference, not its bytes.
                        Log.d(TAG, "Wrote : " + value + " " + characteristic.getUuid().toString());
                        return connectedGatt.writeCharacteristic(characteristic);
                    }
                }
                return false;
            }
        });
    }



    /**
     * Queue a read of a characteristic
     */

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        queueCommand(new BluetoothCommand() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                synchronized (gattMonitor) {
                    if (connectedGatt != null && characteristic != null) {
                        Log.d(TAG, "READ FROM : " + characteristic.getUuid().toString());
                        return connectedGatt.readCharacteristic(characteristic);
                    }
                }
                return false;
            }
        });
    }

    /**
     * A false autoConnect asks for a direct connection; this manager receives all callbacks.
     */
    public void connect(Context context, BluetoothDevice device) {
        synchronized (gattMonitor) {
            device.connectGatt(context, false, this);
        }
    }

    /**
     * Releases the permit of a command cut off mid-flight so that it cannot stall the executor
     * after the handle is gone; with no command holding the permit, none is added.
     */
    public void disconnect(){
        synchronized (gattMonitor){
            if(connectedGatt != null){
                connectedGatt.disconnect();
                connectedGatt.close();
                connectedGatt = null;
                commandsQueue.clear();
                if (commandLock.availablePermits() == 0)
                    dequeueCommand();
            }
        }

    }

    /**
     * Calls the hidden refresh method through reflection; any failure yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }


    /** Command implementations **/

    private class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand mCommand;

        ExecuteCommandRunnable(BluetoothCommand command) {
            mCommand = command;
        }

        @Override
        public void run() {
            // Blocks the executor thread until the previous command's callback or timeout releases
            // the permit.
            commandLock.acquireUninterruptibly();

            // drop the command if no callback has dequeued it in time; timed from its start, and
            // only while it is still the head, so no other command's permit is freed
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (commandsQueue.peek() == mCommand)
                        dequeueCommand();
                }
            }, BLUETOOTH_COMMAND_TIMEOUT);

            // The command gets the current handle, which may be null once disconnected. A command
            // that did not start gets no callback, so it hands its permit back at once.
            if (!mCommand.execute(connectedGatt)) {
                commandsQueue.remove(mCommand);
                commandLock.release();
            }
        }
    }

}
