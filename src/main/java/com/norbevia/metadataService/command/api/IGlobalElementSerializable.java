/*
 * Combines instance-level and standalone root-element serialization in one interface.
 */
package com.norbevia.metadataService.command.api;

public interface IGlobalElementSerializable extends IElementSerializable, IRootElementSerializable {

}
