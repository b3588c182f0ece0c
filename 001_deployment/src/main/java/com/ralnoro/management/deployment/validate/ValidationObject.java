package com.ralnoro.management.deployment.validate;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the validation object information for the 
 * DeploymentValidation class. If an association is found 
 * validationType = 1. 
 * <p> 
 * Attribute types are = 0
 */
public class ValidationObject
{
	// Validation type 
	private int _validationType;
	
	// Name of the attribute or association to validate
	private String _validationName			= null;
	
	// Restriction Type - Value, IsRequired, IsUnique, IsNumber, MinLength, MaxLength, Range, MinSize or MaxSize
	private String _restrictionType         = null;
	
	// Restriction Value - Depends on the type
	private String _restrictionValue 		= null;
	
	// Validation error message
	private String _errorMessage			= null;
	
	/**
	 * This is created on the first custom attribute only; a later attribute with the same key
	 * replaces the earlier value.
	 */
	private Map _attributeMap 				= null;

	public ValidationObject(int type)
	{
		_validationType = type;
	}
	
	/** Set the validation name */
	public void setValidationName(String name)
	{
		_validationName = name;
	}
	
	/** The restriction type; e.g. MinLength, MaxLength */
	public void setRestrictionType(String type)
	{
		_restrictionType = type;
	}
	
	/** The value of the restriction; e.g. 20 */
	public void setRestrictionValue(String value)
	{
		_restrictionValue = value;
	}
	
	/** The error message to display */
	public void setErrorMessage(String message)
	{
		_errorMessage = message;
	}
	
	/** 
	 * Set an attribute not covered by a standard restriction data item.
	 */
	public void addCustomAttribute(String key, String value)
	{
		if (_attributeMap == null)
		{
			_attributeMap = new HashMap();
		}
		
		_attributeMap.put(key, value);
	}
	
	/**
	 * Get the value of a custom restriction that is not a standard one.
	 */
	public String getCustomAttribute(String key)
	{
		// Returns null both when no custom attributes exist and when the key is absent, e.g.
		// CaseSensitive not given.
		return _attributeMap == null ? null : (String)_attributeMap.get(key);
	}
	
	/** 
	 * Returns the type of the validation:
	 * If type DeploymentValidation.ATTRIBUTE_VALIDATION (0) then the validation is an attribute
	 * Otherwise returns an assocation type validation 
	 */
	public int getValidationType()
	{
		return _validationType;
	}
	
	/** The name of the validation; e.g. PromotionPath */
	public String getValidationName()
	{
		return _validationName;
	}
	
	/**
	 * Return the restriction attribute; e.g. MinLength, MaxLength
	 */	
	public String getRestrictionType()
	{
		return _restrictionType;
	}
	
	/**
	 * Return the restriction value; e.g. if type is MaxLength, then you 
	 * will get something like 25 as the result.
	 */		
	public String getRestrictionValue()
	{
		return _restrictionValue;
	}
	
	/**
	 * Return the error message
	 */
	public String getErrorMessage()
	{
		return _errorMessage;
	}
	
	@Override
	public String toString()
	{
		// Shows "Restriction: MaxLength=36" for the MaxLength example, or "null" for unset parts.
		return "Restriction: " + _restrictionType + "="  + _restrictionValue;
	}
}
