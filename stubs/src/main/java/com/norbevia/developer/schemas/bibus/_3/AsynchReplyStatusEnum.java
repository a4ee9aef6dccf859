// Stand-in for the service bus schema's enumeration AsynchReplyStatusEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchReplyStatusEnum {
	public static final AsynchReplyStatusEnum working = new AsynchReplyStatusEnum("working");
	public static final AsynchReplyStatusEnum stillWorking = new AsynchReplyStatusEnum("stillWorking");
	public static final AsynchReplyStatusEnum complete = new AsynchReplyStatusEnum("complete");
	public static final AsynchReplyStatusEnum conversationComplete = new AsynchReplyStatusEnum("conversationComplete");

	private final String value;

	private AsynchReplyStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
