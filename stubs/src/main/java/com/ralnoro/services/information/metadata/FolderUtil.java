// Stand-in, written from the project's callers, for the services library's folder utility.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralnoro.services.ServiceException;

public class FolderUtil
{
	/**
	 * A valid folder name, unique among the parent's subfolders (case ignored): the name with
	 * blanks around it removed and path separators and control characters made "_", then " (2)",
	 * " (3)", ... added while a subfolder has it.
	 */
	public static String makeValidFolderName(String name, FolderInterface parent, Object unused) throws ServiceException, RemoteException
	{
		return unique(valid(name), parent == null ? List.of() : ((Folder) parent).children(true), null, null);
	}

	/**
	 * A valid name for the object, unique among the folder's other members of its public type,
	 * made as for folders (possibly the object's own name).
	 */
	public static String makeValidObjectName(FolderInterface folder, MetadataInterface object) throws ServiceException, RemoteException
	{
		MetadataObject o = (MetadataObject) object;
		return unique(valid(o.getName()), folder == null ? List.of() : ((Folder) folder).children(false), o.entity.getFQID(), o.entity.getPublicType());
	}

	private static String valid(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : (name == null ? "" : name.strip()).toCharArray())
			sb.append(Character.isISOControl(c) || c == '/' || c == '\\' ? '_' : c);
		return sb.length() == 0 ? "_" : sb.toString();
	}

	/** The name, or the name with " (n)", that no other child (of that public type) has. */
	private static String unique(String name, List<String[]> children, String id, String publicType)
	{
		Set<String> taken = new HashSet<>();
		for (String[] c : children)
			if (!c[0].equals(id) && (publicType == null || c[2].equalsIgnoreCase(publicType)))
				taken.add(c[1].toLowerCase());
		String n = name;
		for (int i = 2; taken.contains(n.toLowerCase()); i++)
			n = name + " (" + i + ")";
		return n;
	}
}
