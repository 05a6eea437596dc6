/*
 * Routes notification bytes from the device to commands. A command that has written a request
 * registers a wait object and blocks on a condition of the shared lock. dispatchNotify reassembles
 * fragmented 0xE6 packets, hands a matching packet to that waiter and wakes it once its count is
 * reached. A packet for no waiting command becomes a new command instance from the notify table
 * and is forwarded to the app. Only one wait object exists at a time, and mCurrentExecuteCmd,
 * mCmdSize and arrCmd are shared by both paths.
 */
package com.bribevex.pillbox.lib.cmd;

import com.bribevex.pillbox.lib.api.DeviceHelper;
import com.bribevex.pillbox.lib.cmd.exceptions.CmdInternalException;
import com.bribevex.pillbox.lib.util.MyLog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PillboxCmdDispatcher {
	private final String TAG = this.getClass().getSimpleName();
	private static PillboxCmdDispatcher mInstance;
	private Lock mLock = new ReentrantLock();
	/**
	 * The single pending wait object, or null. executeCmd sets it; it is cleared when its count
	 * reaches zero, when its wait ends, or by resetCurrentExecuteCmd.
	 */
	private ExecuteCmdWaitObject mCurrentExecuteCmd;

	/**
	 * Declared payload length of an 0xE6 packet still being assembled; 0 means the next buffer
	 * starts a new packet.
	 */
	private int mCmdSize = 0;
	/**
	 * Bytes of the packet being assembled, set to null after each complete packet is handled.
	 */
	private byte[] arrCmd;
	/**
	 * A second caller while a command is pending returns at once without waiting, so its
	 * notification list stays empty.
	 */
	public void executeCmd(PillboxCmd cmd) throws InterruptedException, CmdInternalException {

		if (mCurrentExecuteCmd != null) {
			MyLog.e(TAG, "Previous command is not executed yet.");
			return;
		}

		mCurrentExecuteCmd = new ExecuteCmdWaitObject(cmd);
		mCurrentExecuteCmd.waitForResult();

		MyLog.v(TAG, "Success to execute cmd" + cmd.getWriteCmdId());
	}

	/**
	 * Returns false while a packet is incomplete or when processing fails. It returns true once
	 * the packet has been given to the waiter, dropped as unknown, or forwarded to the app. mLock
	 * is held throughout, so the waiter's count changes and its signal happen under the lock it
	 * waits on.
	 */
	public boolean dispatchNotify(byte[] buffer) throws CmdInternalException {
		MyLog.v(TAG, " dispatch notification " + DeviceHelper.ByteArrayToHexString(buffer));
		if( buffer== null || buffer.length < 1){
			MyLog.e(TAG, "invalid notify command!");
			return false;
		}
		
		mLock.lock();
		byte cmd = buffer[0];
		boolean ret = analysisData(buffer);
		if(!ret){
			mLock.unlock();
			return false;
		}
		// The id is read from the assembled packet, which for a continuation starts with the first
		// fragment's id rather than the current buffer's.
		if (arrCmd.length >=1){
			cmd = arrCmd[0];
			mCmdSize = 0;
		} else {
			mLock.unlock();
			return false;
		}
		
		if (mCurrentExecuteCmd != null) {
			MyLog.println("mCurrentExecuteCmd != null");
			if (mCurrentExecuteCmd.isForMe(cmd)) {
				MyLog.println("mCurrentExecuteCmd.isForMe(cmdId)");
				// True only on the last expected notification, so the slot is freed then; earlier
				// notifications leave the waiter registered for the rest.
				if (mCurrentExecuteCmd.dispatchNotify(arrCmd)) {
					mCurrentExecuteCmd = null;
				}
				mLock.unlock();
				arrCmd = null;
				return true;
			}
			MyLog.println("mCurrentExecuteCmd.isForMe(cmdId)222");
		}else
			MyLog.println("mCurrentExecuteCmd = null");

		// Unsolicited path: an id with no registered class is logged and dropped, and the method
		// still returns true.
		Class<?> cls = PillboxCmd.getNotifyCmdClass(cmd);
		if (cls == null) {
			MyLog.e(TAG, "Can not find notification class for notify cmd: " + cmd);
			mLock.unlock();
			arrCmd = null;
			return true;
		}

		PillboxCmd cmd_object = null;
		// Constructing a command clears the pending command; a command still waiting for its own
		// notifications is kept.
		ExecuteCmdWaitObject waiting = mCurrentExecuteCmd;
		try {
			cmd_object = (PillboxCmd) cls.newInstance();
		} catch (InstantiationException e) {
			MyLog.e(TAG, "Fail to create instance for " + cls.getName());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			MyLog.e(TAG, "Fail to create instance for " + cls.getName());
			e.printStackTrace();
		}
		mCurrentExecuteCmd = waiting;

		if (cmd_object != null) {
			MyLog.println("cmd != null");
			cmd_object.addNotifyData(arrCmd);
			try {
				cmd_object.processNotifyData();
				mLock.unlock();
				arrCmd = null;
				return true;
			} catch (CmdInternalException e) {
				MyLog.e(TAG, "Fail to process notify data.");
			}
		}else {
			MyLog.println("cmd = null");
		}
		mLock.unlock();
		arrCmd = null;
		return false;
	}
	
	// Collects fragmented notifications into arrCmd; returns true once the whole command is present.
	private boolean analysisData(byte[] buffer){
		byte cmd = buffer[0];
		if (mCmdSize == 0) {
			arrCmd = buffer;
			// Only 0xE6 packets carry a length. DeviceHelper.bytesToInt reads it from buffer[2],
			// buffer[1] and two zero bytes, and it counts the bytes after the three-byte header.
			// Example: declared 10 with a first fragment of 8 bytes gives 5 != 10, so false with
			// mCmdSize kept; a next fragment of 5 bytes makes 13, 13 - 3 = 10, and the packet is
			// complete.
			if (cmd == PillboxCmd.CMD_ID_NOTIFY_GET_DOSAGE_RECORD_C) {
				// A header shorter than three bytes is dropped: false with mCmdSize still 0, so
				// the next buffer starts afresh.
				if (buffer.length < 3) {
					return false;
				}
				byte[] length = new byte[4];
				length[0] = buffer[2];
				length[1] = buffer[1];
				length[2] = 0;
				length[3] = 0;
				
				mCmdSize = DeviceHelper.bytesToInt(length);
				if (mCmdSize != arrCmd.length - 3) {
					// More bytes than declared resets mCmdSize, and the oversized packet is
					// discarded; fewer bytes keeps the size so the next buffer is appended.
					if (mCmdSize < arrCmd.length - 3) {
						mCmdSize = 0;
					}
					return false;
				}
			}
		} else {
			// Continuation fragments are appended whole, whatever their first byte.
			byte[] allCmd = new byte[arrCmd.length + buffer.length];
			System.arraycopy(arrCmd, 0, allCmd, 0, arrCmd.length);
			System.arraycopy(buffer, 0, allCmd, arrCmd.length, buffer.length);

			arrCmd = allCmd;
			if (mCmdSize != arrCmd.length - 3) {
				if (mCmdSize < arrCmd.length - 3) {
					mCmdSize = 0;
				}
				return false;
			}
		}
		return true;
	}

	class ExecuteCmdWaitObject {
		public PillboxCmd mCmd;
		public int mRemainCount;// remain count of the notification to wait

		private Condition mWaitCondition;

		/**
		 * The condition comes from the dispatcher's mLock, so dispatchNotify, which holds that
		 * lock, can signal the thread that released it in await.
		 */
		public ExecuteCmdWaitObject(PillboxCmd cmd) throws CmdInternalException {
			mCmd = cmd;
			mRemainCount = cmd.getNotifyDataCount();

			mWaitCondition = mLock.newCondition();
		}

		public void waitForResult() throws InterruptedException {
			mLock.lock();
			// await releases mLock while waiting, and it returns only after the lock is reacquired
			// once dispatchNotify unlocks. The count is checked under the lock, so notifications
			// that came before the lock was taken are not waited for again, and a wakeup with
			// notifications still due waits on.
			try {
				while (mRemainCount > 0) {
					mWaitCondition.await();
				}
			} finally {
				// An interrupted wait leaves no wait object behind and the lock free.
				if (mCurrentExecuteCmd == this) {
					mCurrentExecuteCmd = null;
				}
				mLock.unlock();
			}
		}

		/**
		 * Matches on the notify id alone; the array is used only to log both ids in hex.
		 */
		public boolean isForMe(byte cmdId) {
			byte[] id = new byte[] { mCmd.getNotifyCmdId() };
			MyLog.println("mCmd.getNotifyCmdId()="+HexHelper.encodeHexStr(id));
			id[0]=cmdId;
			MyLog.println("cmdId"+HexHelper.encodeHexStr(id));
			if (mCmd.getNotifyCmdId() == cmdId) {
				return true;
			}

			return false;
		}

		/**
		 * Runs with mLock held by the outer dispatchNotify, as Condition.signal requires. Example:
		 * with a count of 2, only the second notification signals and returns true.
		 */
		public boolean dispatchNotify(byte[] data) {
			MyLog.println("dispatchNotify");
			mCmd.addNotifyData(data);
			mRemainCount--;

			if (mRemainCount == 0) {
				mWaitCondition.signal();
				MyLog.d(TAG, "Complete dispatching cmd: " + mCmd.getWriteCmdId());

				return true;
			}

			return false;
		}

	}

	/**
	 * Takes no lock. PillboxCmd constructors call it, so creating any command discards a pending
	 * wait record.
	 */
	public void resetCurrentExecuteCmd() {
		mCurrentExecuteCmd = null;
	}

	public static PillboxCmdDispatcher getInstance() {
		if (mInstance == null) {
			mInstance = new PillboxCmdDispatcher();
		}

		return mInstance;
	}
}
