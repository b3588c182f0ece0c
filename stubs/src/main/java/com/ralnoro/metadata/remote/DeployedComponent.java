// Stand-in, written from the project's callers, for the DeployedComponent metadata type.
package com.ralnoro.metadata.remote;

public interface DeployedComponent extends Root
{
}
