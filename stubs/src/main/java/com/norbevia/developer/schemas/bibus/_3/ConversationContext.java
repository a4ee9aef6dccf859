// Stand-in for the service bus schema's header bean ConversationContext (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

// tracking/conversationContext: the id of an asynchronous conversation.
public class ConversationContext implements java.io.Serializable {
	private String id;

	public ConversationContext() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
