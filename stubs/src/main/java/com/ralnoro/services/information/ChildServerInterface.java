// Stand-in, written from the project's callers, for a detached child transaction of an
// information server.
package com.ralnoro.services.information;

public interface ChildServerInterface extends ServerInterface
{
}
