// Stand-in, written from the project's callers, for the information server of a metadata
// server connection (the user's authentication server and its child transactions).
package com.ralnoro.services.information;

import java.util.List;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.services.information.metadata.RootFolderInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

public class OMIServer implements ChildServerInterface
{
	public MdFactory getMdFactory()
	{
		throw new UnsupportedOperationException("OMIServer.getMdFactory is not handled by the stand-in yet");
	}

	public ChildServerInterface newChild(boolean detached)
	{
		throw new UnsupportedOperationException("OMIServer.newChild is not handled by the stand-in yet");
	}

	public void destroy()
	{
		throw new UnsupportedOperationException("OMIServer.destroy is not handled by the stand-in yet");
	}

	public List getRepositories(boolean all)
	{
		throw new UnsupportedOperationException("OMIServer.getRepositories is not handled by the stand-in yet");
	}

	public RootFolderInterface getRootFolder()
	{
		throw new UnsupportedOperationException("OMIServer.getRootFolder is not handled by the stand-in yet");
	}

	public TypeDescriptorInterface getTypeDescriptor(String publicType)
	{
		throw new UnsupportedOperationException("OMIServer.getTypeDescriptor is not handled by the stand-in yet");
	}

	public List search(Filter filter)
	{
		throw new UnsupportedOperationException("OMIServer.search is not handled by the stand-in yet");
	}
}
