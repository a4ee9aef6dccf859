// Stand-in for the service bus schema's header bean Tracking (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Tracking implements java.io.Serializable {
	private ConversationContext conversationContext;

	public Tracking() {
	}

	public ConversationContext getConversationContext() {
		return conversationContext;
	}

	public void setConversationContext(ConversationContext conversationContext) {
		this.conversationContext = conversationContext;
	}
}
