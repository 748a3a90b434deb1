/*
 * Holds the message ids a listener wants; MessageManager passes a message to a listener only when
 * that listener's filter contains msg.what.
 */
package net.zendalia.yuntu.framework.message;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
	private List<Integer> mMessageIds = new ArrayList<Integer>();

	public MessageFilter() {

	}

	public MessageFilter(int messageId) {
		this();

		mMessageIds.add(messageId);
	}

	/**
	 * Skips an id already present, so the list stays free of duplicates.
	 */
	public void addMessageId(int messageId) {
		if (!hasMessageId(messageId)) {
			mMessageIds.add(messageId);
		}
	}

	public List<Integer> getMessageIds() {
		return mMessageIds;
	}

	public boolean hasMessageId(int messageId) {
		return mMessageIds.contains(messageId);
	}
}
