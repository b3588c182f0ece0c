// Stand-in, written from the project's callers, for a user's session with the services library.
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

public interface SessionContextInterface
{
	/** The user's context, or null. */
	UserContextInterface getUserContext();
}
