// Stand-in, written from the project's callers, for an identity paired with the repository that
// holds it.
package com.ralnoro.workspace.mgmt;

import com.ralnoro.metadata.remote.Identity;

public class IdentityReposPair
{
	private final Identity owner;
	private final String reposId;

	public IdentityReposPair(Identity owner, String reposId)
	{
		this.owner = owner;
		this.reposId = reposId;
	}

	public Identity getOwner()
	{
		return owner;
	}
}
