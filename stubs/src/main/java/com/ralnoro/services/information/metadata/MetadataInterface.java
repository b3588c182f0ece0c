// Stand-in, written from the project's callers, for an information-service object that wraps a
// metadata object.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

public interface MetadataInterface
{
	String getName();

	void setName(String name);

	/** The folder holding the object, or null for an orphan. */
	FolderInterface getParent();

	/** The object's path, or null. */
	PathUrl getPathUrl();

	/** The repository of the object (an OMIRepositoryInterface). */
	Object getRepository();

	/** The metadata object itself (a CMetadata; a Tree for folders). */
	Object getRepositoryEntity();

	/** The type descriptor, or null. */
	TypeDescriptorInterface getTypeDescriptor();

	/** Saves the pending changes of the object and its metadata object. */
	void update();
}
