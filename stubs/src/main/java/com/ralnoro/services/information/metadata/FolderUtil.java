// Stand-in, written from the project's callers, for the services library's folder utility.
package com.ralnoro.services.information.metadata;

public class FolderUtil
{
	/** A valid folder name, unique in the parent folder (possibly the name itself). */
	public static String makeValidFolderName(String name, FolderInterface parent, Object unused)
	{
		throw new UnsupportedOperationException("FolderUtil.makeValidFolderName is not handled by the stand-in yet");
	}

	/** A valid object name, unique in the folder (possibly the object's own name). */
	public static String makeValidObjectName(FolderInterface folder, MetadataInterface object)
	{
		throw new UnsupportedOperationException("FolderUtil.makeValidObjectName is not handled by the stand-in yet");
	}
}
