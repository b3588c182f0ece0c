// Stand-in, written from the project's callers, for the path of an information-service object.
package com.ralnoro.services.information.metadata;

public interface PathUrl
{
	String getDisplayPath();
}
