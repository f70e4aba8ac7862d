package cool.taomu.software.fig.utils;

import java.text.DecimalFormat;
import java.util.Collections;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public class ShowUtils {
  public static void main(final String[] args) {
    String description = ShowUtils.sizeDescription(120066048L);
    InputOutput.<String>println(description);
  }
  
  /**
   * Converts a byte count to a single unit using binary steps of 1024, with one decimal place. For
   * example, 120066048 gives "114.5MB". Sizes of 0 or less give "0B", and 1 to 1023 give whole
   * bytes such as "512B".
   */
  public static String sizeDescription(final long size) {
    // Rounds half-even, so 1280 bytes (1.25 KB) shows as "1.2KB".
    final DecimalFormat format = new DecimalFormat("###.0");
    if ((size >= (1024 * 1024 * 1024))) {
      final double result = (size / (1024.0 * 1024 * 1024));
      final String formatText = format.format(result);
      return IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(formatText, "GB")));
    } else {
      if ((size >= (1024 * 1024))) {
        final double result_1 = (size / (1024.0 * 1024));
        final String formatText_1 = format.format(result_1);
        return IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(formatText_1, "MB")));
      } else {
        if ((size >= 1024)) {
          final double result_2 = (size / 1024.0);
          final String formatText_2 = format.format(result_2);
          return IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(formatText_2, "KB")));
        } else {
          if ((size < 1024)) {
            if ((size <= 0)) {
              return "0B";
            }
            return IterableExtensions.join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(
              Long.valueOf(size), "B")));
          }
        }
      }
    }
    return null;
  }
}
