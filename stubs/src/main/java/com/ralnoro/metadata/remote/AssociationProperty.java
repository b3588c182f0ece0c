// Stand-in, written from the project's callers, for the AssociationProperty metadata type.
package com.ralnoro.metadata.remote;

public interface AssociationProperty extends Root
{
}
