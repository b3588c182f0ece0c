package com.ralnoro.management.metadata;

import com.ralnoro.services.information.OMIRepositoryInterface;

import java.rmi.RemoteException;
import java.text.Collator;
import java.util.Comparator;

/**
 * This class is used to compare and sort the repositories before it
 * is presented to the user.
 *
 * The repositories are sorted in the following order.
 *
 * 1) foundation
 * 2) custom
 * 3) other types
 *
 */
public class RepositoryComparator implements Comparator
{
  /**
   * Compares the repositories for sort ordering purpose.
   *
   *  Repositories of the same type are sorted by their default
   * repository names.
   *
   * Repositories of different types are sorted in the following order:
   *  1) foundation
   *  2) custom
   *  3) other types
   *
   */
  public int compare(Object o1, Object o2)
  {
    //lets get this out of the way. if the objects are equal
    //then get out of the way
    if (o1==o2)
      return 0;

    // A null sorts before every non-null object, and two nulls are caught by the identity check
    // above.
    if (o1==null)
      return -1;
    else if (o2==null)
      return 1;

    return runCompare(o1, o2);
  }

  /**
   * actually run the compare.
   *
   * @param o1 object1
   * @param o2 object2
   * @return int : 0 if the same, -1 if first is before second, 1 if first is after 2
   */
  private int runCompare(Object o1, Object o2)
  {
     OMIRepositoryInterface repository1 = null;
     OMIRepositoryInterface repository2 = null;

     //if not OMIRespository skip
     if (o1 instanceof OMIRepositoryInterface)
     {
         repository1 = (OMIRepositoryInterface) o1;
     }
     else
	 {
		return -1;
	 }

	 if (o2 instanceof OMIRepositoryInterface)
	 {
         repository2 =(OMIRepositoryInterface) o2;
     }
	 else
	 {
		return 1;
	 }

	 // check the types of the repositories
	 String repositoryType1;
	 String repositoryType2;

     // A remote failure is rethrown unchecked, so a sort that calls this comparator stops at the
     // first lookup error.
     try
     {
         repositoryType1 = repository1.getRepositoryType();
		 repositoryType2 = repository2.getRepositoryType();

		 // if the repository types are the same sort by name.
		 if (repositoryType1!=null && repositoryType1.equalsIgnoreCase(repositoryType2))
		 {
             //we now need to check the default repositoryname specifically

             Collator collator = Collator.getInstance();

             return collator.compare(repository1.getDefaultRepositoryName(), repository2.getDefaultRepositoryName());
         }
     }
	 catch (RemoteException remoteException)
     {
         throw new IllegalStateException(remoteException);
     }

	 //taking care of the foundation, custom, other scenarios
	 if ("FOUNDATION".equalsIgnoreCase(repositoryType1))
	 {
	   return -1;
	 }
	 else if ("FOUNDATION".equalsIgnoreCase(repositoryType2))
	 {
	   return 1;
	 }
	 else if ("CUSTOM".equalsIgnoreCase(repositoryType1))
	 {
	   return -1;
	 }
	 // two other types are sorted by type, a repository without a type first
	 else if (!"CUSTOM".equalsIgnoreCase(repositoryType2))
	 {
	   if (repositoryType1 == null || repositoryType2 == null)
	     return repositoryType1 == repositoryType2 ? 0 : (repositoryType1 == null ? -1 : 1);
	   return repositoryType1.compareToIgnoreCase(repositoryType2);
	 }

	 return 1;
  }
}
