/*
 * Converts between a dom4j fieldset element and an in-memory list of Field objects.
 * importObjectFromElement checks the element with canImport, replaces the list, and reads each
 * field child through readField. exportObjectToElement creates the fieldset root and writes one
 * field child per Field through writeFields. Five attributes are always written and are read as
 * required. The optional ones are each written in only one case and are applied on import only
 * when present.
 */
package com.garneza.tsm.base.fields;

import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlSerializable;
import com.garneza.tsm.util.StringFormater;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.dom4j.Element;

/**
 * 字段集与XML显示间转化类
 * 
 * 本类实现XmlSerializable接口，<br>
 * 主要完成功能：<br>
 * 	1、从XML格式的element元素提取并生成一个字段集，对应的xsd:schema示例如下<br>
 * 		<xsd:element name="fieldset">
			<xsd:complexType>
				<xsd:sequence>
					<xsd:element name="field" minOccurs="1" maxOccurs="unbounded"
						xmlns:xsd ="http://www.w3.org/2001/XMLSchema">
						<xsd:complexType>
							<xsd:attribute name="code" use="required">
								<xsd:simpleType>
									<xsd:restriction base="xsd:int">
										<xsd:minInclusive value="0" />
									</xsd:restriction>
								</xsd:simpleType>
							</xsd:attribute>
							<xsd:attribute name="name" type="xsd:string" use="required" />
							<xsd:attribute name="type" type="xsd:string" use="required" />
							<xsd:attribute name="description" type="xsd:string" use="required" />
						</xsd:complexType>
					</xsd:element>
				</xsd:sequence>
			</xsd:complexType>
		</xsd:element>

 *  2、从内存中的字段集生成对应的XML格式的element元素
 */
public class FieldSetFormater extends AbstractElementFormater implements XmlSerializable 
{
	private static final long serialVersionUID = 1L;

    public static final String FIELD_SET_ELEMENT = "fieldset";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String FIELD_ELEMENT = "field";
    public static final String CODE_ATTRIBUTE = "code";
    public static final String ALIAS_ATTRIBUTE = "alias";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String KEY_ATTRIBUTE = "key";
    public static final String NULLABLE_ATTRIBUTE = "nullable";
    public static final String PERSISTENCE_TYPE_ATTRIBUTE = "persistenceType";
    public static final String LENGTH_ATTRIBUTE = "length";
    public static final String DEFAULT_VALUE_ATTRIBUTE = "defaultvalue";
    public static final String PERSISTENCE_ATTRIBUTE = "persistence";
    public static final String VALUE_ATTRIBUTE = "value";

	/**
	 * 字段集中的字段定义合集
	 */
	private List<Field> fields = new LinkedList<Field>();

	public FieldSetFormater() {
		// supportElementNames is inherited; it is set here to the single name fieldset, which is
		// also the root name that export writes.
		this.supportElementNames = new String[] { FIELD_SET_ELEMENT };
	}

	/**
	 * @see com.garneza.tsm.base.xml.XmlSerializable#exportObjectToElement(Element)
	 */
	@Override
	public Element exportObjectToElement(Element element) throws XmlAccessException 
	{
		Element elFieldSet = createRootElement(element, FIELD_SET_ELEMENT);
		// Fields are written under the element returned by createRootElement, not directly under
		// the argument.
		writeFields(elFieldSet);
		return elFieldSet;
	}

	/**
	 * @see com.garneza.tsm.base.xml.XmlSerializable#importObjectFromElement(Element)
	 */
	@Override
	public void importObjectFromElement(Element element) 
	    throws XmlAccessException 
	{
		if (!canImport(element))
		{
			// The check comes before the list is reset, so a rejected element leaves the current
			// fields unchanged.
			throw new XmlAccessException(StringFormater.format("Can't import object from '{}' element!", element.getName()));
		}
		
		// A fresh list makes import replace the fields rather than append to them, and a list
		// handed in earlier through setFields is left as it was.
		fields = new LinkedList<Field>();
		readFields(element);
	}

    protected void readFields(Element element) 
        throws XmlAccessException
    {    
        // elementIterator(name) walks only the direct children named field, in document order, so
        // the list keeps the XML order and ignores nested or differently named elements.
        for (Iterator it = element.elementIterator(FIELD_ELEMENT); it.hasNext();) 
        {
            Element elField = (Element) it.next();
            Field field = readField(elField);
            fields.add(field);
        }
    }

    protected Field readField(Element element) throws XmlAccessException 
    {
    	Field field = new Field();

    	// 必须属性
    	String code = getAttribute(element, CODE_ATTRIBUTE, false);
        field.setCode(BaseTypeFactory.intValue(code));
        
    	String alias = getAttribute(element, ALIAS_ATTRIBUTE, false);
        field.setAlias(alias);
        
        String name = getAttribute(element, NAME_ATTRIBUTE, false);
        field.setName(name);

        String type = getAttribute(element, TYPE_ATTRIBUTE, false);
        field.setType(type);
        
        String description = getAttribute(element, DESCRIPTION_ATTRIBUTE, false);
        field.setDescription(description);
        
        // 非必须属性
        String key = getAttribute(element, KEY_ATTRIBUTE, true);
        // Only optional attributes that are present are applied, so an absent one leaves the value
        // the new Field was constructed with.
        if (key != null) {
            field.setKey(BaseTypeFactory.booleanValue(key));
        }
        
        String nullable = getAttribute(element, NULLABLE_ATTRIBUTE, true);
        if (nullable != null) {
            field.setNullable(BaseTypeFactory.booleanValue(nullable));
        }
        
        String persistenceType = getAttribute(element, PERSISTENCE_TYPE_ATTRIBUTE, true);
        if (persistenceType != null) {
            field.setPersistenceType(persistenceType);
        }
        
        String length = getAttribute(element, LENGTH_ATTRIBUTE, true);
        if (length != null) {
            field.setLength(BaseTypeFactory.intValue(length));
        }
        
        String defaultValue = getAttribute(element, DEFAULT_VALUE_ATTRIBUTE, true);
        if (defaultValue != null) {
            field.setDefaultValue(defaultValue);
        }
        
        String persistence = getAttribute(element, PERSISTENCE_ATTRIBUTE, true);
        if (persistence != null) {
            field.setPersistence(BaseTypeFactory.booleanValue(persistence));
        }
        
		String value = getAttribute(element, VALUE_ATTRIBUTE, true);
		if (value != null)
		{
			field.setValue(value);
		}
		
        return field;
    }

    protected void writeFields(Element element) 
    {
        for (Field field : this.fields) 
        {
            Element elField = element.addElement(FIELD_ELEMENT);

            // The required attributes are written for every field, whatever their values.
            elField.addAttribute(CODE_ATTRIBUTE, String.valueOf(field.getCode()));
            elField.addAttribute(ALIAS_ATTRIBUTE, field.getAlias());
            elField.addAttribute(NAME_ATTRIBUTE, field.getName());
            elField.addAttribute(TYPE_ATTRIBUTE, field.getType());
            elField.addAttribute(DESCRIPTION_ATTRIBUTE, field.getDescription());
            
            // Each optional attribute is written in one case only: key when true, nullable and
            // persistence when false, length when above zero, and the others when not null. For
            // example, a field with key false, nullable true, length 0, persistence true and no
            // default value, value or persistence type gets just the five required attributes.
            if (field.isKey())
            {
                elField.addAttribute(KEY_ATTRIBUTE, String.valueOf(true));
            }
            
            if (!field.isNullable()) {
                elField.addAttribute(NULLABLE_ATTRIBUTE, String.valueOf(false));
            }
            
            if (field.getPersistenceType() != null) {
                elField.addAttribute(PERSISTENCE_TYPE_ATTRIBUTE, field.getPersistenceType());
            }
            
            if (field.getLength() > 0) {
                elField.addAttribute(LENGTH_ATTRIBUTE, String.valueOf(field.getLength()));
            }
            
            if (field.getDefaultValue() != null) {
                elField.addAttribute(DEFAULT_VALUE_ATTRIBUTE, field.getDefaultValue());
            }
            
            if (!field.isPersistence()) {
                elField.addAttribute(PERSISTENCE_ATTRIBUTE, "false");
            }
            
        	if (field.getValue() != null)
        	{
        		elField.addAttribute(VALUE_ATTRIBUTE, field.getValue());
        	}
        }
    }

    /**
     * 获得字段集中的字段定义合集
     * 
     * @return 字段定义合集
     */
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * 设置字段集中的字段定义合集
	 * 
	 * @param fields 字段定义合集
	 */
	public void setFields(List<Field> fields) {
		// Validate.notNull throws IllegalArgumentException for null; the list is kept by
		// reference, so an export writes whatever the list holds at that time.
		Validate.notNull(fields, "fields is null!");
		this.fields = fields;
	}

}
