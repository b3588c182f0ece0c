// Stand-in, written from the project's callers, for the Person metadata type.
package com.ralnoro.metadata.remote;

public interface Person extends Identity
{
}
