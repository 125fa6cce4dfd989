/*
 * Declares the integer setting core.jgit.streamFileThreshold, in megabytes, from 1 to 2047 with a
 * default of 50.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class StreamFileThresholdSetting extends @QPropDescI(
  key = "core.jgit.streamFileThreshold",
  def = 50,
  min = 1,
  max = 2047,
  desc = "Size in MB above which JGit streams objects instead of loading them into memory."
) IntegerProp {
}
