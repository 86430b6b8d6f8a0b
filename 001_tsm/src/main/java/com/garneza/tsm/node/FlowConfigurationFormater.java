/*
 * Converts a FlowConfigurationImpl to and from a dom4j tree: a flow element with a name attribute,
 * then nested components and component elements with name and componentId attributes. Export reads
 * the configuration given to setConfiguration or left by the last import, so one of these must
 * happen first. Import discards that configuration and builds a fresh one. Both directions recurse
 * over the same nesting, with one components element per level.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.StringFormater;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 流程配置信息XML适用化
 *
 */
public class FlowConfigurationFormater extends AbstractElementFormater {
	public static final String FLOW_ELEMENT = "flow";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String COMPONENTS_ATTRIBUTE = "components";
	public static final String COMPONENT_ATTRIBUTE = "component";
	public static final String COMPONENTID_ATTRIBUTE = "componentId";
	
	/**
	 * Shared between the read and write helpers; it is null until it is set or imported.
	 */
	private FlowConfigurationImpl configuration;
	
	public FlowConfigurationFormater(){
		supportElementNames = new String[]{FLOW_ELEMENT};
	}
	
	@Override
	public Element exportObjectToElement(Element element)
			throws XmlAccessException {
		Element elFlow = null;
		// With a parent element, the flow element is appended to it. With null, it becomes the
		// root of a new document.
		if(element != null){
			elFlow = element.addElement(FLOW_ELEMENT);
		}else{
			Document doc = DocumentHelper.createDocument();
			elFlow = doc.addElement(FLOW_ELEMENT);
		}
		writeFlow(elFlow);
		writeComponents(elFlow);
		return elFlow;
	}

	protected void writeFlow(Element el) {
		el.addAttribute(NAME_ATTRIBUTE, configuration.getName());
	}

	protected void writeComponents(Element el) {
		List<ComponentStepEntry> steps = configuration.getNextComponentSteps();
		if(steps != null){
			writeComponents(el, steps);
		}
	}
	
	protected void writeComponents(Element el, List<ComponentStepEntry> steps) {
		Element coms = el.addElement(COMPONENTS_ATTRIBUTE);
		for(ComponentStepEntry step : steps){
			writeComponent(coms, step);
		}
	}
	
	protected void writeComponent(Element parent, ComponentStepEntry step) {
		Element com = parent.addElement(COMPONENT_ATTRIBUTE);
		com.addAttribute(NAME_ATTRIBUTE, step.getName());
		com.addAttribute(COMPONENTID_ATTRIBUTE, step.getComponentId());
		// A non-null but empty step list still writes an empty components element. Imported leaves
		// carry empty lists, so they export this way.
		if(step.getNextComponentSteps() != null){
			writeComponents(com, step.getNextComponentSteps());
		}
	}

	@Override
	public void importObjectFromElement(Element element)
			throws XmlAccessException {
		if(!canImport(element)){
			throw new XmlAccessException(StringFormater.format("Can't import object from '{}' element!", new Object[]{element.getName()}));
		}
		// Created before readFlow because the read helpers write into this field. An empty name is
		// rejected by setName with IllegalArgumentException.
		configuration = new FlowConfigurationImpl();
		readFlow(element);
		List<ComponentStepEntry> steps = new ArrayList<ComponentStepEntry>();
		readComponents(element, steps);
		configuration.setNextComponentSteps(steps);
	}
	
	protected void readFlow(Element element) throws XmlAccessException {
		configuration.setName(getAttribute(element, NAME_ATTRIBUTE, true));
	}

	protected void readComponents(Element element, List<ComponentStepEntry> steps) throws XmlAccessException {
		// dom4j's element returns only the first components child, so any further ones are
		// ignored.
		Element coms = element.element(COMPONENTS_ATTRIBUTE);
		// 叶子组件没有components子元素
		if(coms == null){
			return;
		}
		@SuppressWarnings("unchecked")
		List<Element> components = coms.elements(COMPONENT_ATTRIBUTE);
		for(Element el : components){
			ComponentStepEntryImpl step = new ComponentStepEntryImpl();
			step.setComponentId(getAttribute(el, COMPONENTID_ATTRIBUTE, true));
			step.setName(getAttribute(el, NAME_ATTRIBUTE, true));
			// Each step gets its list before the recursion runs, so leaves end up with an empty
			// list rather than none.
			List<ComponentStepEntry> _steps = new ArrayList<ComponentStepEntry>();
			step.setNextComponentSteps(_steps);
			readComponents(el, _steps);
			steps.add(step);
		}
	}

	public FlowConfigurationImpl getConfiguration() {
		return configuration;
	}

	public void setConfiguration(FlowConfigurationImpl configuration) {
		Validate.notNull(configuration, "configuration is null!");
		this.configuration = configuration;
	}

}
