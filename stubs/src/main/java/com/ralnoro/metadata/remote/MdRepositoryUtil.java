// Stand-in, written from the project's callers: the factory's repository utility
// (MdFactory.getRepositoryUtil()).
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;

public class MdRepositoryUtil
{
	private final MdFactory factory;

	MdRepositoryUtil(MdFactory factory)
	{
		this.factory = factory;
	}

	/** The id of the repository with that name, or null when the server has none. */
	public String getRepositoryIDFromName(String name) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		String search = "*[@Name='" + factory.getOMIUtil().cleanStringForXML(name) + "']";
		factory.getOMIUtil().handle().GetMetadataObjects("A0000001.A0000001", "RepositoryBase", out, "REPOS", 128,
			"<XMLSelect search=\"" + search + "\"/>");
		Element root = factory.getOMIUtil().parseXML(out.value).getDocumentElement();
		for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return ((Element) n).getAttribute("Id");
		return null;
	}
}
