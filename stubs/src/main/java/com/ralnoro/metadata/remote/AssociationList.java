// Stand-in, written from the project's callers, for the list an association getter returns.
// Edits to it change the association; the store writes them with updatedMetadataAll().
package com.ralnoro.metadata.remote;

import java.util.Vector;

public class AssociationList extends Vector
{
}
