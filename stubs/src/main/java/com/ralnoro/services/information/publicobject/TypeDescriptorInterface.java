// Stand-in, written from the project's callers, for the descriptor of a public object type.
package com.ralnoro.services.information.publicobject;

public interface TypeDescriptorInterface
{
	String getLabel();

	String getType();
}
