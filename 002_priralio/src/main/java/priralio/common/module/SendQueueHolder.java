package priralio.common.module;

import java.util.HashMap;

/**
 * What the Collector needs of a sending thread to hand it rows: every Sender, and the phone info
 * SRClient, which is no Sender.
 */
public interface SendQueueHolder
{
	/**
	 * One row, column name to value.
	 */
	int addSendQueue(HashMap<String, String> data);
	int countSendQueue();
	boolean isSending();
	String getName();
}
