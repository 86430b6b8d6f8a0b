/*
 * Exposes host CPU, memory and disk usage over JMX as a Sigar AbstractMBean, along with threshold
 * checks against configurable percentages. A static initializer builds the attribute and operation
 * descriptors once, and getAttribute, setAttribute and invoke dispatch by name to the public
 * methods. Disk queries resolve the configured location, or a given path, to its mount point
 * through Sigar's filesystem map, give up on NFS mounts that do not answer a ping, and turn
 * Sigar's use fraction into an integer percent. The location and threshold fields are shared
 * state: they are written through setAttribute or setters and read by the alert and limit checks.
 * Further helpers list local disks, probe a directory's writability, and report load average and
 * core count.
 */
package com.garneza.tsm.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.commons.io.FileUtils;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemMap;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NfsFileSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.cmd.Shell;
import org.hyperic.sigar.jmx.AbstractMBean;
import org.hyperic.sigar.shell.FileCompleter;

/**
 * SystemInfo MBean.
 * JMX class to monitor system usage such as memory and disk space,
 * as well as limiting disk usage.
 */
public class SystemInfo extends AbstractMBean
{
    /**
     * Labels the error that unexpectedError builds whenever a Sigar call throws SigarException.
     */
    private static final String MBEAN_TYPE = "SystemInfo";
    /**
     * Built once in the static block and returned by getMBeanInfo for every instance.
     */
    private static final MBeanInfo MBEAN_INFO;

    /**
     * getAttribute and setAttribute match incoming names against these descriptors' names, so
     * renaming one changes the JMX attribute name in both the metadata and the dispatch.
     */
    private static final MBeanAttributeInfo MBEAN_ATTR_CPUPERC;
    private static final MBeanAttributeInfo MBEAN_ATTR_MEMPERC;
    private static final MBeanAttributeInfo MBEAN_ATTR_DISKPERC;
    private static final MBeanAttributeInfo MBEAN_ATTR_LOCATION;
    private static final MBeanAttributeInfo MBEAN_ATTR_DISKLIMIT;
    private static final MBeanAttributeInfo MBEAN_ATTR_DISKALERT;
    private static final MBeanAttributeInfo MBEAN_ATTR_MEMORYALERT;
    private static final MBeanAttributeInfo MBEAN_ATTR_CPUALERT;
    
    /**
     * Every operation takes no parameters, and each name must equal a string tested in invoke or a
     * JMX call to it fails with ReflectionException.
     */
    private static final MBeanOperationInfo getCpuPerc;
    private static final MBeanOperationInfo getMemPerc;
    private static final MBeanOperationInfo getDiskPerc;
    private static final MBeanOperationInfo getDiskLocation;
    private static final MBeanOperationInfo limitDisk;
    private static final MBeanOperationInfo getDiskLimit;
    private static final MBeanOperationInfo alertMemory;
    private static final MBeanOperationInfo alertCpu;
    private static final MBeanOperationInfo alertDisk;
    private static final MBeanOperationInfo getDiskAlert;
    private static final MBeanOperationInfo getMemoryAlert;
    private static final MBeanOperationInfo getCpuAlert;
    /**
     * Initialized before the static block runs because it is declared above it; if it were
     * declared below, the static block would add to a null list.
     */
    private static final List<MBeanOperationInfo> mBeanOperationInfoList = new ArrayList<MBeanOperationInfo>();
    
    /**
     * Declares only the public no-argument constructor, so its parameter array is empty.
     */
    private static final MBeanConstructorInfo MBEAN_CONSTR_SYSTEMINFO;
    
    static {
    	
        // CpuPerc, MemPerc and DiskPerc are readable but not writable; the five attributes after
        // them are both readable and writable.
        MBEAN_ATTR_CPUPERC = new MBeanAttributeInfo(
            "CpuPerc", "int",
            "The percent of the CPU",
            true, false, false);
        MBEAN_ATTR_MEMPERC = new MBeanAttributeInfo(
            "MemPerc", "int",
            "The percent of the Memory",
            true, false, false);
        MBEAN_ATTR_DISKPERC = new MBeanAttributeInfo(
            "DiskPerc", "int",
            "The percent of the Disk",
            true, false, false);
        // Typed as String because setAttribute casts the incoming value to String.
        MBEAN_ATTR_LOCATION = new MBeanAttributeInfo(
            "Location", "java.lang.String",
            "The Storage Location",
            true, true, false);
        // The int-typed writable attributes are cast to Integer in setAttribute, so a value of any
        // other type throws ClassCastException there.
        MBEAN_ATTR_DISKLIMIT = new MBeanAttributeInfo(
            "DiskLimit", "int",
            "",
            true, true, false);
        MBEAN_ATTR_DISKALERT = new MBeanAttributeInfo(
                "DiskAlert", "int",
                "",
                true, true, false);
        MBEAN_ATTR_MEMORYALERT = new MBeanAttributeInfo(
                "MemoryAlert", "int",
                "T",
                true, true, false);
        MBEAN_ATTR_CPUALERT = new MBeanAttributeInfo(
                "CpuAlert", "int",
                "",
                true, true, false);
        
        MBEAN_CONSTR_SYSTEMINFO =
            new MBeanConstructorInfo(
                SystemInfo.class.getName(),
                "Creates a new instance for the CPU index specified, using a new Sigar instance to fetch the data. " +
                "Fails if the CPU index is out of range.",
                new MBeanParameterInfo[] { }
            );
        
        // Each helper's return type string matches the Java return type of the method with the
        // same name, which invoke then calls.
        getCpuPerc = newIntMBeanOperation("getCpuPerc", "Get CPU Usage Percent");
        getMemPerc = newIntMBeanOperation("getMemPerc", "Get Memory Usage Percent");
        getDiskPerc = newIntMBeanOperation("getDiskPerc", "Get Disk Usage Percent");
        getDiskLocation = newStringMBeanOperation("getDiskLocation", "Get Disk Usage Percent");
        limitDisk = newBooleanMBeanOperation("limitDisk", "test Disk reach limit");
        getDiskLimit = newIntMBeanOperation("getDiskLimit", "get Disk reach limit");
        alertMemory = newBooleanMBeanOperation("alertMemory", "get Disk reach limit");
        alertDisk = newBooleanMBeanOperation("alertDisk", "get Disk reach limit");
        alertCpu = newBooleanMBeanOperation("alertCpu", "get Disk reach limit");
        getCpuAlert = newIntMBeanOperation("getCpuAlert", "get Disk reach limit");
        getDiskAlert = newIntMBeanOperation("getDiskAlert", "get Disk reach limit");
        getMemoryAlert = newIntMBeanOperation("getMemoryAlert", "get Disk reach limit");
        // The order of these adds becomes the order of operations in MBEAN_INFO, because opsInfo
        // copies the list as it stands.
        mBeanOperationInfoList.add(getCpuPerc);
        mBeanOperationInfoList.add(getMemPerc);
        mBeanOperationInfoList.add(getDiskPerc);
        mBeanOperationInfoList.add(getDiskLocation);
        mBeanOperationInfoList.add(limitDisk);
        mBeanOperationInfoList.add(getDiskLimit);
        mBeanOperationInfoList.add(alertMemory);
        mBeanOperationInfoList.add(alertDisk);
        mBeanOperationInfoList.add(alertCpu);
        mBeanOperationInfoList.add(getCpuAlert);
        mBeanOperationInfoList.add(getDiskAlert);
        mBeanOperationInfoList.add(getMemoryAlert);
        // Built last because it reads every attribute descriptor and calls opsInfo, which needs
        // the list filled; no notifications are declared.
        MBEAN_INFO =
            new MBeanInfo(SystemInfo.class.getName(),
                          "Sigar SystemInfo MBean. Provides percentage data for a single CPU, averaged over the timeframe " +
                          "between the last and the current measurement point. Two measurement points can be as close as " +
                          "5 seconds, meaning subsequent requests for data within 5 seconds after the last executed call will " +
                          "be satisfied from cached data.",
                          new MBeanAttributeInfo[] {
                          MBEAN_ATTR_CPUPERC, MBEAN_ATTR_MEMPERC, MBEAN_ATTR_DISKPERC, MBEAN_ATTR_LOCATION, MBEAN_ATTR_DISKLIMIT, 
                          MBEAN_ATTR_DISKALERT, MBEAN_ATTR_MEMORYALERT, MBEAN_ATTR_CPUALERT, 
                              },
                          new MBeanConstructorInfo[] {
                          MBEAN_CONSTR_SYSTEMINFO,
                              },
                          opsInfo(),
                          null);
    }


    /**
     * Returned by getObjectName; nothing in this class changes it.
     */
    private String objectName = "tal.agent:service=SystemInfo";

    public String getObjectName()
    {
        return objectName;
    }
    
    /**
     * Defaults to the working directory; the constructor replaces it on Linux. A threshold of 0
     * means disabled, because the alert and limit checks test for a value above zero first.
     */
    private String location = ".";
    private int _cpuAlert = 0;
    private int _memoryAlert = 0;
    private int _diskLimit = 0;
    private int _diskAlert = 0;
    /**
     * Starts at construction time, so getVMMemPerc cannot request a collection during the first
     * five minutes of an instance's life.
     */
    private long lastGcTime = System.currentTimeMillis();
    public SystemInfo()
    {
        super(new Sigar(), (short)0);
        // Matches on the os.name prefix; on any other system the location stays ".".
        if (System.getProperty("os.name").startsWith("Linux"))
        	location = "/var/garneza/data";
        
    }
    
    /**
     * Builds a parameterless INFO-impact operation returning int; the two helpers below differ
     * only in return type.
     */
    private static MBeanOperationInfo newIntMBeanOperation(String method, String description) {
        return new MBeanOperationInfo(
                            method,
                            description,
                            new MBeanParameterInfo[] { },
                            "int",
                            MBeanOperationInfo.INFO);
    }
    
    private static MBeanOperationInfo newBooleanMBeanOperation(String method, String description) {
        return new MBeanOperationInfo(
                            method,
                            description,
                            new MBeanParameterInfo[] { },
                            "boolean",
                            MBeanOperationInfo.INFO);
    }

    private static MBeanOperationInfo newStringMBeanOperation(String method, String description) {
        return new MBeanOperationInfo(
                            method,
                            description,
                            new MBeanParameterInfo[] { },
                            "java.lang.String",
                            MBeanOperationInfo.INFO);
    }
    
    /**
     * Tests the descriptor names one after another; int and String results are autoboxed into the
     * returned Object. A name that matches none, including null, throws
     * AttributeNotFoundException.
     */
    public Object getAttribute(String attr) throws AttributeNotFoundException {

        if (MBEAN_ATTR_CPUPERC.getName().equals(attr)) {
            return getCpuPerc();
        }
        else if (MBEAN_ATTR_MEMPERC.getName().equals(attr)) {
            return getMemPerc();
        }
        else if (MBEAN_ATTR_DISKPERC.getName().equals(attr)) {
            return getDiskPerc();
        }
        else if (MBEAN_ATTR_LOCATION.getName().equals(attr)) {
            return getDiskLocation();
        }
        else if (MBEAN_ATTR_DISKLIMIT.getName().equals(attr)) {
            return getDiskLimit();
        }
        else if (MBEAN_ATTR_DISKALERT.getName().equals(attr)) {
            return getDiskAlert();
        }
        else if (MBEAN_ATTR_MEMORYALERT.getName().equals(attr)) {
            return getMemoryAlert();
        }
        else if (MBEAN_ATTR_CPUALERT.getName().equals(attr)) {
            return getCpuAlert();
        }
        else {
            throw new AttributeNotFoundException(attr);
        }
    }

    /**
     * Location is stored as given, without the null check that setLocation applies. The four
     * thresholds are unboxed from Integer, and DiskLimit accepts zero or negative values here,
     * unlike setDiskLimit. Any other name, including the read-only percentages, throws
     * AttributeNotFoundException.
     */
    public void setAttribute(Attribute attr)
        throws AttributeNotFoundException
    {
        if (MBEAN_ATTR_LOCATION.getName().equals(attr.getName())) {
            this.location = (String) attr.getValue();
        } else if (MBEAN_ATTR_CPUALERT.getName().equals(attr.getName())) {
            this._cpuAlert = (Integer) attr.getValue();
        } else if(MBEAN_ATTR_MEMORYALERT.getName().equals(attr.getName())) {
            this._memoryAlert = (Integer) attr.getValue();
        } else if(MBEAN_ATTR_DISKALERT.getName().equals(attr.getName())) {
            this._diskAlert = (Integer) attr.getValue();
        } else if(MBEAN_ATTR_DISKLIMIT.getName().equals(attr.getName())) {
            this._diskLimit= (Integer) attr.getValue();
        } else {
            throw new AttributeNotFoundException(attr.getName());
        }
    }
    
    /**
     * Ignores params and signature, since every exposed operation is parameterless. Public methods
     * not listed here, such as getVMMemPerc or getDiskInfo, cannot be reached through JMX.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
    throws ReflectionException
    {
        if (actionName.equals("getCpuPerc")) {
            return getCpuPerc();
        } else if (actionName.equals("getMemPerc")) {
            return getMemPerc();
        } else if (actionName.equals("getDiskPerc")) {
            return getDiskPerc();
        } else if (actionName.equals("getDiskLocation")) {
            return getDiskLocation();
        } else if (actionName.equals("limitDisk")) {
            return limitDisk();
        } else if (actionName.equals("getDiskLimit")) {
        	return getDiskLimit();
        } else if (actionName.equals("alertMemory")) {
        	return alertMemory();
        } else if (actionName.equals("alertDisk")) {
        	return alertDisk();
        } else if (actionName.equals("alertCpu")) {
        	return alertCpu();
        } else if (actionName.equals("getCpuAlert")) {
        	return getCpuAlert();
        } else if (actionName.equals("getDiskAlert")) {
        	return getDiskAlert();
        } else if (actionName.equals("getMemoryAlert")) {
        	return getMemoryAlert();
        } else {
            throw new ReflectionException(
                new NoSuchMethodException(actionName),
                actionName);
        }
    }

    public MBeanInfo getMBeanInfo()
    {
        return MBEAN_INFO;
    }
    
    /**
     * Passes a pre-sized array so that toArray fills that array and returns it with the list's
     * order.
     */
    private static MBeanOperationInfo[] opsInfo() {
    	int length = mBeanOperationInfoList.size();
    	MBeanOperationInfo[] array = new MBeanOperationInfo[length];
    	return mBeanOperationInfoList.toArray(array);
    }
    
    /**
     * Adds Sigar's user, system and nice fractions and truncates the result to a whole percent,
     * leaving idle and wait time out; for example, user 0.25, sys 0.125 and nice 0 give 37.
     */
    public int getCpuPerc()
    {
        try {
            CpuPerc perc = this.sigar.getCpuPerc();
            return (int) ((perc.getUser() + perc.getSys() + perc.getNice())* 100);
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    /**
     * Uses long arithmetic, so the division truncates before the cast; for example, 3 GiB used of
     * 8 GiB gives 300/8 = 37. A total of zero would throw ArithmeticException.
     */
    public int getMemPerc()
    {
        try {
            Mem mem = sigar.getMem();
            return (int) (mem.getUsed()*100/mem.getTotal());
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    /**
     * Measures used heap (total minus free) against the maximum heap, not the current heap; for
     * example, total 512 MB, free 112 MB and max 1024 MB give 39. Above 95 it requests a
     * collection at most once every 300000 ms and returns the percentage measured before it.
     */
    public synchronized int getVMMemPerc() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        int percent = (int) (((total-free)*100)/max);
        if (percent>95) {
            long now = System.currentTimeMillis();
            if (now-this.lastGcTime >5*60*1000) {
                Runtime.getRuntime().gc();
                this.lastGcTime = now;
            }
        }
        return percent;
    }
    
    /**
     * Expands the location, finds the mount that contains it, and returns Sigar's use fraction
     * times 100, truncated; 0.734 gives 73. It returns 0 when no mount is found or an NFS mount
     * does not answer, so alertDisk and limitDisk see those cases as below any threshold.
     */
    public int getDiskPerc()
    {
        try {
            FileSystemMap mounts  = sigar.getFileSystemMap();
            String name = FileCompleter.expand(location);
            FileSystem fs = mounts.getMountPoint(name);
            if (fs == null) {
                // mount for provided option not found
                return 0;
            }

            if (fs instanceof NfsFileSystem) {
                NfsFileSystem nfs = (NfsFileSystem)fs;
                if (!nfs.ping()) {
                    // nfs unavailable
                    return 0;
                }
            }
            FileSystemUsage usage  = sigar.getFileSystemUsage(fs.getDirName());
            return (int) (usage.getUsePercent()*100);
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    /**
     * Resolves the mount the same way as getDiskPerc but returns the raw usage object, or null
     * where getDiskPerc would return 0.
     */
    public FileSystemUsage getDiskInfo() {
        try {
            FileSystemMap mounts  = sigar.getFileSystemMap();
            String name = FileCompleter.expand(location);
            FileSystem fs = mounts.getMountPoint(name);
            if (fs == null) {
                // mount for provided option not found
                return null;
            }

            if (fs instanceof NfsFileSystem) {
                NfsFileSystem nfs = (NfsFileSystem)fs;
                if (!nfs.ping()) {
                    // nfs unavailable
                    return null;
                }
            }
            return sigar.getFileSystemUsage(fs.getDirName());
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    /**
     * Same resolution as the no-argument version, but for a caller-supplied path;
     * getDiskPerc(String) relies on its null result.
     */
    public FileSystemUsage getDiskInfo(String path) {
        try {
            FileSystemMap mounts  = sigar.getFileSystemMap();
            String name = FileCompleter.expand(path);
            FileSystem fs = mounts.getMountPoint(name);
            if (fs == null) {
                // mount for provided option not found
                return null;
            }

            if (fs instanceof NfsFileSystem) {
                NfsFileSystem nfs = (NfsFileSystem)fs;
                if (!nfs.ping()) {
                    // nfs unavailable
                    return null;
                }
            }
            return sigar.getFileSystemUsage(fs.getDirName());
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    public int getCpuAlert()
    {
        return _cpuAlert;
    }

    /**
     * Ignores null, so this path cannot clear the location.
     */
    public void setLocation(String location) {
        if (location != null) {
            this.location = location;
        }
    }
    
    public int getMemoryAlert()
    {
        return _memoryAlert;
    }
    
    public int getDiskAlert()
    {
        return _diskAlert;
    }
    
    /**
     * Returns true only when a positive threshold is set and usage is strictly above it: with a
     * threshold of 80, a usage of 80 gives false and 81 gives true. The short-circuit skips the
     * Sigar call while the threshold is 0.
     */
    public boolean alertCpu() {
        if ((_cpuAlert>0) && (getCpuPerc()>_cpuAlert)) {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as alertCpu, but for disk usage at the configured location.
     */
    public boolean alertDisk() {
        if ((_diskAlert>0) && (getDiskPerc()>_diskAlert)) {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as alertCpu, but for system memory rather than the JVM heap.
     */
    public boolean alertMemory() {
        if ((_memoryAlert>0) && (getMemPerc()>_memoryAlert)) {
            return true;
        }
        return false;
    }
    
    public int getDiskLimit()
    {
        return _diskLimit;
    }

    /**
     * Same test as alertDisk but against _diskLimit, which setDiskLimit and setAttribute write.
     */
    public boolean limitDisk() {
        if ((_diskLimit>0) && (getDiskPerc() > _diskLimit)) {
            return true;
        }
        
        return false;
    }
    
    public String getDiskLocation(){
        return location;
    }
    
    /**
     * Ignores values of zero or less, so once a positive limit is set, this setter cannot disable
     * it; only setAttribute can.
     */
    public void setDiskLimit(int limit) {
        if (limit>0) {
            this._diskLimit = limit;
        }
    }

    public void setDiskAlert(int alert) {
        return;
    }
    
    public void setCpuAlert(int alert) {
        return;
    }
    
    public void setMemoryAlert(int alert) {
        return;
    }
    /**
     * A static proxy created from a Shell when the class loads and shared by all instances,
     * separate from the instance's sigar; only findAvaliableDisk uses it.
     */
    private static SigarProxy proxy = new Shell().getSigarProxy();
    
    /**
     * Keeps the mount directories of filesystems whose type is local disk, and skips NFS entries
     * that do not answer a ping. If listing fails, the stack trace is printed and an empty list is
     * returned.
     */
    public List<String> findAvaliableDisk()
    {
       List<String> disks = new ArrayList<String>();
       FileSystem[] fslist;
        try {
            fslist = proxy.getFileSystemList();
        } catch (SigarException e) {
            e.printStackTrace();
            return disks;
        }
        for (int i = 0; i < fslist.length; i++) {
            FileSystem fs = fslist[i];
            if(fs instanceof NfsFileSystem) {
                NfsFileSystem nfs = (NfsFileSystem)fs;
                if (!nfs.ping()) {
                    // nfs unavailable
                    continue;
                    }
                }
            if (fs.getType() == FileSystem.TYPE_LOCAL_DISK) {
                disks.add(fs.getDirName());
            }
        }
        return disks;
    }
    
    /**
     * Tests writability by creating a directory whose name carries the current millisecond under
     * dirName and deleting it again. Returns false if dirName is missing or unwritable or the name
     * already exists. Being synchronized, calls on one instance run one at a time, so each probe
     * is removed before the next starts.
     */
    public synchronized Boolean isDiskAvailiable(String dirName) {
        Boolean isavb = null;
        Date now = new Date();
        File dir = new File(dirName, "test_disk_availiable_" + now.getTime() + ".log");
        isavb = dir.mkdir();
        if (isavb) {
            // remove the probe directory again
            FileUtils.deleteQuietly(dir);
        }
        return isavb;
    }
    
    
    /**
     * With null, returns the local disk mounts; otherwise returns the names of non-hidden
     * subdirectories of args. A name is kept only if its length equals its byte count in the
     * platform default charset, so "data1" passes but a name with a multibyte character does not.
     * An exception, such as listFiles returning null, is printed and the list built so far is
     * returned.
     */
    public synchronized List<String> getDisk(String args) {
        List<String> disks = new ArrayList<String>();
        try {
        if (args == null) {
            try {
                disks = this.findAvaliableDisk();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File dir = new File(args);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file:files) {
                    if (file.isDirectory() && !file.isHidden()){
                        String name = file.getName();
                        if (name.length() == name.getBytes().length) {
                            disks.add(name);
                        }
                    }
                }
            }
        }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return disks;
    }
    
    /**
     * Unlike the no-argument getDiskPerc, every failure here reads as 100: a null path, an
     * unresolved mount, an NFS mount that does not answer, or any exception.
     */
    public synchronized int getDiskPerc(String args) {
        try {
            if (args == null) {
                return 100;
            }
            FileSystemUsage usage = this.getDiskInfo(args);
            if (usage == null) {
                return 100;
            }
            return (int) (usage.getUsePercent()*100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 100;
    }
    
    /**
     * Returns Sigar's load-average array directly; a SigarException becomes the error from
     * unexpectedError.
     */
    public synchronized double[] getLoadAverage() {
        try {
           return sigar.getLoadAverage();
       } catch (SigarException e) {
           throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    /**
     * Takes the largest count reported by any entry, and returns 0 if Sigar reports no CPUs.
     */
    public synchronized int getTotalCores() {
        try {
            int totalCores = 0;
            CpuInfo[] cpuInfos = sigar.getCpuInfoList();
            for (int i = 0; i < cpuInfos.length; i++) {
                // Every entry (one per logical CPU) reports the machine's total core count.
                totalCores = Math.max(totalCores, cpuInfos[i].getTotalCores());
            }
            return totalCores;
        } catch (SigarException e) {
            throw unexpectedError(MBEAN_TYPE, e);
        }
    }
    
    
}
