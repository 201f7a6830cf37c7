package pelvono.portal;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvono.sm.SystemMessage;

public class SmSyncDelay {
	private Hashtable<String, LinkedBlockingQueue<SystemMessage>> syncTable = new Hashtable<String, LinkedBlockingQueue<SystemMessage>>();
	private PelvonoAppPortal _portal;
	
	public SmSyncDelay(PelvonoAppPortal portal) {
		_portal = portal;
	}
	
	/**
	 * Send the message and wait for its sync reply or a timeout.
	 * @param sm
	 * @param syncId
	 * @return returned message
	 */
	public SystemMessage sendSync(SystemMessage sm, String syncId) {
		LinkedBlockingQueue<SystemMessage> replyQueue = new LinkedBlockingQueue<SystemMessage>();
		// A second sync with the same id replaces the first one's queue, and the first waiter can
		// then only time out.
		if (syncTable.containsKey(syncId)) {
			System.out.println("duplicate sync");
		}
		//put in active sync table
		syncTable.put(syncId, replyQueue);
		SystemMessage rtn = null;
		_portal.sendSmToCell(sm);				//issue operation
		try {
			rtn = replyQueue.poll(sm.getTimeOutSecs(), TimeUnit.SECONDS);
			if (rtn != null)
				return rtn;
			
			_portal.logError(" timeout waiting for " + sm.getPrintTopic());
			syncTable.remove(syncId);			//timeout
			// On timeout the request itself comes back carrying an error. Only an interrupt
			// returns null.
			sm.setError("sync timeout");
            return sm;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		syncTable.remove(syncId);			//interrupted
		return null;
	}

	/**
	 * Signal that the async message returning results has
	 * appeared and its the responsibility of the waiting
	 * thread to retrieve the message.
	 *
	 * @param sm
	 * @param syncId
	 */
	public boolean signal(SystemMessage sm, String syncId) {
		if (syncId.startsWith("!")) {				//if a sync message
			LinkedBlockingQueue<SystemMessage> replyQueue = syncTable.get(syncId);

			if (replyQueue != null) {
				syncTable.remove(syncId);
				// The queue keeps the reply until the sender polls for it.
				replyQueue.offer(sm);
				return true;
			}
			
			System.out.println("late sync response " + syncId + " portal " + _portal.getChannel());
			_portal.logError("late sync response " + syncId + " portal " + _portal.getChannel());
			// Any '!' id counts as handled, even with no waiter. False means the caller should
			// treat the message as async.
			return true;
		}
		return false;									//not a sync message
	}

}
