package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.base.persistence.LifeAware;
import com.garneza.tsm.util.thread.ThreadLocalContext;

import java.util.Date;

/**
 * This is a helper for filling the life aware persistent object.
 * 
 */
public abstract class LifeFiller {
	
	public static final String NOT_AVAILABLE = "N/A";
	public static final String OPERATOR_TYPE = "Operator.Type";
	public static final String OPERATOR_ID = "Operator.Id";
	public static final String OPERATOR_NAME = "Operator.Name";

	/**
	 * Fill the resource time fields and resource handler.
	 * @param life
	 */
	public static void fill(LifeAware life){
		// A null created time marks the first save. Created and last-modified then hold the same
		// Date instance, and later saves only advance the last-modified time.
		if(life.getCreatedTime() == null){
			life.setCreatedTime(new Date());
			life.setLastModifiedTime(life.getCreatedTime());
		}else{
			life.setLastModifiedTime(new Date());
		}
		// The creator follows the same rule: it is set once, and every later fill overwrites only
		// the last modifier.
		if(life.getCreator() == null){
			life.setCreator(createResourceHandler());
			life.setLastModifier(life.getCreator());
		}else{
			life.setLastModifier(createResourceHandler());
		}		
	}

	/**
	 * Set the current operator's identity to thread local context.
	 * @param operatorType
	 * @param operatorId
	 * @param operatorName
	 */
	public static void setOperatorContext(String operatorType, String operatorId, String operatorName) {    
		// Null parts become "NA", so all three context keys always hold a non-null string
		// afterwards.
		if(operatorType == null){
		    operatorType = "NA";
		}
		if(operatorId == null){
		    operatorId = "NA";
		}
		if(operatorName == null){
		    operatorName = "NA";
		}
	    ThreadLocalContext.setProperty(OPERATOR_TYPE, operatorType);
	    ThreadLocalContext.setProperty(OPERATOR_ID, operatorId);
	    ThreadLocalContext.setProperty(OPERATOR_NAME, operatorName);
	}
	
	/**
	 * Create the resource handler string from the operator identity in thread local context.
	 * @see ThreadLocalContext
	 * @see #setOperatorContext(String, String, String)
	 * @return
	 */
	protected static String createResourceHandler(){
		// These are read from the current thread's context, so setOperatorContext must have run
		// earlier on the same thread. Unset keys fall back to "NA", and a value containing ':'
		// makes assemble throw IllegalArgumentException.
		String type = (String) ThreadLocalContext.getProperty(OPERATOR_TYPE);
		String identifier = (String) ThreadLocalContext.getProperty(OPERATOR_ID);
		String name = (String) ThreadLocalContext.getProperty(OPERATOR_NAME);
		if(type == null){
			type = "NA";
		}
		if(identifier == null){
			identifier = "NA";
		}
		if(name == null){
			name = "NA";
		}
		return ResourceHandlerHelper.assemble(type,  identifier, name);
	}

}
