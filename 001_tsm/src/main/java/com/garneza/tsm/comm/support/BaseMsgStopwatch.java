/*
 * Keeps a per-message-name record of long execution times. The record is loaded from an XML file
 * at construction and written back at most once per persistenceCycle milliseconds. record stores
 * only times above slowLimit, averaging each new time with the stored one. isSlow reports a name
 * as slow when its stored time exceeds slowLimit. With debugMode off, the default, isSlow always
 * returns false and record does nothing.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMsgStopwatch implements MsgStopwatch
{

	private static final Logger logger = LoggerFactory.getLogger(BaseMsgStopwatch.class);

	private BaseMsgStopwatchFormater bmsFormater = new BaseMsgStopwatchFormater();
	private String configFile;
	private long slowLimit = 10000L;
	private int persistenceCycle = 0;
	/**
	 * Starting at 0 means the first persist call with a positive cycle writes the file
	 * immediately.
	 */
	private long lastPersistenceTime = 0L;
	private boolean debugMode = false;

	public BaseMsgStopwatch(String configFile)
	{
		// A read failure from the XML layer makes construction fail with IllegalArgumentException.
		importConfigFile(configFile);
		this.configFile = configFile;
	}

	protected void importConfigFile(String configFile)
	{
		DefaultDocumentFormater formater = new DefaultDocumentFormater();
		formater.setFormater(bmsFormater);
		try
		{
			formater.importObjectFromFile(configFile);
		}
		catch (XmlAccessException e)
		{
			throw new IllegalArgumentException(StringFormater.format("Write to {} failed!",
					new Object[] { configFile }), e);
		}
	}

	protected void exportConfigFile(String configFile)
	{
		DefaultDocumentFormater formater = new DefaultDocumentFormater();
		formater.setFormater(bmsFormater);
		try
		{
			formater.exportObjectToFile(configFile);
		}
		catch (XmlAccessException e)
		{
			// The write error is logged and not rethrown, so a failed save does not stop isSlow or
			// record.
			logger.error(StringFormater.format("Write to {} failed!", new Object[] { configFile }), e);
		}
	}

	protected void persist(String configFile)
	{
		// A cycle of 0 turns saving off. With 60000, the file is written by the first call made
		// more than a minute after the previous write.
		if (persistenceCycle > 0)
		{
			long diff = System.currentTimeMillis() - lastPersistenceTime;
			if (diff > (long) persistenceCycle)
			{
				exportConfigFile(configFile);
				lastPersistenceTime = System.currentTimeMillis();
			}
		}
	}

	public boolean isSlow(String message)
	{
		if (!debugMode)
			return false;
		persist(configFile);
		Long executeTime = bmsFormater.getMsgStopwatches().get(message);
		if (executeTime == null)
			return false;
		if (executeTime.longValue() > slowLimit)
			return true;
		else
			return false;
	}

	/**
	 * Unlike isSlow, this reads the stored time regardless of debugMode and returns 0 for an
	 * unknown name.
	 */
	public long getTime(String message)
	{
		 Long  executeTime= bmsFormater.getMsgStopwatches().get(message);
		if (executeTime == null)
			return 0;
		else
			return executeTime.longValue();
	}
	public void record(String message, long executeTime)
	{
		if (!debugMode)
			return;
		// Times are kept only when saving is on and the time exceeds the limit.
		if (persistenceCycle > 0 && executeTime > slowLimit)
		{
			Long execTime= bmsFormater.getMsgStopwatches().get(message);
			if (execTime== null)
			{
				execTime=executeTime;
			}
			else
			{
				// Running average with the stored value. With a stored 12000 and a new 16000, the
				// result is (12000 + 16000) / 2 = 14000.
				execTime = (execTime+executeTime)/2;
			}
			bmsFormater.getMsgStopwatches().put(message, execTime);
		}
		persist(configFile);
	}

	public long getSlowLimit()
	{
		return slowLimit;
	}

	public void setSlowLimit(long slowLimit)
	{
		Validate.isTrue(slowLimit > 0L, "slowLimit less than 1!");
		this.slowLimit = slowLimit;
	}

	public int getPersistenceCycle()
	{
		return persistenceCycle;
	}

	public void setPersistenceCycle(int persistenceCycle)
	{
		Validate.isTrue(persistenceCycle >= 0, "persistenceCycle less than 0!");
		this.persistenceCycle = persistenceCycle;
	}

	public boolean isDebugMode()
	{
		return debugMode;
	}

	public void setDebugMode(boolean debugMode)
	{
		this.debugMode = debugMode;
	}
}
