/*
 * Exercises RuntimeStateUtils: the OS, memory and JVM figures in a RuntimeState, the sorted copy
 * of system properties from getInfo, and the JSON and text that main prints. The main test swaps
 * System.out for a buffer and restores it afterwards.
 */
package cool.taomu.software.fig.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class RuntimeStateUtilsTest {
  @Test
  public void getRuntimeStateFillsOsAndJvmParts() {
    RuntimeStateUtils.RuntimeState state = new RuntimeStateUtils().getRuntimeState();
    // The OS name is expected as os.name, os.version and os.arch joined by single spaces.
    assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
        + System.getProperty("os.arch"), state.getOsName());
    assertTrue(state.getTotalPhysicalMemorySize() > 0);
    // Used physical memory must equal total minus free.
    assertEquals(state.getTotalPhysicalMemorySize() - state.getFreePhysicalMemorySize(),
        state.getUsePhysicalMemorySize());
    RuntimeStateUtils.JvmInfo jvm = state.getJvmInfo();
    assertTrue(jvm.getClassLoaderInfo().getLoadedClassCount() > 0);
    assertTrue(jvm.getThreadInfo().getThreadCount() > 0);
    assertFalse(jvm.getMemoryInfo().getHeapInfo().isEmpty());
  }

  @Test
  public void getInfoSortsTheSystemProperties() {
    TreeMap<Object, Object> info = RuntimeStateUtils.getInfo();
    assertEquals(System.getProperty("java.version"), info.get("java.version"));
    List<Object> keys = new ArrayList<>(info.keySet());
    List<Object> sorted = new ArrayList<>(keys);
    // Sorting with null uses natural order, the same order a TreeMap built without a comparator
    // keeps, so equal lists prove getInfo's keys are sorted.
    sorted.sort(null);
    assertEquals(sorted, keys);
    assertEquals(System.getProperties().size(), keys.size());
  }

  @Test
  public void mainPrintsJsonAndTheStateReadBackFromIt() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Autoflush makes everything main prints reach the buffer; the finally block restores the real
    // stream even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      RuntimeStateUtils.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString();
    String osName = System.getProperty("os.name");
    // The JSON must open with osName as its first field; only the os.name prefix is checked
    // because version and arch follow it.
    assertTrue(printed.startsWith("{\"osName\":\"" + osName), printed);
    // The toString comes from the object that Gson read back from the JSON.
    assertTrue(printed.contains("RuntimeState [\n  osName = \"" + osName), printed);
    assertTrue(printed.contains("LoadedClassCount = "), printed);
  }
}
