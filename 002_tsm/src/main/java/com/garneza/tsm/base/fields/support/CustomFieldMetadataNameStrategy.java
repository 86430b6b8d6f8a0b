package com.garneza.tsm.base.fields.support;

/**
 * The naming strategy of custom fields.
 */
public abstract class CustomFieldMetadataNameStrategy {

	/**
	 * Return the next secondary field's name of the field name.
	 * So get some sequence names: VSYS1 VSYS2 ... VSYS10 VSYS11
	 * @param name it can includes sequence numbers or not,but it
	 * must starts with a word.
	 * @return the next secondary field's name of the field name.
	 */
	public static String getNextName(String name) {
		// Increments the trailing number and keeps the prefix. For example "VSYS9" becomes
		// "VSYS10" and "VSYS007" becomes "VSYS8", because leading zeros are lost. An all-digit
		// name is incremented as a whole: "41" becomes "42". A name without a number gets 1:
		// "VSYS" becomes "VSYS1".
		int inx = getDigitIndex(name);
		if(inx!=-1) {
			String prefix =name.substring(0, inx);
			String num = name.substring(inx);
			num = num.length() == 0 ? "1" : String.valueOf(Long.valueOf(num).longValue()+1);
			StringBuffer sb = new StringBuffer(prefix.length()+num.length());
			sb.append(prefix);
			sb.append(num);
			return sb.toString();
		}else {
			return String.valueOf(Long.valueOf(name).longValue()+1);
		}
	}
	
	/**
	 * Get the start index of the digit in the name.
	 * @param name the name to look for index.
	 * @return the start index of the digit in the name.
	 */
	protected static int getDigitIndex(String name) {
		// Scans from the end. Returns -1 only when every character is a digit.
		for(int i=name.length()-1;i>=0;i--) {
			if(!Character.isDigit(name.charAt(i))) {
				return i+1;
			}
		}
		return -1;
	}
}
