/*
 * Keeps a persistent FIFO queue of Serializable objects in a Berkeley DB JE environment. store()
 * compresses each object and puts it under the key for writeOffset inside the long-lived
 * transaction txnAdd, which is committed every addBatch puts. load() reads the key at readOffset
 * and advances it. Both offsets are saved to a properties file and a second copy, and are reloaded
 * at construction. open() must come before store/load. It also starts a worker thread that every
 * five minutes recomputes the used space, shrinks the store by wiping and reopening it, and saves
 * the offsets. close() commits, saves and stops that worker.
 */
package com.garneza.tsm.util.localstore.bdb;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;
import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;
import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.PatternFileNameFilter;
import com.garneza.tsm.util.io.ZipUtils;
import com.garneza.tsm.util.localstore.LocalStore;
import com.garneza.tsm.util.localstore.LocalStoreException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地信息简单存储
 */
public class SimpleBDBLocalStore implements LocalStore, Runnable {
	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(SimpleBDBLocalStore.class);
	
	/**
	 * 位置记录间隔时间(秒)
	 */
	public static final String LS_SIMPLE_BDB_OFFSET_NOTE_INTERVAL = "ls.bdb.offsetnoteinterval";
	/**
	 * 文件最大空间长度
	 */
	public static final String LS_SIMPLE_BDB_SIZE = "ls.bdb.size";
	/**
	 * 文件最大空间长度检查间隔时间(秒)
	 */
	public static final String LS_SIMPLE_BDB_SIZE_CHECK_INTERVAL = "ls.bdb.sizecheckinterval";	
	/**
	 * 批量提交(条)
	 * 默认100
	 */
	public static final String LS_SIMPLE_BDB_ADD_BATCH = "ls.bdb.addbatch";
	
	/**
	 * 默认偏移量记录文件名
	 */
	public static final String DEFAULT_OFFSET_NODE_FILENAME = "offsetnote.properties";
	/**
	 * 默认文件最大空间长度(K)
	 */
	public static final int DEFAULT_SIMPLE_BDB_LIMIT_SIZE = 10000;
	/**
	 * 默认文件最大空间长度检查间隔时间(秒)
	 */
	public static final int DEFAULT_SIMPLE_BDB_SIZE_CHECK_INTERVAL = 300;
	/**
	 * 默认位置记录间隔时间(秒)
	 */
	public static final int DEFAULT_SIMPLE_BDB_OFFSET_NOTE_INTERVAL = 300;
	/**
	 * 默认批量提交(条)
	 */
	public static final int DEFAULT_SIMPLE_BDB_ADD_BATCH = 100;
	/**
	 * 备份文件后缀
	 */
	public static final String BACKUP_FILE_SUFFIX = ".bak";
	/**
	 * 读位置标记
	 */
	public static final String READ_OFFSET = "readoffset";
	/**
	 * 写位置标记
	 */
	public static final String WRITE_OFFSET = "writeoffset";
	
	/**
	 * 名称
	 */
	protected String name;
	/**
	 * 存储目录
	 */
	protected File storeDir;
	/**
	 * bdb属性
	 */
	protected Properties properties = new Properties();	
	/**
	 * 位置信息属性
	 */
	protected Properties offsetNote = new Properties();
	/**
	 * 位置信息文件
	 */
	protected String offsetNoteFile;
	/**
	 * 位置信息备份文件
	 */
	protected String offsetNoteBakFile;
	/**
	 * bdb运行环境
	 */
	protected Environment env;
	/**
	 * 大小（K)
	 */
	protected int size = DEFAULT_SIMPLE_BDB_LIMIT_SIZE;
	/**
	 * 保存文件大小，单位：K
	 */
	protected int used = 0;
	/**
	 * 文件大小检查间隔时间，单位：秒
	 */
	protected int sizeCheckInterval = DEFAULT_SIMPLE_BDB_SIZE_CHECK_INTERVAL;
	/**
	 * 文件大小检查计数
	 */
	protected int sizeCheckCounter = 0;
	/**
	 * 位置记录间隔时间
	 */
	protected int offsetNoteInterval = DEFAULT_SIMPLE_BDB_OFFSET_NOTE_INTERVAL;
	/**
	 * 位置检查计数
	 */
	protected int offsetNoteCounter = 0;
	
	/**
	 * bdb数据资源
	 */
	protected Database database;
	/**
	 * bdb写事务
	 */
	protected Transaction txnAdd;
	
	/**
	 * 写位置
	 */
	protected int writeOffset = 0;
	/**
	 * 写批量
	 */
	protected int addBatch = DEFAULT_SIMPLE_BDB_ADD_BATCH;
	/**
	 * 写批量计数
	 */
	protected int addCount = 0;
	
	/**
	 * 读位置
	 */
	protected int readOffset = 0;
	
	/**
	 * 工作线程
	 */
	private volatile Thread worker;
	
	/**
	 * 构造函数
	 * @param storePath  bdb文件目录，提供的该目录最好是专有目录，能被正确识别及处理
	 */
	public SimpleBDBLocalStore(String storePath) throws LocalStoreException {
		// checkStorePath must run first, since it sets storeDir and name. The worker is only
		// created here; open() starts it.
		checkStorePath(storePath);
		offsetNoteFile = StringFormater.format("{}/{}", storeDir.getPath(), DEFAULT_OFFSET_NODE_FILENAME);
		// A second copy of the offsets, written after the main file, so loadOffsetNote has a
		// fallback when the main file cannot be read.
		offsetNoteBakFile = StringFormater.format("{}/{}.{}", storeDir.getPath(), DEFAULT_OFFSET_NODE_FILENAME, BACKUP_FILE_SUFFIX);
		loadOffsetNote();
		worker = new Thread(this);
	}
	
	/**
	 * 构造函数
	 * @param storePath  bdb文件目录，提供的该目录最好是专有目录，能被正确识别及处理
	 * @param propertiesFile bdb属性文件
	 */
	public SimpleBDBLocalStore(String storePath, String propertiesFile) throws LocalStoreException {
		this(storePath);
		Validate.notEmpty(propertiesFile, "propertiesFile is empty!");
		// Loaded after the offsets. applyProperties then takes out the batch size, and the
		// remaining entries configure the JE environment in open().
		loadProperties(propertiesFile, properties);
		applyProperties();
		worker = new Thread(this);
	}
	
	/**
	 * 应用属性
	 */
	protected void applyProperties() {
		// Removed, since the rest of the properties configure JE, which refuses unknown names.
		String value = (String)properties.remove(LS_SIMPLE_BDB_ADD_BATCH);
		// store() commits when addCount equals addBatch exactly, so values below 1 never trigger a
		// batch commit. Without the property the default stays.
		if(value!=null) {
			addBatch = BaseTypeFactory.intValue(value);
		}
	}
	
	/**
	 * 检查文件目录
	 * @param storePath
	 */
	protected void checkStorePath(String storePath) {
		// mkdirs followed by isDirectory rejects both a file at this path and a directory that
		// could not be created.
		Validate.notEmpty(storePath, "storePath is empty!");
		storeDir = new File(storePath);
		if(!storeDir.exists()) {
			storeDir.mkdirs();
		}
		if(!storeDir.isDirectory()) {
			throw new IllegalArgumentException("storePath is not a directory!");
		}
		// The directory's last name component also becomes the database name in openDatabase.
		name = storeDir.getName();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#getName()
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#getSize()
	 */
	@Override
	public int getSize() {
		return size;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#setSize(int)
	 */
	@Override
	public void setSize(int size) {
		Validate.isTrue(size>0, "size is less than 1!");
		this.size = size;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#getUsed()
	 */
	@Override
	public int getUsed() {
		return used;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#getAvailable()
	 */
	@Override
	public int getAvailable() {
		// used is refreshed only by the worker thread, so this figure can be up to one worker pass
		// old.
		return size - used;
	}
	
	/**
	 * 取得大小检查间隔
	 * @return
	 */
	public int getSizeCheckInterval() {
		return sizeCheckInterval;
	}
	/**
	 * 设置大小检查间隔 
	 * @param sizeCheckInterval
	 */
	public void setSizeCheckInterval(int sizeCheckInterval) {
		Validate.isTrue(sizeCheckInterval>0, "sizeCheckInterval is less than 1!");
		this.sizeCheckInterval = sizeCheckInterval;
		this.sizeCheckCounter = sizeCheckInterval * 1000;
	}
	/**
	 * 取得记录间隔
	 * @return
	 */
	public int getOffsetNoteInterval() {
		return offsetNoteInterval;
	}
	/**
	 * 设置记录间隔
	 * @param offsetNoteInterval
	 */
	public void setOffsetNoteInterval(int offsetNoteInterval) {
		Validate.isTrue(offsetNoteInterval>0, "offsetNoteInterval is less than 1!");
		this.offsetNoteInterval = offsetNoteInterval;
		this.offsetNoteCounter = offsetNoteInterval * 1000;
	}
	
	/**
	 * 加载一个属性文件
	 * @param fileName  文件名
	 * @param properties  属性集合
	 * @throws LocalStoreException
	 */
	protected void loadProperties(String fileName, Properties properties) throws LocalStoreException {
		// The IOException is wrapped with its cause kept, because loadOffsetNote checks that cause
		// for FileNotFoundException.
		ResourceLoader loader = new DefaultResourceLoader();
		Resource resource = loader.getResource(fileName);
		InputStream is = null;
		try {
			is = resource.getInputStream();
			properties.load(is);
		} catch (IOException e) {
			throw new LocalStoreException(StringFormater.format("Load properties file '{}' failed!", fileName), e);
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new LocalStoreException(StringFormater.format("Close properties file '{}' failed!", fileName), e);
				}
			}
		}
	}

	/**
	 * 存储一个属性文件
	 * @param fileName  文件名
	 * @param properties  属性集合
	 * @throws LocalStoreException
	 */
	protected void storeProperties(String fileName, Properties properties) throws LocalStoreException {
		ResourceLoader loader = new DefaultResourceLoader();
		Resource resource = loader.getResource(fileName);
		OutputStream os = null;
		try {
			os = resource.getOutputStream();
			properties.store(os, null);
		} catch (IOException e) {
			throw new LocalStoreException(StringFormater.format("Store properties file '{}' failed!", fileName), e);
		} finally {
			if(os!=null) {
				try {
					os.close();
				} catch (IOException e) {
					throw new LocalStoreException(StringFormater.format("Close properties file '{}' failed!", fileName), e);
				}
			}
		}
	}

	/**
	 * 加载位置记录文件
	 */
	protected void loadOffsetNote() throws LocalStoreException {
		try {
			loadProperties(offsetNoteFile, offsetNote);
		} catch (LocalStoreException e) {
			// 如果是位置记录文件不存在则跳过
			if(e.getCause() instanceof FileNotFoundException) {
				return;
			}
			// Any other read failure falls back to the backup copy; if that also fails, the
			// exception leaves the constructor.
			loadProperties(offsetNoteBakFile, offsetNote);
		}
		// A key absent from the note leaves that offset at 0.
		String value = offsetNote.getProperty(READ_OFFSET);
		if(value!=null) {
			readOffset = BaseTypeFactory.intValue(value);
		}
		value = offsetNote.getProperty(WRITE_OFFSET);
		if(value!=null) {
			writeOffset = BaseTypeFactory.intValue(value);
		}
	}
	
	/**
	 * 记录写读位置
	 */
	synchronized protected void storeOffsetNote() throws LocalStoreException {
		offsetNote.put(READ_OFFSET, String.valueOf(readOffset));
		// Puts of the open batch are not committed yet and would be lost by a crash.
		offsetNote.put(WRITE_OFFSET, String.valueOf(writeOffset - addCount));
		// The main file is written before the copy, so if one write is interrupted the other still
		// holds a full set of offsets.
		storeProperties(offsetNoteFile, offsetNote);
		storeProperties(offsetNoteBakFile, offsetNote);
	}
	
	/**
	 * 自缩小空间
	 */
	synchronized protected void shrink() throws LocalStoreException {
		// Does nothing when the store is not open.
		if(env == null) {
			return;
		}
		logger.debug("begin shrink local store space!");
		// close() commits the open batch and saves the note. clearStoreDirectory then deletes the
		// .jdb files and both note files, and the offsets restart from 0. Any records not yet read
		// are dropped. When called from the worker, close() keeps that worker running.
		close();
		clearStoreDirectory();
		used = 0;
		readOffset = 0;
		writeOffset = 0;
		open();
		logger.debug("end shrink local store space!");
	}

	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#close()
	 */
	@Override
	synchronized public void close() throws LocalStoreException {
		if(env == null) {
			return;
		}
		try {
			// A failure closing the database is only logged, so the offsets are still saved and
			// the environment still closed.
			closeDatabase();
		} catch (LocalStoreException e) {
			logger.warn(e.getMessage());
		}
		
		storeOffsetNote();
		try {
			env.close();
		} catch(Exception e) {
			throw new LocalStoreException("close env!", e);
		} finally {
			env = null;
			// A close by shrink keeps its worker; otherwise the worker stops and open() starts a new one.
			if(Thread.currentThread() != worker) {
				// The interrupt wakes the old worker from its sleep, and it returns. The
				// replacement thread is left in NEW state for the next open() to start.
				worker.interrupt();
				worker = new Thread(this);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#isEmpty()
	 */
	@Override
	synchronized public boolean isEmpty() {
		// writeOffset counts puts not yet committed, so the store is not empty once an object is
		// stored, even before its batch commits.
		if(readOffset==writeOffset) {
			return true;
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#load()
	 */
	@Override
	synchronized public Serializable load() throws LocalStoreException {
		Serializable obj = null;
		try {
			if(readOffset==writeOffset) {
				return null;
			}
			// The record at readOffset may still be in the open batch. It is committed first,
			// because the read uses no transaction and would otherwise contend with txnAdd's lock.
			if(addCount>0) {
				txmAddCommit();
			}
			
			// Lookup is by exact key, not order.
			DatabaseEntry keyEntry = keyEntry(readOffset);
			DatabaseEntry dataEntry = new DatabaseEntry();
			// If the key is not found, null is returned and readOffset stays, so the next call
			// tries the same offset. Records are never deleted on read; only shrink reclaims them.
			if(database.get(null, keyEntry, dataEntry, LockMode.DEFAULT)==OperationStatus.SUCCESS) {
				byte[] data = dataEntry.getData();
				long unzipStart = System.currentTimeMillis();
				obj = ZipUtils.unzipObject(data);
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("UnZip used ").append(System.currentTimeMillis()-unzipStart).append(" millisecond!").toString());
				}
				// 递增读下标
				readOffset++;
			}
			return obj;
		} catch (Exception e) {
			// An unzip failure is wrapped here before readOffset is advanced, so the same record
			// is tried again on the next call.
			throw new LocalStoreException("Load data failed!", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#open()
	 */
	@Override
	synchronized public void open() throws LocalStoreException {
		// A second open() while already open is a no-op.
		if(env != null) {
			return;
		}
		try {
			EnvironmentConfig   envConfig = new EnvironmentConfig(properties);    
			envConfig.setReadOnly(false);
			// Must be transactional, because every store goes through txnAdd.
			envConfig.setTransactional(true);
			envConfig.setAllowCreate(true);
			env = new Environment(storeDir, envConfig);
		} catch (Exception e) {
			throw new LocalStoreException("Open failed!", e);
		}
		
		openDatabase();
		// Starts the thread only while it is still NEW. After shrink, the same worker is already
		// running, so it is not restarted; after close(), the fresh thread is started.
		if(worker.getState().equals(Thread.State.NEW)) {
			worker.start();
		}
	}
	
	/**
	 * 打开数据库
	 * @throws LocalStoreException
	 */
	protected void openDatabase() throws LocalStoreException {
		try {
			DatabaseConfig  dbConfig = new DatabaseConfig();
			dbConfig.setReadOnly(false);
			dbConfig.setTransactional(true);
			dbConfig.setAllowCreate(true);
			dbConfig.setSortedDuplicates(true);
			database = env.openDatabase(null, name, dbConfig);
			
			// This write transaction stays open and holds puts until a batch fills, load() runs or
			// the database closes.
			txnAdd = env.beginTransaction(null, null);
			// The offsets go on from those in memory or loaded from the offset note, the write
			// offset past any record committed after the note was saved (read without waiting for
			// the batch of another handle on the same directory).
			addCount = 0;
			DatabaseEntry dataEntry = new DatabaseEntry();
			// Example: the note says 100, but records 100 to 104 were committed after it was
			// saved. The probe finds them and leaves writeOffset at 105, so no committed record is
			// overwritten.
			while(database.get(null, keyEntry(writeOffset), dataEntry, LockMode.READ_UNCOMMITTED)==OperationStatus.SUCCESS) {
				writeOffset++;
			}
		} catch(Exception e) {
			throw new LocalStoreException("Open database failed!",e);
		}
	}
	/**
	 * The key of a record: the decimal offset string passed through zipObject, the same for
	 * store(), load() and openDatabase().
	 */
	protected DatabaseEntry keyEntry(int offset) {
		return new DatabaseEntry(ZipUtils.zipObject(String.valueOf(offset).getBytes()));
	}
	
	/**
	 * 关闭打开数据库
	 * @throws LocalStoreException
	 */
	protected void closeDatabase() throws LocalStoreException {
		try {
			// The pending batch is committed so close() keeps the buffered puts. Resetting
			// addCount then makes storeOffsetNote record the full writeOffset.
			txnAdd.commit();
			addCount = 0;
			database.close();
		} catch(Exception e) {
			throw new LocalStoreException("Close database failed!",e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.util.localstore.LocalStore#store(java.io.Serializable)
	 */
	@Override
	synchronized public void store(Serializable obj) throws LocalStoreException {
		try {
			DatabaseEntry keyEntry = keyEntry(writeOffset);
			long zipStart = System.currentTimeMillis();
			// Compressed with zipObject; load() reverses this with unzipObject.
			DatabaseEntry dataEntry = new DatabaseEntry(ZipUtils.zipObject(obj));
			if(logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Zip used ").append(System.currentTimeMillis()-zipStart).append(" millisecond!").toString());
			}
			OperationStatus status  = null;
			status = database.put(txnAdd, keyEntry, dataEntry);
			if(status == OperationStatus.SUCCESS) {
				// 递增写下标
				writeOffset++;
				addCount++;
				// Example: with addBatch 100, the 100th put commits all 100 records at once and a
				// new batch begins.
				if(addCount == addBatch) {
					txmAddCommit();
				}
			} else {
				// Any status other than SUCCESS aborts the whole open batch, including earlier
				// successful puts. The rollback moves writeOffset back by their count, so those
				// keys are reused by later stores.
				String info = StringFormater.format("Store data failed! Status is '{}' and rollback '{}' data!", status, addCount);
				txnAddRollback();
				throw new LocalStoreException(info);
			}
		} catch(LocalStoreException e) {
			// Rethrown as is so the rollback message is not wrapped again; any other failure is
			// wrapped below.
			throw e;
		} catch (Exception e) {
			throw new LocalStoreException("Store data failed!", e);
		}
	}
	
	/**
	 * 批量提交
	 * @throws LocalStoreException
	 */
	protected void txmAddCommit() throws LocalStoreException {
		try {
			txnAdd.commit();
			// A new transaction begins at once, so store() always has an open txnAdd to put into.
			txnAdd = env.beginTransaction(null, null);
			addCount = 0;
		} catch (Exception e) {
			throw new LocalStoreException("Commit failed!", e);
		}
	}
	
	/**
	 * 批量提交回滚
	 * @throws LocalStoreException
	 */
	protected void txnAddRollback() throws LocalStoreException {
		try {
			txnAdd.abort();
			txnAdd = env.beginTransaction(null, null);
			// Example: 30 pending puts at writeOffset 130 leave writeOffset at 100 after the
			// abort.
			writeOffset -= addCount;
			addCount = 0;
		} catch (Exception e) {
			throw new LocalStoreException("Commit failed!", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Loops until close() hands the store to a new worker.
		while(Thread.currentThread() == worker) {
			// 重置大小检查计数
			sizeCheckCounter = sizeCheckInterval * 1000;
			// 重新计算已使用空间
			used = getUsedSize();
			// 如果读下标与写下标相等或空间超限则收缩
			if(readOffset == writeOffset && readOffset!=0 ||used >= size) {
				// && binds tighter than ||. The store shrinks once everything written has been
				// read and at least one record was read, so a fresh empty store is not rebuilt, or
				// when the .jdb files reach the size limit. Example: limit 10000 and 10,500,000
				// bytes of .jdb files give used 10500, which shrinks.
				try {
					shrink();
				} catch (LocalStoreException e) {
					// A failed shrink is only logged, so the worker keeps running.
					logger.error(e.getMessage());
				}
			}
			
			// 重置偏移记录计数
			offsetNoteCounter = offsetNoteInterval * 1000;
			try {
				// Saved on every pass, so after a crash at most one pass of offset changes is
				// lost.
				storeOffsetNote();
			} catch (LocalStoreException e) {
				logger.error(e.getMessage());
			}
			try {
				// 等待5分钟
				Thread.sleep(1000*60*5);
			} catch (InterruptedException e) {
				// The interrupt from close() ends this worker here.
				return;
			}
		}
	}
	/**
	 * 计算已使用空间（单位K）
	 * @return
	 */
	protected int getUsedSize() {
		// Only JE log files ending in .jdb count. The total is divided by 1000, so 2,500,000 bytes
		// gives 2500.
		long size = 0;
		File[] files = storeDir.listFiles(new PatternFileNameFilter(".*\\.jdb$"));
		for(int i=0; i<files.length; i++) {
			size += files[i].length();
		}
		return (int)size/1000;
	}
	
	/**
	 * 收缩空间
	 */
	protected void clearStoreDirectory() {
		// Deletes every entry directly under storeDir, offset note files included. It is only
		// called by shrink, after close() has released the environment.
		File[] files = storeDir.listFiles();
		for(int i=0; i<files.length; i++) {
			files[i].delete();
		}
	}
}
