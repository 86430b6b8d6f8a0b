/*
 * Builds a plain-text diagnostic report of the host and of this JVM. Sigar supplies the OS, CPU,
 * disk, memory, network, route and process data, and the JVM management API supplies a thread
 * dump. snapNow appends each section in a fixed order to one StringBuilder through println, which
 * ends every line with CRLF, and make writes that text to a file. The Sigar and SigarProxy held by
 * an instance serve every Sigar-based section, and killNmap and testKill use the same handles to
 * signal processes.
 */
package com.garneza.tsm.util.diagnose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetRoute;
import org.hyperic.sigar.NfsFileSystem;
import org.hyperic.sigar.OperatingSystem;
import org.hyperic.sigar.ProcCredName;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.ProcTime;
import org.hyperic.sigar.ProcUtil;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarLoader;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.cmd.Shell;

public class SnapShot{
	/**
	 * The proxy is used for list-style calls (file systems, interfaces, processes, own pid) and
	 * sigar for most per-item queries; both come from this shell.
	 */
	protected Shell shell;
	protected Sigar sigar;
	protected SigarProxy proxy;
	/**
	 * Seven column titles for snapDisk, written tab-separated as a header; every disk row appends
	 * its seven fields in this same order.
	 */
	private static final String[] DISK = {"FS","Size","Used","Avail","Use%","Mounted on","Type"};
	
	/**
	 * Route column titles, each followed by two tabs to line up with the two-tab separators used
	 * in each snapRoute row.
	 */
	private static final String[] ROUTE = {"Destination","Gateway","Genmask","Flags","Metric","Ref","Iface"};
	private static final String TAB = "\t";
	
	/**
	 * Takes both Sigar handles from the given Shell so all three fields refer to the same session.
	 */
	private SnapShot(Shell shell){
		this.shell = shell;
		this.sigar = shell.getSigar();
		this.proxy = shell.getSigarProxy();
	}
	
	public SnapShot(){
		this(new Shell());
		// The new Shell gets a page size of -1 before any section runs.
		this.shell.setPageSize(-1);
	}
	
	/**
	 * Only some sections declare SigarException, and the first one thrown ends the whole run: if
	 * snapMemory throws, the interface, network, route, process and thread-dump sections are
	 * skipped and the partial text is returned.
	 */
	public String snapNow(){
		StringBuilder sb = new StringBuilder(4096);
		try {
			snapOS(sb);
			snapUptime(sb);
			snapCpu(sb);
			snapDisk(sb);
			snapMemory(sb);
			snapInterface(sb);
			snapNetwork(sb);
			snapRoute(sb);
			snapProcess(sb);
			snapThreadDump(sb);
		} catch (SigarException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Returns true only after the whole snapshot is written and closed; getBytes() encodes with
	 * the platform default charset, and any open or write failure prints a trace and yields false.
	 */
	public boolean make(File file){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			String str = snapNow();
			fos.write(str.getBytes());
			fos.close();
			return true;			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The second close covers the paths where the write throws before the first close is
			// reached.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	private void println(StringBuilder sb,String msg){
		 sb.append(msg).append("\r\n");
	}
	
	
	/**
	 * Only the first CpuInfo entry is reported, so the list must hold at least one entry.
	 */
	private void snapCpu(StringBuilder sb) throws SigarException{
		println(sb,"\r\nCPU Info......");
		CpuInfo[] infos = sigar.getCpuInfoList();
		CpuInfo info = infos[0];
		long cacheSize = info.getCacheSize();
		println(sb,"Vendor........." + info.getVendor());
		println(sb,"Model.........." + info.getModel());
		println(sb,"Mhz............" + info.getMhz());
		println(sb,"Total CPUs....." + info.getTotalCores());
		// Sockets and cores per socket are shown only when they add information, e.g. 8 cores on 2
		// sockets (8 != 2) prints both lines, while 4 cores on 4 sockets with 1 per socket omits
		// them.
		if ((info.getTotalCores() != info.getTotalSockets()) ||
				(info.getCoresPerSocket() > info.getTotalCores())) {
			println(sb,"Physical CPUs.." + info.getTotalSockets());
			println(sb,"Cores per CPU.." + info.getCoresPerSocket());
		}

		// A cache size of -1 is skipped rather than printed.
		if (cacheSize != -1) {
			println(sb,"Cache size...." + cacheSize);
		}
		println(sb,"Totals........");
		
		CpuPerc cpu = sigar.getCpuPerc();
		println(sb,"User Time....." + CpuPerc.format(cpu.getUser()));
		println(sb,"Sys Time......" + CpuPerc.format(cpu.getSys()));
		println(sb,"Idle Time....." + CpuPerc.format(cpu.getIdle()));
		println(sb,"Wait Time....." + CpuPerc.format(cpu.getWait()));
		println(sb,"Nice Time....." + CpuPerc.format(cpu.getNice()));
		println(sb,"Combined......" + CpuPerc.format(cpu.getCombined()));
		println(sb,"Irq Time......" + CpuPerc.format(cpu.getIrq()));
		// SoftIrq and Stolen times are added only on Linux.
		if (SigarLoader.IS_LINUX) {
			println(sb,"SoftIrq Time.." + CpuPerc.format(cpu.getSoftIrq()));
			println(sb,"Stolen Time...." + CpuPerc.format(cpu.getStolen()));
		}
	}
	
	private void snapDisk(StringBuilder sb){
		println(sb,"\r\nDisk Info......");
		FileSystem[] fslist;
		try {
			// If the file system list cannot be read, the section holds only its heading.
			fslist = proxy.getFileSystemList();
		} catch (SigarException e1) {
			e1.printStackTrace();
			return;
		}		
		StringBuilder s1 = new StringBuilder();
		for (String title : DISK) {
			s1.append(title).append(TAB);
		}	
		println(sb,s1.toString());
		for (int i = 0; i < fslist.length; i++) {
			FileSystem fs = fslist[i];

			// Zero defaults mean a file system whose usage query throws still gets a row, with
			// zero sizes and "-" for the percentage.
			long used = 0;
			long avail = 0;
			long total = 0;
			long pct = 0;
			try {
				if(fs instanceof NfsFileSystem) {
					NfsFileSystem nfs = (NfsFileSystem) fs;
					// An unreachable NFS mount prints its message instead of a row.
					if(!nfs.ping()) {
						println(sb,nfs.getUnreachableMessage());
						continue;
					}
				}
				FileSystemUsage usage = sigar.getFileSystemUsage(fs.getDirName());
				// Used is total minus free, while the Avail column shows getAvail separately, so
				// Used plus Avail need not equal Size.
				used = usage.getTotal()-usage.getFree();
				
				avail = usage.getAvail();
				 total = usage.getTotal();
				 // The use fraction is scaled and truncated, e.g. 0.734 becomes 73 and prints
				 // "73%"; any value under 0.01 truncates to 0 and prints "-".
				 pct = (long) (usage.getUsePercent()*100);

			} catch (SigarException e) {
			}
			String perc = String.valueOf(pct) + "%";
			if (pct == 0) {
				perc = "-";
			}
			StringBuilder ss = new StringBuilder();
			ss.append(fs.getDevName()).append(TAB);
			ss.append(formatSize(total)).append(TAB);
			ss.append(formatSize(used)).append(TAB);
			ss.append(formatSize(avail)).append(TAB);
			ss.append(perc).append(TAB);
			ss.append(fs.getDirName()).append(TAB);
			ss.append(fs.getSysTypeName() + "/" + fs.getTypeName()).append(TAB);
			println(sb,ss.toString());
		}
	}
	
	/**
	 * Multiplies by 1024 before Sigar.formatSize, so callers pass kilobyte counts, e.g. 2048
	 * becomes 2097152 bytes.
	 */
	private static String formatSize(long size) {
		return Sigar.formatSize(size * 1024);
	}
	
	private void snapInterface(StringBuilder sb){
		println(sb,"\r\nInterface Info......");
		String[] ifNames;
		try {
			// A failed interface list leaves only the heading; a failure on one interface instead
			// prints its name and the error message, and the loop moves on.
			ifNames = proxy.getNetInterfaceList();
		} catch (SigarException e1) {
			e1.printStackTrace();
			return;
		}
		for (int i = 0; i < ifNames.length; i++) {
			String name = ifNames[i];
			
			NetInterfaceConfig ifconfig;
			try {
				ifconfig = sigar.getNetInterfaceConfig(name);
			
			long flags = ifconfig.getFlags();
			String hwaddr = "";
			// The HWaddr part is dropped when the address equals NetFlags.NULL_HWADDR.
			if (!NetFlags.NULL_HWADDR.equals(ifconfig.getHwaddr())) {
				hwaddr = " HWaddr " + ifconfig.getHwaddr();
			}
			// The description gets its own line first only when it differs from the interface
			// name.
			if (!ifconfig.getName().equals(ifconfig.getDescription())) {
				println(sb,ifconfig.getDescription());
			}
			println(sb,ifconfig.getName() + TAB +
				  "Link encap:" + ifconfig.getType() +
				  hwaddr);

			String ptp = "";
			// P-t-P and Bcast appear only when the matching flag bit is set.
			if ((flags & NetFlags.IFF_POINTOPOINT) > 0) {
				ptp = "  P-t-P:" + ifconfig.getDestination();
			}
			String bcast = "";
			if ((flags & NetFlags.IFF_BROADCAST) > 0) {
				bcast = "  Bcast:" + ifconfig.getBroadcast();
			}
			println(sb,TAB + "inet addr:" + ifconfig.getAddress() +
				  ptp + bcast +
				  "  Mask:" + ifconfig.getNetmask());
			
			println(sb,TAB +
				  NetFlags.getIfFlagsString(flags) +
				  " MTU:" + ifconfig.getMtu() +
				  "  Metric:" + ifconfig.getMetric());
			} catch (SigarException e) {
				println(sb,ifNames[i] + TAB + e.getMessage());
			}
		}
	}
	
	private void snapNetwork(StringBuilder sb) throws SigarException{
		println(sb,"\r\nNetwork Info......");
		// Passing null asks Sigar for the primary interface rather than a named one.
		NetInterfaceConfig config = sigar.getNetInterfaceConfig(null);
		println(sb,"primary interface....." + config.getName());
		println(sb,"primary ip address...." + config.getAddress());
		println(sb,"primary mac address..." + config.getHwaddr());
		println(sb,"primary netmask......." + config.getNetmask());
		NetInfo info = sigar.getNetInfo();
		println(sb,"host name............." + info.getHostName());
		println(sb,"domain name..........." + info.getDomainName());
		println(sb,"default gateway......." + info.getDefaultGateway());
		println(sb,"primary dns..........." + info.getPrimaryDns());
		println(sb,"secondary dns........." + info.getSecondaryDns());
	}
	
	/**
	 * A process whose state cannot be read (for example one that exits during the scan) is skipped
	 * silently; other per-field failures are handled inside getInfo.
	 */
	private void snapProcess(StringBuilder sb) throws SigarException{
		println(sb,"\r\nProcess Info......");
		println(sb,join(procHead()));
		long[] pids = proxy.getProcList();
		for (int i = 0; i < pids.length; i++) {
			long pid = pids[i];
			try {
				println(sb,join(getInfo(proxy, pid)));
			}catch (SigarException e) {}
		}
	}
	
	/**
	 * Puts ten tabs between fields and none before the first; an empty list gives "".
	 */
	private String join(List<String> infoList) {
		StringBuilder buf = new StringBuilder(512);
		int i = 0;
		for (String info : infoList) {
			if (i != 0) {
				buf.append(TAB+TAB+TAB+TAB+TAB+TAB+TAB+TAB+TAB+TAB);
			}
			buf.append(info);
			i++;
		}
		return buf.toString();
	}
	
	
	/**
	 * Nine column titles, in the exact order getInfo adds its fields; changing one order without
	 * the other shifts every column.
	 */
	private List<String> procHead(){
		List<String> info = new ArrayList<String>();
		info.add("父进程ID");
		info.add(("进程ID"));
		info.add("用户");
		info.add(("启动时间"));
		info.add(("内存"));
		info.add(("状态"));
		info.add(("CPU时间"));
		info.add(("句柄数"));
		info.add(("进程及参数"));
		return info;
	}
	
	/**
	 * Only a getProcState failure propagates. Every other field falls back to the unknown marker,
	 * and the arguments fall back to a single space on any Exception. The parameter named sigar is
	 * the proxy passed in, shadowing the field.
	 */
	private List<String> getInfo(SigarProxy sigar,long pid) throws SigarException{
		ProcState state = sigar.getProcState(pid);
		ProcTime time = null;
		String unknown = "未知";
		List<String> info = new ArrayList<String>();
		
		info.add(String.valueOf(state.getPpid()));
		info.add(String.valueOf(pid));
		
		try {
			ProcCredName cred = sigar.getProcCredName(pid);
			info.add(cred.getUser());
		}catch (SigarException e) {
			info.add(unknown);
		}
		
		try {
			time = sigar.getProcTime(pid);
			info.add(getStartTime(time.getStartTime())) ;
		}catch (SigarException e) {
			info.add(unknown);
		}
		
		try {
			ProcMem mem = sigar.getProcMem(pid);
			info.add(Sigar.formatSize(mem.getSize()));
		}catch (SigarException e) {
			info.add(unknown);
		}
		
		info.add(String.valueOf(state.getState()));
		
		// CPU time reuses the ProcTime fetched for the start time, so one failed getProcTime makes
		// both columns unknown.
		if (time != null) {
			info.add(getCpuTime(time));
		}else{
			info.add(unknown);
		}
		
		try {
			ProcFd fd = sigar.getProcFd(pid);
			info.add(Long.valueOf(fd.getTotal()).toString());
		}catch (SigarException e) {
			info.add(unknown);
		}
		
		try {			
			String[] args = sigar.getProcArgs(pid);
			// Arguments are joined with a leading and a trailing space, e.g. ["java","-jar"] gives
			// " java -jar ".
			StringBuilder sb = new StringBuilder(" ");
			for (String arg : args) {
				sb.append(arg).append(" ");
			}
			info.add(sb.toString());
		}catch (Exception e) {
			info.add(" ");
		}
		return info;
	}
	
	/**
	 * Treats total as milliseconds and gives minutes:seconds with no padding or hours, e.g. 125000
	 * gives "2:5" and 3700000 gives "61:40".
	 */
	private String getCpuTime(long total) {
        long t = total / 1000;
        return t / 60 + ":" + t % 60;
    }
	
    private String getCpuTime(ProcTime time) {
        return getCpuTime(time.getTotal());
    }

	/**
	 * A start time of 0 gives "00:00"; a start within the last 86,400,000 ms (24 hours) gives
	 * HH:mm, and an older one gives month and day in the default locale.
	 */
	private String getStartTime(long time) {

		if (time == 0) {
			return "00:00";
		}
		long timeNow = System.currentTimeMillis();
		String fmt = "MMMd";
		if ((timeNow - time) < (1000 * 60 * 60 * 24)) {
			fmt = "HH:mm";
		}
		return new SimpleDateFormat(fmt).format(new Date(time));
	}
	
	/**
	 * A failed route list throws out of snapNow, so the process and thread-dump sections are lost
	 * as well.
	 */
	private void snapRoute(StringBuilder sb) throws SigarException{
		println(sb,"\r\nRoute Info......");
		StringBuilder s1 = new StringBuilder();
		for (String title : ROUTE) {
			s1.append(title).append(TAB+TAB);
		}	
		println(sb,s1.toString());
		NetRoute[] routes = sigar.getNetRouteList();
		for (int i = 0; i < routes.length; i++) {
			NetRoute route = routes[i];
			StringBuilder ss = new StringBuilder();
			ss.append(route.getDestination()).append(TAB+TAB);
			ss.append(route.getGateway()).append(TAB+TAB);
			ss.append(route.getMask()).append(TAB+TAB);
			ss.append(flags(route.getFlags())).append(TAB+TAB);
			ss.append(String.valueOf(route.getMetric())).append(TAB+TAB);
			ss.append(String.valueOf(route.getRefcnt())).append(TAB+TAB);
			ss.append(route.getIfname()).append(TAB+TAB);
			
			println(sb,ss.toString());
		}
	}
	
	/**
	 * Only the up (U) and gateway (G) bits are shown; a route with neither gives "".
	 */
	private String flags(long flags) {
		StringBuilder sb = new StringBuilder(512);

		if ((flags & NetFlags.RTF_UP) != 0) {
			sb.append('U');
		}
		if ((flags & NetFlags.RTF_GATEWAY) != 0) {
			sb.append('G');
		}
		return sb.toString();
	}

	/**
	 * The current time uses SimpleDateFormat's default pattern for the default locale.
	 */
	private void snapUptime(StringBuilder sb) throws SigarException{
		println(sb,"\r\nHow long the system has been running.......");

		double uptime = sigar.getUptime().getUptime();

		sb.append("  ").
		append(getCurrentTime()).
		append("  up ").
		append(formatUptime(uptime))
		.append("\r\n");
	}
	
	/**
	 * Takes seconds; e.g. 93784 gives 1 day, 1563 minutes, hours 26 % 24 = 2 and minutes 1563 % 60
	 * = 3, printed "1 day, 2:3". When hours is 0 the minutes print as "N min".
	 */
	private String formatUptime(double uptime) {
		String retval = "";

		// The cast applies to uptime before the division, so fractional seconds are dropped first.
		int days = (int)uptime / (60*60*24);
		int minutes, hours;

		if (days != 0) {
			retval += days + " " + ((days > 1) ? "days" : "day") + ", ";
		}

		minutes = (int)uptime / 60;
		hours = minutes / 60;
		hours %= 24;
		minutes %= 60;

		if (hours != 0) {
			retval += hours + ":" + minutes;
		} else {
			retval += minutes + " min";
		}

		return retval;
	}
	
	private static String getCurrentTime() {
		return new SimpleDateFormat().format(new Date());
	}
	
	private void snapMemory(StringBuilder sb) throws SigarException{
		println(sb,"\r\nDisplay information about free and used memory......");
		Mem mem = sigar.getMem();
		// Total, used and free pass through format, which turns the byte counts into kilobytes;
		// getRam is appended unscaled with an "MB" label.
		sb.append(TAB+TAB).append("total").append(TAB+TAB).append("used").append(TAB+TAB).append("free").append("\r\n");
		sb.append("Mem:").append(TAB+TAB).
		append(format(mem.getTotal())).append(TAB+TAB).
		append(format(mem.getUsed())).append(TAB+TAB).
		append(format(mem.getFree())).append("\r\n");
		
		sb.append("RAM:").append(TAB+TAB).
		append(mem.getRam()).
		append("MB").
		append("\r\n");
		
	}
	
	/**
	 * Integer division truncates, e.g. 1536 gives 1.
	 */
	private Long format(long value) {
		return value / 1024;
	}
	
	/**
	 * Uses OperatingSystem and system properties rather than the Sigar handles; the code name line
	 * appears only when it is non-null.
	 */
	private void snapOS(StringBuilder sb){
		OperatingSystem sys = OperatingSystem.getInstance();
		println(sb,"OS description......" + System.getProperty("os.name"));
		println(sb,"OS name............." + sys.getName());
		println(sb,"OS arch............." + sys.getArch());
		println(sb,"OS machine.........." + sys.getMachine());
		println(sb,"OS version.........." + sys.getVersion());
		println(sb,"OS patch level......" + sys.getPatchLevel());
		println(sb,"OS vendor..........." + sys.getVendor());
		println(sb,"OS vendor version..." + sys.getVendorVersion());
		if (sys.getVendorCodeName() != null) {
			println(sb,"OS code name........" + sys.getVendorCodeName());
		}
		println(sb,"OS data model......." + sys.getDataModel());
		println(sb,"OS cpu endian......." + sys.getCpuEndian());
		println(sb,"Java vm version....." + System.getProperty("java.vm.version"));
		println(sb,"Java vm vendor......" + System.getProperty("java.vm.vendor"));
		println(sb,"Java home..........." + System.getProperty("java.home"));
	}
	
	/**
	 * Thread.getAllStackTraces takes one snapshot of live threads, and the map's iteration order
	 * is not fixed. getCurrentThreadCpuTime reports nanoseconds for the calling thread only.
	 */
	private void snapThreadDump(StringBuilder sb){
		println(sb,"#### TSM Thread Dump ####");
		ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
		println(sb,"线程数: " + threadmxbean.getThreadCount());
		println(sb,"峰值线程数: " + threadmxbean.getPeakThreadCount());
		println(sb,"服务线程数: " + threadmxbean.getDaemonThreadCount());
		println(sb,"当前线程执行时间: " + threadmxbean.getCurrentThreadCpuTime());
		Map<Thread,StackTraceElement[]> map = Thread.getAllStackTraces();
		
		for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
			StackTraceElement[] elements = entry.getValue();
			Thread thread = entry.getKey();
			// Non-daemon threads get an empty label, which leaves a double space before "prio=".
			println(sb,"\"" + thread.getName() + "\"" + " " + (thread.isDaemon() ? "daemon" : "") + 
					" prio=" + thread.getPriority() + " Thread id=" + thread.getId() + " " + thread.getState());
			for (StackTraceElement stacktraceelement : elements ) {			
				println(sb,"\t" + stacktraceelement);
			}
		}
	}
	
	// Kills nmap processes started by this process.
	public boolean killNmap() {
		// Stays false unless at least one kill succeeds; a failure of the process list itself is
		// swallowed by the outer catch and returns the current value.
		boolean killed = false;
		try {
			// Only direct children of this JVM are considered. A process that cannot be read is
			// skipped and the scan goes on.
			long[] pids = proxy.getProcList();
			// This JVM's own pid, compared against each process's parent pid.
			long currentPid = proxy.getPid();
			for (int i = 0; i < pids.length; i++) {
				long pid = pids[i];
				String name;
				try {
					ProcState state = sigar.getProcState(pid);
					if(state.getPpid()!=currentPid) {
						continue;
					}
					name = ProcUtil.getDescription(sigar, pid);
				} catch (SigarException e) {
					continue;
				}
				// Matches either a backslash-separated nmap\nmap path or /usr/bin/nmap inside the
				// description.
				if(name.contains("nmap\\nmap") || name.contains("/usr/bin/nmap")) {
					try {
						// Signal 9 cannot be caught or ignored by the target process.
						sigar.kill(pid, 9);
						killed = true;
					} catch (SigarException e) {
						System.out.println("Stop Nmap Failed," + e.getMessage());
					}
				}
			}
		} catch (Exception e) {}
		return killed;
	}
	
	public void testKill(long pid){
		try {
			// Signal 15 asks the process to terminate, and it may handle or ignore the request; a
			// failure only prints a trace.
			sigar.kill(pid, 15);
		} catch (SigarException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		SnapShot snap = new SnapShot();
		// the process to stop is named by the caller, not fixed here
		snap.testKill(Long.parseLong(args[0]));
	}
}
