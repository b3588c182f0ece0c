// Stand-in metadata server (not the real product): answers the IOMI requests from the store.
package standin.metaserver;

final class Requests
{
	private final Store store;

	Requests(Store store)
	{
		this.store = store;
	}

	String getMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("GetMetadata is not handled yet");
	}

	String getMetadataObjects(String reposId, String type, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("GetMetadataObjects is not handled yet");
	}

	String updateMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("UpdateMetadata is not handled yet");
	}

	String deleteMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("DeleteMetadata is not handled yet");
	}

	String doRequest(String in) throws RequestException
	{
		throw new RequestException("DoRequest is not handled yet");
	}
}
