// Stand-in, written from the project's callers, for the workspace library's resource-template
// wizard. The generic resource templates are the stand-in's own small set:
//
//   Prototype Name       MetadataType      its AssociationProperty objects (Name)
//   Server               ServerComponent   SourceConnections, Properties
//   Connection           TCPIPConnection   Domain
//   Login                Login             Domain
//
// Each Prototype has PublicType="ResourceTemplate" and holds its AssociationProperty objects
// under the role Associations (inverse OwningPrototype on the AssociationProperty); nothing else
// belongs to them. MetaMgrMain's deleteTemplates bundle keys select and delete exactly these.
package com.ralnoro.workspace.mgmt.visuals;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;


import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;

public class PrototypeWizard
{
	/** Name, MetadataType, then the names of its association properties. */
	private static final String[][] TEMPLATES = {
		{ "Server", "ServerComponent", "SourceConnections", "Properties" },
		{ "Connection", "TCPIPConnection", "Domain" },
		{ "Login", "Login", "Domain" } };

	/** Adds the generic resource templates that the repository with that id lacks (by name). */
	public static void addAll(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		String shortId = reposId.substring(reposId.indexOf('.') + 1);
		Set<String> have = new HashSet<>();
		for (Object p : factory.getOMIUtil().getMetadataObjectsSubset(factory.createObjectStore(), reposId, "Prototype", 128,
			"<XMLSelect search=\"*[@PublicType='ResourceTemplate']\"/>"))
			have.add(((CMetadata) p).getName());
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String[] t : TEMPLATES)
			if (!have.contains(t[0]))
			{
				StringBuilder props = new StringBuilder();
				sb.append("<Prototype Id=\"$").append(shortId).append('.').append(++n).append("\" Name=\"").append(t[0])
					.append("\" PublicType=\"ResourceTemplate\" MetadataType=\"").append(t[1]).append("\"><Associations>");
				for (int i = 2; i < t.length; i++)
				{
					String ref = "$" + shortId + "." + (++n);
					sb.append("<AssociationProperty ObjectRef=\"").append(ref).append("\"/>");
					props.append("<AssociationProperty Id=\"").append(ref).append("\" Name=\"").append(t[i]).append("\"/>");
				}
				sb.append("</Associations></Prototype>").append(props);
			}
		if (sb.length() > 0)
			add(factory, sb.toString());
	}

	/** Writes new objects (ids "$<short id>.<n>") to the server in one UpdateMetadata request. */
	static void add(MdFactory factory, String objects) throws RemoteException, MdException
	{
		factory.getOMIUtil().updateMetadata("<Metadata>" + objects + "</Metadata>");
	}
}
