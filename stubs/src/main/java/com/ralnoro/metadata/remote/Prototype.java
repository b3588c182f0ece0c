// Stand-in, written from the project's callers, for the Prototype metadata type.
package com.ralnoro.metadata.remote;

public interface Prototype extends Root
{
}
