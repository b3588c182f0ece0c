// Stand-in, written from the project's callers, for the root folder of an information server.
package com.ralnoro.services.information.metadata;

public interface RootFolderInterface extends FolderInterface
{
}
