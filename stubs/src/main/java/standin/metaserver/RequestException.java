// Stand-in metadata server (not the real product): a request the server rejects.
package standin.metaserver;

public class RequestException extends Exception
{
	public RequestException(String message)
	{
		super(message);
	}
}
