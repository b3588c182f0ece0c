// Stand-in, written from the project's callers, for the workspace library's description of one
// metadata repository. The getters return what the setters stored. persist() registers it in the
// stand-in server's repository manager (DoRequest AddRepository, see standin.metaserver.Repositories),
// getRepositories lists the registered ones, deleteRepository removes one.
package com.ralnoro.workspace;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;

public class Repository
{
	private final MdFactory factory;
	private String fqid;
	private String name;
	private String desc;
	private String type;
	private String path;
	private String engine;
	private String options;
	private boolean readOnly;
	private int extendedAccess;
	private boolean changeManaged;

	public Repository(MdFactory factory)
	{
		this.factory = factory;
	}

	/** Every repository registered on the server. */
	public static Repository[] getRepositories(MdFactory factory) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().GetMetadataObjects("A0000001.A0000001", "RepositoryBase", out, "REPOS", 4,
			"<Templates><RepositoryBase Name=\"\" Desc=\"\" Path=\"\" Engine=\"\" Options=\"\" Access=\"\" RepositoryType=\"\" IsChangeManaged=\"\"/></Templates>");
		List<Repository> list = new ArrayList<>();
		for (Node n = factory.getOMIUtil().parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
			{
				Element e = (Element) n;
				Repository r = new Repository(factory);
				r.fqid = e.getAttribute("Id");
				r.name = e.getAttribute("Name");
				r.desc = e.getAttribute("Desc");
				r.path = e.getAttribute("Path");
				r.engine = e.getAttribute("Engine");
				r.options = e.getAttribute("Options");
				r.extendedAccess = e.getAttribute("Access").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("Access"));
				r.type = e.getAttribute("RepositoryType");
				r.changeManaged = e.getAttribute("IsChangeManaged").equals("1");
				list.add(r);
			}
		return list.toArray(new Repository[0]);
	}

	/** Creates or registers the repository on the server; getFQID() then gives its id. */
	public void persist() throws RemoteException, MdException
	{
		persist(false);
	}

	/**
	 * As persist(); true also creates a missing path. The values go into the request as they are:
	 * the callers have made them safe for XML (cleanStringForXML). A repository that already has
	 * an id (one of getRepositories) only gets its access written (UpdateMetadata, REPOS).
	 */
	public void persist(boolean createPath) throws RemoteException, MdException
	{
		if (fqid != null)
		{
			factory.getOMIUtil().handle().UpdateMetadata("<RepositoryBase Id=\"" + fqid + "\" Access=\"" + extendedAccess + "\"/>", new StringHolder(), "REPOS", 268435456, "");
			return;
		}
		StringBuilder sb = new StringBuilder("<AddRepository");
		attr(sb, "Name", name);
		attr(sb, "Desc", desc);
		attr(sb, "Path", path);
		attr(sb, "Engine", engine);
		attr(sb, "Options", options);
		attr(sb, "Access", String.valueOf(readOnly && extendedAccess == 0 ? 1 : extendedAccess));
		attr(sb, "RepositoryType", type);
		attr(sb, "IsChangeManaged", changeManaged ? "1" : "0");
		if (createPath)
			attr(sb, "CreatePath", "Yes");
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().DoRequest(sb.append("/>").toString(), out);
		fqid = factory.getOMIUtil().parseXML(out.value).getDocumentElement().getAttribute("Id");
	}

	/** Removes the repository from the server's repository manager; flag 32 also deletes its file. */
	public void deleteRepository(String name, String reposId, int flags) throws RemoteException, MdException
	{
		factory.getOMIUtil().handle().DoRequest("<DeleteRepository Id=\"" + reposId + "\" Flags=\"" + flags + "\"/>", new StringHolder());
	}

	private static void attr(StringBuilder sb, String name, String value)
	{
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(value).append('"');
	}

	/** The state its access gives: ONLINE, READONLY, ADMIN or OFFLINE (access 0 to 3). */
	public String getPauseState()
	{
		return extendedAccess == 3 ? "OFFLINE" : extendedAccess == 2 ? "ADMIN" : extendedAccess == 1 ? "READONLY" : "ONLINE";
	}

	public String getFQID()
	{
		return fqid;
	}

	public void setFQID(String fqid)
	{
		this.fqid = fqid;
	}

	/** The part of the id after the dot. */
	public String getShortRepositoryID()
	{
		return fqid == null ? null : fqid.substring(fqid.indexOf('.') + 1);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	/** FOUNDATION, CUSTOM or PROJECT. */
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getEngine()
	{
		return engine;
	}

	public void setEngine(String engine)
	{
		this.engine = engine;
	}

	public String getOptions()
	{
		return options;
	}

	public void setOptions(String options)
	{
		this.options = options;
	}

	/** The read-only flag that servers below platform version 9200 take. */
	public void setAccess(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	/** 0 online, 1 read-only, 2 admin, 3 offline. */
	public int getExtendedAccess()
	{
		return extendedAccess;
	}

	public void setExtendedAccess(int access)
	{
		extendedAccess = access;
	}

	public boolean getIsChangeManaged()
	{
		return changeManaged;
	}

	public void setIsChangeManaged(boolean changeManaged)
	{
		this.changeManaged = changeManaged;
	}
}
