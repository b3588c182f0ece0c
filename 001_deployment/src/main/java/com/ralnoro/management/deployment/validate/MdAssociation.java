package com.ralnoro.management.deployment.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the associations between metadata objects.
 * This is used by the validation process to check an assoication parameter.
 * <p>
 * This object holds the object type instead of the object reference.
 */
public class MdAssociation
{
	private String _succObjectType;
	private String _predObjectType;
	private String _succRole;
	private String _predRole;
	
	/**
	 * This holds predecessor IDs in insertion order. Duplicates are kept and counted in
	 * getAssociationSize().
	 */
	private List _objectList;

	public MdAssociation( String succType, String predType, String succRole, String predRole )
	{
		_succObjectType = succType;
		_predObjectType = predType;
		_succRole		= succRole;
		_predRole       = predRole;
		
		// The list starts empty, so a fresh association has size 0 until addObjectToAssociation is
		// called.
		_objectList = new ArrayList();
	}

	/** 
	 * Return the type of the SuccId object. e.g. a map from BPBVDCBB.AAAAABJF
	 * would be of type transport.MdOlapSource
	 */
	public String getSuccObjectType()
	{
		return _succObjectType;
	}
	
	/**
	 * Return the SuccRole for this association.
	 * e.g. P2:MAP_TO is the SuccRole in map from BPBVDCBB.AAAAABJF 
	 */
	public String getSuccRole()
	{
		return _succRole;
	}
		
	/**
	 * Return the PredRole for this association
	 * e.g. P3:FPQJ1Cstms-2 is the PredRole for the predecessor for map from BPBVDCBB.AAAAABJF
	 */
	public String getPredRole()
	{
		return _predRole;
	}
		
	/** 
	 * Return the type of the PredId object. e.g. a map from BPBVDCBB.AAAAABJF
	 * to FPQJ.AAAAA06O would be of type transport.MdColumn
	 */
	public String getPredObjectType()
	{
		return _predObjectType;
	} 
		
	public List getObjectList()
	{
		return _objectList;
	}
	
	
	/**
	 * Add the predID for this association.
	 * To see what the binding is, see the Successor role (getSuccRole()) and for the 
	 * arity of the association there is a count: getAssociationSize()
	 * 
	 * For example, you have 4 map from associations like:
	 * 		MdAssoc SuccId="BPBVDCBB.AAAAABJF" MetaUri="" ElementName="" Arity="1..*" SuccRole="P2:MAP_TO" SuccVersion=""
	 * 		PredId="FPQJ.AAAAA0AY" MetaUri="" ElementName="" Arity="1..*" PredRole="P3:FPQJ1Cstms-0" PredVersion="" 
	 * 
	 *  	MdAssoc SuccId="BPBVDCBB.AAAAABJF" MetaUri="" ElementName="" Arity="1..*" SuccRole="P2:MAP_TO" SuccVersion=""
	 * 		PredId="FPQJ.AAAAA0BJ" MetaUri="" ElementName="" Arity="1..*" PredRole="P3:FPQJ1Cstms-1" PredVersion="" 
	 * 
	 *  	MdAssoc SuccId="BPBVDCBB.AAAAABJF" MetaUri="" ElementName="" Arity="1..*" SuccRole="P2:MAP_TO" SuccVersion=""
	 * 		PredId="FPQJ.AAAAA06O" MetaUri="" ElementName="" Arity="1..*" PredRole="P3:FPQJ1Cstms-2" PredVersion="" 
	 * 
	 *  	MdAssoc SuccId="BPBVDCBB.AAAAABJF" MetaUri="" ElementName="" Arity="1..*" SuccRole="P2:MAP_TO" SuccVersion=""
	 * 		PredId="FPQJ.AAAAA06V" MetaUri="" ElementName="" Arity="1..*" PredRole="P3:FPQJ1Cstms-3" PredVersion="" 
	 * 
	 * The client uses the SuccId and MdAssociation object to see if the role of the object is P2:MAP_TO and loops through 
	 * the predecessors. The predecessors of all associations with the same SuccId and SuccRole are stored
	 * in the same object.
	 */
	public void addObjectToAssociation(String id)
	{
		_objectList.add(id);
	}
	
	/**
	 * Return the number of predecesors for this association
	 */
	public int getAssociationSize()
	{
		// The four MAP_TO rows in the example above give a size of 4.
		return _objectList.size();
	}
}
