/*
 * Converts the name-to-time map used by BaseMsgStopwatch to and from a stopwatchs XML element. The
 * element has one stopwatch child per entry, with name and executetime attributes. Import replaces
 * the map instead of merging into it.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.StringFormater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class BaseMsgStopwatchFormater extends AbstractElementFormater
{

	public static final String MESSAGE_STOPWATCHS_ELEMENT = "stopwatchs";
	public static final String MESSAGE_STOPWATCH_ELEMENT = "stopwatch";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String EXECUTE_TIME_ATTRIBUTE = "executetime";

	public BaseMsgStopwatchFormater()
	{
		supportElementNames = (new String[] { "stopwatchs" });
	}

	private Map<String, Long> msgStopwatches = new HashMap<String, Long>();

	public Element exportObjectToElement(Element element) throws XmlAccessException
	{
		Element elStopwatches = createRootElement(element, "stopwatchs");
		writeStopwatches(elStopwatches);
		return elStopwatches;
	}

	protected void writeStopwatches(Element element)
	{
		Map.Entry<String, Long> entry;
		Element elStopwatch;
		// The executetime attribute is added in the loop's update clause, after the body has
		// created the element and set its name, so each stopwatch element gets both attributes.
		for (Iterator<Map.Entry<String, Long>> iterator = msgStopwatches.entrySet().iterator(); iterator
				.hasNext(); elStopwatch.addAttribute("executetime", entry.getValue().toString())) {
			entry = iterator.next();
			elStopwatch = element.addElement("stopwatch");
			elStopwatch.addAttribute("name", entry.getKey());
		}
	}

	public void importObjectFromElement(Element element) throws XmlAccessException
	{
		if (!canImport(element))
		{
			throw new XmlAccessException(StringFormater.format("Can't import object from '{}' element!",
					new Object[] { element.getName() }));
		}
		else
		{

			// Because the field gets a new map, any map obtained earlier from getMsgStopwatches is
			// no longer the live one.
			msgStopwatches = new HashMap<String, Long>();
			readStopwatches(element);
			return;
		}
	}

	protected void readStopwatches(Element element) throws XmlAccessException
	{
		Element elStopwatch;
		String message;
		String executeTime;
		// Each child's attributes are read in the body and stored in the update clause. If a name
		// repeats, the last value read wins.
		for (Iterator it = element.elementIterator("stopwatch"); it.hasNext(); msgStopwatches.put(message,
				BaseTypeFactory.longValue(executeTime)))
		{
			elStopwatch = (Element) it.next();
			message = getAttribute(elStopwatch, "name", false);
			executeTime = getAttribute(elStopwatch, "executetime", false);
		}

	}

	public Map<String, Long> getMsgStopwatches()
	{
		return msgStopwatches;
	}

	public void setMsgStopwatches(Map<String, Long> msgStopwatches)
	{
		// Keeps the given map itself, so later changes made through it show up here.
		this.msgStopwatches = msgStopwatches;
	}
}
