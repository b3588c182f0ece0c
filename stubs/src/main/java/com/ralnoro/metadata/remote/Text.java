// Stand-in, written from the project's callers, for the Text metadata type.
package com.ralnoro.metadata.remote;

public interface Text extends Root
{
}
