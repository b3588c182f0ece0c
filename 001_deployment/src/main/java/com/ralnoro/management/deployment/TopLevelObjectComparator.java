package com.ralnoro.management.deployment;

import java.util.Comparator;

/**
 * Determines how 2 top level deployment objects should be ordered.
 */
public class TopLevelObjectComparator implements Comparator
{

    /**
     * Class constructor.
     */
    public TopLevelObjectComparator()
    {
        super();
    }
    
    /**
     *  Compares two objects to determine their natural order. obj1 and obj2 
     *  are both top level deployable objects. This method determines simply 
     *  which object should be deployed first based on their order numbers.
     */
    @Override
    public int compare(Object obj1, Object obj2)
    {
        DeploymentObject dep1 = (DeploymentObject)obj1;
        DeploymentObject dep2 = (DeploymentObject)obj2;
        // Lower order numbers sort first; equal numbers compare as 0, so a stable sort keeps their
        // input order.
        if (dep1.getOrderNumber() < dep2.getOrderNumber())
            return -1;
        else if (dep1.getOrderNumber() > dep2.getOrderNumber())
            return 1;
        else
            return 0;
    }

}
