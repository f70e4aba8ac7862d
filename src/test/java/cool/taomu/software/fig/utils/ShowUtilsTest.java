/*
 * Checks how ShowUtils.sizeDescription picks a unit and formats a byte count at each range
 * boundary.
 */
package cool.taomu.software.fig.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ShowUtilsTest {
  @Test
  public void sizeDescriptionPicksOneUnitPerRange() {
    assertEquals("0B", ShowUtils.sizeDescription(0));
    assertEquals("0B", ShowUtils.sizeDescription(-5));
    // 1023 stays in bytes with no decimal, while 1024 switches to KB with one decimal.
    assertEquals("1023B", ShowUtils.sizeDescription(1023));
    assertEquals("1.0KB", ShowUtils.sizeDescription(1024));
    // 1.25 KB rounds half-even.
    assertEquals("1.2KB", ShowUtils.sizeDescription(1280));
    // 120066048 / 1048576 is about 114.504, shown as 114.5MB; 1610612736 / 1073741824 is exactly
    // 1.5.
    assertEquals("114.5MB", ShowUtils.sizeDescription(120066048L));
    assertEquals("1.5GB", ShowUtils.sizeDescription(1610612736L));
  }
}
