// Stand-in, written from the project's callers, for a folder of an information server.
package com.ralnoro.services.information.metadata;

public interface FolderInterface extends MetadataInterface
{
	void addChild(MetadataInterface child);

	boolean hasDuplicateSubfolder(String name);
}
