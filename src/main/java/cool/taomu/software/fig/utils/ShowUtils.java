/*
 * Formats a byte count as a short string in B, KB, MB or GB, with units that step up by powers of
 * 1024.
 */
package cool.taomu.software.fig.utils;

import java.text.DecimalFormat;

@SuppressWarnings("all")
public class ShowUtils {
  public static void main(final String[] args) {
    System.out.println(ShowUtils.sizeDescription(120066048L));
  }
  
  /**
   * The largest unit that fits is used, with at least one decimal: 120066048 / 1048576 ≈ 114.504,
   * giving "114.5MB". Sizes of zero or less give "0B".
   */
  public static String sizeDescription(final long size) {
    final DecimalFormat format = new DecimalFormat("###.0");
    if ((size >= (1024 * 1024 * 1024))) {
      return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    } else {
      if ((size >= (1024 * 1024))) {
        return format.format(size / (1024.0 * 1024)) + "MB";
      } else {
        if ((size >= 1024)) {
          return format.format(size / 1024.0) + "KB";
        } else {
          if ((size < 1024)) {
            if ((size <= 0)) {
              return "0B";
            }
            return size + "B";
          }
        }
      }
    }
    return null;
  }
}
