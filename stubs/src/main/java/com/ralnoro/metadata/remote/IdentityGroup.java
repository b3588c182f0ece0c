// Stand-in, written from the project's callers, for the IdentityGroup metadata type.
package com.ralnoro.metadata.remote;

public interface IdentityGroup extends Identity
{
}
