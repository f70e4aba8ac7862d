/*
 * Takes a snapshot of the host operating system and the running JVM and returns it as a tree of
 * plain beans. getRuntimeState fills the OS figures, then calls jvmInfo, which in turn calls
 * getMemoryInfo, so each snapshot is built from fresh objects with no state shared between calls.
 * The outer class writes the bean fields directly; the getters, setters and toString methods serve
 * callers and Gson, which main uses for a JSON round trip. getInfo works separately and returns
 * the system properties sorted by key.
 */
package cool.taomu.software.fig.utils;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Java get Os info
 */
@SuppressWarnings("all")
public class RuntimeStateUtils {
  /**
   * OS-level figures in bytes, as reported by the platform bean; the two Use fields are derived
   * rather than read, and stay 0 whenever the matching total is 0.
   */
  @Accessors
  @ToString
  public static class RuntimeState {
    private String osName;
    
    private long freePhysicalMemorySize;
    
    private long totalPhysicalMemorySize;
    
    /**
     * Total minus free physical memory, for example 8,589,934,592 - 2,147,483,648 = 6,442,450,944.
     */
    private long UsePhysicalMemorySize;
    
    private long totalSwapSpaceSize;
    
    private long freeSwapSpaceSize;
    
    /**
     * Total minus free swap, computed only when the total swap is nonzero; a host without swap
     * leaves it at 0.
     */
    private long UseSwapSpaceSize;
    
    private long availableProcessors;
    
    /**
     * The one-minute system load average from OperatingSystemMXBean, which is negative when the
     * platform cannot supply it.
     */
    private double systemLoadAverage;
    
    /**
     * A fraction from 0.0 to 1.0 from the com.sun bean, negative when no value is available yet.
     */
    private double systemCpuLoad;
    
    /**
     * Nested JVM view, filled by jvmInfo on every getRuntimeState call.
     */
    private RuntimeStateUtils.JvmInfo jvmInfo;
    
    @Pure
    public String getOsName() {
      return this.osName;
    }
    
    public void setOsName(final String osName) {
      this.osName = osName;
    }
    
    @Pure
    public long getFreePhysicalMemorySize() {
      return this.freePhysicalMemorySize;
    }
    
    public void setFreePhysicalMemorySize(final long freePhysicalMemorySize) {
      this.freePhysicalMemorySize = freePhysicalMemorySize;
    }
    
    @Pure
    public long getTotalPhysicalMemorySize() {
      return this.totalPhysicalMemorySize;
    }
    
    public void setTotalPhysicalMemorySize(final long totalPhysicalMemorySize) {
      this.totalPhysicalMemorySize = totalPhysicalMemorySize;
    }
    
    @Pure
    public long getUsePhysicalMemorySize() {
      return this.UsePhysicalMemorySize;
    }
    
    public void setUsePhysicalMemorySize(final long UsePhysicalMemorySize) {
      this.UsePhysicalMemorySize = UsePhysicalMemorySize;
    }
    
    @Pure
    public long getTotalSwapSpaceSize() {
      return this.totalSwapSpaceSize;
    }
    
    public void setTotalSwapSpaceSize(final long totalSwapSpaceSize) {
      this.totalSwapSpaceSize = totalSwapSpaceSize;
    }
    
    @Pure
    public long getFreeSwapSpaceSize() {
      return this.freeSwapSpaceSize;
    }
    
    public void setFreeSwapSpaceSize(final long freeSwapSpaceSize) {
      this.freeSwapSpaceSize = freeSwapSpaceSize;
    }
    
    @Pure
    public long getUseSwapSpaceSize() {
      return this.UseSwapSpaceSize;
    }
    
    public void setUseSwapSpaceSize(final long UseSwapSpaceSize) {
      this.UseSwapSpaceSize = UseSwapSpaceSize;
    }
    
    @Pure
    public long getAvailableProcessors() {
      return this.availableProcessors;
    }
    
    public void setAvailableProcessors(final long availableProcessors) {
      this.availableProcessors = availableProcessors;
    }
    
    @Pure
    public double getSystemLoadAverage() {
      return this.systemLoadAverage;
    }
    
    public void setSystemLoadAverage(final double systemLoadAverage) {
      this.systemLoadAverage = systemLoadAverage;
    }
    
    @Pure
    public double getSystemCpuLoad() {
      return this.systemCpuLoad;
    }
    
    public void setSystemCpuLoad(final double systemCpuLoad) {
      this.systemCpuLoad = systemCpuLoad;
    }
    
    @Pure
    public RuntimeStateUtils.JvmInfo getJvmInfo() {
      return this.jvmInfo;
    }
    
    public void setJvmInfo(final RuntimeStateUtils.JvmInfo jvmInfo) {
      this.jvmInfo = jvmInfo;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("osName", this.osName);
      b.add("freePhysicalMemorySize", this.freePhysicalMemorySize);
      b.add("totalPhysicalMemorySize", this.totalPhysicalMemorySize);
      b.add("UsePhysicalMemorySize", this.UsePhysicalMemorySize);
      b.add("totalSwapSpaceSize", this.totalSwapSpaceSize);
      b.add("freeSwapSpaceSize", this.freeSwapSpaceSize);
      b.add("UseSwapSpaceSize", this.UseSwapSpaceSize);
      b.add("availableProcessors", this.availableProcessors);
      b.add("systemLoadAverage", this.systemLoadAverage);
      b.add("systemCpuLoad", this.systemCpuLoad);
      b.add("jvmInfo", this.jvmInfo);
      return b.toString();
    }
  }
  
  /**
   * JVM view: the vm fields come from Runtime in bytes, and the nested objects come from the
   * class-loading, thread and memory management beans.
   */
  @Accessors
  @ToString
  public static class JvmInfo {
    private String jvmName;
    
    private long vmFree;
    
    /**
     * Derived as vmTotal minus vmFree: the heap currently reserved but not free, not vmMax.
     */
    private long vmUse;
    
    private long vmTotal;
    
    private long vmMax;
    
    /**
     * The JVM's input arguments joined with commas, or an empty string when there are none.
     */
    private String runtimeArguments;
    
    private RuntimeStateUtils.ClassLoaderInfo classLoaderInfo;
    
    private RuntimeStateUtils.ThreadInfo threadInfo;
    
    private RuntimeStateUtils.JvmMemoryInfo memoryInfo;
    
    @Pure
    public String getJvmName() {
      return this.jvmName;
    }
    
    public void setJvmName(final String jvmName) {
      this.jvmName = jvmName;
    }
    
    @Pure
    public long getVmFree() {
      return this.vmFree;
    }
    
    public void setVmFree(final long vmFree) {
      this.vmFree = vmFree;
    }
    
    @Pure
    public long getVmUse() {
      return this.vmUse;
    }
    
    public void setVmUse(final long vmUse) {
      this.vmUse = vmUse;
    }
    
    @Pure
    public long getVmTotal() {
      return this.vmTotal;
    }
    
    public void setVmTotal(final long vmTotal) {
      this.vmTotal = vmTotal;
    }
    
    @Pure
    public long getVmMax() {
      return this.vmMax;
    }
    
    public void setVmMax(final long vmMax) {
      this.vmMax = vmMax;
    }
    
    @Pure
    public String getRuntimeArguments() {
      return this.runtimeArguments;
    }
    
    public void setRuntimeArguments(final String runtimeArguments) {
      this.runtimeArguments = runtimeArguments;
    }
    
    @Pure
    public RuntimeStateUtils.ClassLoaderInfo getClassLoaderInfo() {
      return this.classLoaderInfo;
    }
    
    public void setClassLoaderInfo(final RuntimeStateUtils.ClassLoaderInfo classLoaderInfo) {
      this.classLoaderInfo = classLoaderInfo;
    }
    
    @Pure
    public RuntimeStateUtils.ThreadInfo getThreadInfo() {
      return this.threadInfo;
    }
    
    public void setThreadInfo(final RuntimeStateUtils.ThreadInfo threadInfo) {
      this.threadInfo = threadInfo;
    }
    
    @Pure
    public RuntimeStateUtils.JvmMemoryInfo getMemoryInfo() {
      return this.memoryInfo;
    }
    
    public void setMemoryInfo(final RuntimeStateUtils.JvmMemoryInfo memoryInfo) {
      this.memoryInfo = memoryInfo;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("jvmName", this.jvmName);
      b.add("vmFree", this.vmFree);
      b.add("vmUse", this.vmUse);
      b.add("vmTotal", this.vmTotal);
      b.add("vmMax", this.vmMax);
      b.add("runtimeArguments", this.runtimeArguments);
      b.add("classLoaderInfo", this.classLoaderInfo);
      b.add("threadInfo", this.threadInfo);
      b.add("memoryInfo", this.memoryInfo);
      return b.toString();
    }
  }
  
  /**
   * Thread figures read by jvmInfo; the two time fields are in nanoseconds and describe only the
   * thread that called getRuntimeState.
   */
  @Accessors
  @ToString
  public static class ThreadInfo {
    private long threadCount;
    
    /**
     * ThreadMXBean returns -1 here when thread CPU time measurement is disabled.
     */
    private long currentThreadCpuTime;
    
    private long currentThreadUserTime;
    
    @Pure
    public long getThreadCount() {
      return this.threadCount;
    }
    
    public void setThreadCount(final long threadCount) {
      this.threadCount = threadCount;
    }
    
    @Pure
    public long getCurrentThreadCpuTime() {
      return this.currentThreadCpuTime;
    }
    
    public void setCurrentThreadCpuTime(final long currentThreadCpuTime) {
      this.currentThreadCpuTime = currentThreadCpuTime;
    }
    
    @Pure
    public long getCurrentThreadUserTime() {
      return this.currentThreadUserTime;
    }
    
    public void setCurrentThreadUserTime(final long currentThreadUserTime) {
      this.currentThreadUserTime = currentThreadUserTime;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("threadCount", this.threadCount);
      b.add("currentThreadCpuTime", this.currentThreadCpuTime);
      b.add("currentThreadUserTime", this.currentThreadUserTime);
      return b.toString();
    }
  }
  
  /**
   * Counts from ClassLoadingMXBean: currently loaded classes, classes loaded since JVM start, and
   * classes unloaded since then.
   */
  @Accessors
  @ToString
  public static class ClassLoaderInfo {
    private long LoadedClassCount;
    
    private long TotalLoadedClassCount;
    
    private long UnloadedClassCount;
    
    @Pure
    public long getLoadedClassCount() {
      return this.LoadedClassCount;
    }
    
    public void setLoadedClassCount(final long LoadedClassCount) {
      this.LoadedClassCount = LoadedClassCount;
    }
    
    @Pure
    public long getTotalLoadedClassCount() {
      return this.TotalLoadedClassCount;
    }
    
    public void setTotalLoadedClassCount(final long TotalLoadedClassCount) {
      this.TotalLoadedClassCount = TotalLoadedClassCount;
    }
    
    @Pure
    public long getUnloadedClassCount() {
      return this.UnloadedClassCount;
    }
    
    public void setUnloadedClassCount(final long UnloadedClassCount) {
      this.UnloadedClassCount = UnloadedClassCount;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("LoadedClassCount", this.LoadedClassCount);
      b.add("TotalLoadedClassCount", this.TotalLoadedClassCount);
      b.add("UnloadedClassCount", this.UnloadedClassCount);
      return b.toString();
    }
  }
  
  /**
   * Memory figures from MemoryMXBean, plus one MemoryUsage for each memory pool.
   */
  @Accessors
  @ToString
  public static class JvmMemoryInfo {
    private MemoryUsage heapMemoryUsage;
    
    private MemoryUsage nonHeapMemoryUsage;
    
    /**
     * Starts as an empty map because getMemoryInfo puts into it directly without creating one; it
     * is keyed by pool name and holds every pool the JVM reports, heap and non-heap alike.
     */
    private Map<String, MemoryUsage> heapInfo = new HashMap<String, MemoryUsage>();
    
    @Pure
    public MemoryUsage getHeapMemoryUsage() {
      return this.heapMemoryUsage;
    }
    
    public void setHeapMemoryUsage(final MemoryUsage heapMemoryUsage) {
      this.heapMemoryUsage = heapMemoryUsage;
    }
    
    @Pure
    public MemoryUsage getNonHeapMemoryUsage() {
      return this.nonHeapMemoryUsage;
    }
    
    public void setNonHeapMemoryUsage(final MemoryUsage nonHeapMemoryUsage) {
      this.nonHeapMemoryUsage = nonHeapMemoryUsage;
    }
    
    @Pure
    public Map<String, MemoryUsage> getHeapInfo() {
      return this.heapInfo;
    }
    
    public void setHeapInfo(final Map<String, MemoryUsage> heapInfo) {
      this.heapInfo = heapInfo;
    }
    
    @Override
    @Pure
    public String toString() {
      ToStringBuilder b = new ToStringBuilder(this);
      b.add("heapMemoryUsage", this.heapMemoryUsage);
      b.add("nonHeapMemoryUsage", this.nonHeapMemoryUsage);
      b.add("heapInfo", this.heapInfo);
      return b.toString();
    }
  }
  
  /**
   * Builds a new snapshot on each call; nothing is cached between calls.
   */
  public RuntimeStateUtils.RuntimeState getRuntimeState() {
    final RuntimeStateUtils.RuntimeState osinfo = new RuntimeStateUtils.RuntimeState();
    final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
    // The cast to the com.sun interface throws ClassCastException on a JVM whose bean does not
    // implement it.
    final com.sun.management.OperatingSystemMXBean osmxb = ((com.sun.management.OperatingSystemMXBean) operatingSystemBean);
    final String osNameProperty = System.getProperty("os.name");
    final String osVersion = System.getProperty("os.version");
    final String osArch = System.getProperty("os.arch");
    // The OS name, version and architecture are joined with single spaces; String.join writes the
    // text "null" for any property that is missing.
    osinfo.osName = String.join(" ", osNameProperty, osVersion, osArch);
    osinfo.freePhysicalMemorySize = osmxb.getFreePhysicalMemorySize();
    osinfo.totalPhysicalMemorySize = osmxb.getTotalPhysicalMemorySize();
    // Skipped when the total is 0, which leaves the used figure at its default of 0.
    if ((osinfo.totalPhysicalMemorySize != 0)) {
      osinfo.UsePhysicalMemorySize = osinfo.totalPhysicalMemorySize - osinfo.freePhysicalMemorySize;
    }
    osinfo.availableProcessors = osmxb.getAvailableProcessors();
    osinfo.systemLoadAverage = osmxb.getSystemLoadAverage();
    // Swap is read after CPU figures; each getter is a separate query, so the numbers can come
    // from slightly different moments.
    osinfo.systemCpuLoad = osmxb.getSystemCpuLoad();
    osinfo.totalSwapSpaceSize = osmxb.getTotalSwapSpaceSize();
    osinfo.freeSwapSpaceSize = osmxb.getFreeSwapSpaceSize();
    if ((osinfo.totalSwapSpaceSize != 0)) {
      osinfo.UseSwapSpaceSize = osinfo.totalSwapSpaceSize - osinfo.freeSwapSpaceSize;
    }
    // Adds the JVM part of the snapshot, which is built by jvmInfo and getMemoryInfo.
    osinfo.jvmInfo = this.jvmInfo();
    return osinfo;
  }
  
  /**
   * Fills a fresh JvmInfo from Runtime and the platform management beans, including the nested
   * class, thread and memory objects.
   */
  private RuntimeStateUtils.JvmInfo jvmInfo() {
    final RuntimeStateUtils.JvmInfo jvm = new RuntimeStateUtils.JvmInfo();
    final Runtime rt = Runtime.getRuntime();
    jvm.vmTotal = rt.totalMemory();
    jvm.vmFree = rt.freeMemory();
    jvm.vmMax = rt.maxMemory();
    // For example, a total of 268,435,456 with 104,857,600 free gives 163,577,856 used.
    jvm.vmUse = jvm.vmTotal - jvm.vmFree;
    final String vmname = System.getProperty("java.vm.name");
    final String vmversion = System.getProperty("java.vm.version");
    final String vmvendor = System.getProperty("java.vm.vendor");
    // The order is name, then vendor, then version, which differs from the order in which the
    // properties are read above.
    jvm.jvmName = String.join(" ", vmname, vmvendor, vmversion);
    final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    jvm.runtimeArguments = String.join(",", runtimeMXBean.getInputArguments());
    final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
    final RuntimeStateUtils.ClassLoaderInfo classLoaderInfo = new RuntimeStateUtils.ClassLoaderInfo();
    // Each count is read separately, so the three values can be taken at slightly different
    // moments while classes load.
    classLoaderInfo.LoadedClassCount = classLoadingMXBean.getLoadedClassCount();
    classLoaderInfo.TotalLoadedClassCount = classLoadingMXBean.getTotalLoadedClassCount();
    classLoaderInfo.UnloadedClassCount = classLoadingMXBean.getUnloadedClassCount();
    jvm.classLoaderInfo = classLoaderInfo;
    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    final RuntimeStateUtils.ThreadInfo threadInfo = new RuntimeStateUtils.ThreadInfo();
    threadInfo.threadCount = threadMXBean.getThreadCount();
    // Both times are for the thread that is running this call, not for the JVM as a whole.
    threadInfo.currentThreadCpuTime = threadMXBean.getCurrentThreadCpuTime();
    threadInfo.currentThreadUserTime = threadMXBean.getCurrentThreadUserTime();
    jvm.threadInfo = threadInfo;
    // Memory figures are gathered last, by a separate method that returns a new object.
    jvm.memoryInfo = this.getMemoryInfo();
    return jvm;
  }
  
  /**
   * Copies the heap and non-heap totals, then records each pool's current usage under its name.
   */
  private RuntimeStateUtils.JvmMemoryInfo getMemoryInfo() {
    final RuntimeStateUtils.JvmMemoryInfo memInfo = new RuntimeStateUtils.JvmMemoryInfo();
    final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    memInfo.heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
    memInfo.nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
    final List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
    final Consumer<MemoryPoolMXBean> collectPoolUsage = new Consumer<MemoryPoolMXBean>() {
      public void accept(final MemoryPoolMXBean info) {
        // If two pools shared a name, the later one would replace the earlier one in the map.
        memInfo.heapInfo.put(info.getName(), info.getUsage());
      }
    };
    memoryPoolMXBeans.forEach(collectPoolUsage);
    return memInfo;
  }
  
  /**
   * Copies the system properties into a map sorted by key; the comparator casts each key to
   * String, so a property with a non-String key makes it throw ClassCastException.
   */
  public static TreeMap<Object, Object> getInfo() {
    final Comparator<Object> comparator = (Object str1, Object str2) -> {
      return ((String) str1).compareTo(((String) str2));
    };
    final TreeMap<Object, Object> sortMap = new TreeMap<Object, Object>(comparator);
    // ImmutableMap.copyOf takes a snapshot, so properties changed later do not show up in the
    // returned map.
    sortMap.putAll(ImmutableMap.copyOf(System.getProperties()));
    return sortMap;
  }
  
  /**
   * Serializes one snapshot to JSON, parses it back into a RuntimeState and prints both, which
   * exercises Gson's handling of every nested bean.
   */
  public static void main(final String[] args) {
    final RuntimeStateUtils utils = new RuntimeStateUtils();
    final String json = new Gson().toJson(utils.getRuntimeState());
    System.out.println(json);
    final RuntimeStateUtils.RuntimeState state = new Gson().fromJson(json, RuntimeStateUtils.RuntimeState.class);
    System.out.println(state);
  }
}
