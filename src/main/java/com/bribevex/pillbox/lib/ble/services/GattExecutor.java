/*
 * Serializes GATT operations on one connection: actions are queued, and at most one may be
 * outstanding at a time, held in mCurrentAction. execute pops and runs actions in order. An action
 * returning true is finished and the next one runs, while false leaves it current and stops the
 * loop. The GATT callbacks below clear the current action and call execute again, so the queue
 * advances only as replies arrive. After service discovery, every discovered service,
 * characteristic and descriptor is logged.
 */
package com.bribevex.pillbox.lib.ble.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.LinkedList;
import java.util.List;

/**
 * @hide
 */
public class GattExecutor extends BluetoothGattCallback{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Pending actions in first-in first-out order; executeAction appends and execute pops from the
     * head.
     */
    private final LinkedList<ServiceAction> queue = new LinkedList<ServiceAction>();
    /**
     * Non-null while an action waits for its callback; execute does nothing until a callback sets
     * it back to null.
     */
    private volatile ServiceAction mCurrentAction;

    /**
     * run the head of queue
     */
    public void execute(BluetoothGatt bluetoothGatt) {
        /**
         * only mCurrentAction is NULL, so we can perform the task
         */
        if (mCurrentAction != null) {
            return;
        }
        
        ServiceAction action;
        boolean isDone = queue.isEmpty(); 
            // Example: with queue [A, B], where A returns true and B returns false, A runs and is
            // cleared, then B runs and stays current.
            while(!isDone) {
                mCurrentAction = queue.pop();
                action = mCurrentAction;
                
                MyLog.v(TAG, "current action: " + mCurrentAction.toString());
                MyLog.v(TAG, "queue remain size: " + queue.size());
                isDone = action.execute(bluetoothGatt);
                if(!isDone) {
                	break;
                }
                // Cleared only after a finished action, so the next pop starts with no outstanding
                // request.
                mCurrentAction = null;
                isDone = queue.isEmpty();
            }
    }
    
    /**
     * Appends and then tries to run; if another action is outstanding, the new one stays queued
     * until a callback resumes the queue.
     */
    public void executeAction(BluetoothGatt bluetoothGatt, ServiceAction action){
    	queue.add(action);
		execute(bluetoothGatt);
    }

    public static abstract class ServiceAction {

        /**
         * A no-op action that always finishes immediately.
         */
        public static final ServiceAction NULL = new ServiceAction(ActionType.NONE) {
         
            @Override
            public boolean execute(BluetoothGatt bluetoothGatt) {
                return true;
            }
            
            @Override
            public String toString() {
            	return "NULL action";
            }
        };
        /**
         * Returns true when the action is complete, or false when a request is in flight and a
         * callback must resume the queue.
         */
        public abstract boolean execute(BluetoothGatt bluetoothGatt);
        @Override
        public abstract String toString();

        private final ActionType type;
        
        public ServiceAction(ActionType type) {
        	this.type = type;
        }

        public ActionType getType() {
            return type;
        }

        public static enum ActionType {
            NONE,
            READ,
            NOTIFY,
            WRITE;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
    		int newState) {
    	super.onConnectionStateChange(gatt, status, newState);
    	MyLog.v(TAG, "onConnectionStateChange: " + status + " => " + newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        MyLog.v(TAG, "onServicesDiscovered, status: " + status);
        dumpBleServices(gatt);
    }
    
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
    		BluetoothGattCharacteristic characteristic, int status) {
    	super.onCharacteristicRead(gatt, characteristic, status);
    	MyLog.v(TAG, "onCharacteristicRead: " + status);
    	// A read reply that arrives while a write is current does not clear it, so the write keeps
    	// waiting for its own callback.
    	if (mCurrentAction != null && mCurrentAction.getType() == ServiceAction.ActionType.WRITE) {
            MyLog.w(TAG, "queue is busying");
            return;
        }
    	mCurrentAction = null;
        execute(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
    		BluetoothGattCharacteristic characteristic) {
    	super.onCharacteristicChanged(gatt, characteristic);
    	MyLog.v(TAG, "onCharacteristicChanged");
    	MyLog.d(TAG, "Receive data: " + DeviceHelper.ByteArrayToHexString(characteristic.getValue()));
    	// Any notification clears the current action, whatever its type, and resumes the queue.
    	mCurrentAction = null;
		execute(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
    		BluetoothGattCharacteristic characteristic, int status) {
    	super.onCharacteristicWrite(gatt, characteristic, status);
    	MyLog.v(TAG, "onCharacteristicWrite: " + status);
    	MyLog.v(TAG, DeviceHelper.ByteArrayToHexString(characteristic.getValue()));
    	// A write reply clears the current action whatever its status.
    	mCurrentAction = null;
		execute(gatt);
    }


    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
    		BluetoothGattDescriptor descriptor, int status) {
    	super.onDescriptorRead(gatt, descriptor, status);
    	// Only logs; descriptor reads do not advance the queue.
    	MyLog.v(TAG, "onDescriptorRead: " + status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
    		BluetoothGattDescriptor descriptor, int status) {
    	super.onDescriptorWrite(gatt, descriptor, status);
    	MyLog.v(TAG, "onDescriptorWrite: " + status);
    	// As with reads, a pending write is left in place; otherwise the descriptor write sent by
    	// a notify action counts as complete.
    	if (mCurrentAction != null && mCurrentAction.getType() == ServiceAction.ActionType.WRITE) {
            MyLog.w(TAG, "queue is busying");
            return;
        }
    	mCurrentAction = null;
        execute(gatt);
    	
    }
    
    /**
     * Logs every discovered service, characteristic and descriptor UUID, with each descriptor's
     * permissions.
     */
    public void dumpBleServices(BluetoothGatt gatt) {
		List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService service : services) {
			MyLog.v(TAG, "Service: " + service.getUuid());
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				MyLog.v(TAG, "  Char: " + characteristic.getUuid());
				List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
				for (BluetoothGattDescriptor descriptor : descriptors) {
					MyLog.v(TAG, "    descriptor: " + descriptor.getUuid() + " permissions:" + descriptor.getPermissions());
				}
			}
		}
        
    }
}
