/*
 * Integer property with a minimum of 1 and a default of 10 * 1024 * 1024 = 10,485,760 bytes.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class MaxDiffSizeDesc extends @QPropDescI(
  key = "hosting.comments.maxDiffSize",
  min = 1,
  def = 10 * 1024 * 1024,
  needsRestart = false,
  desc = "The most bytes of a commit's diff read to place a pull request line comment."
) IntegerProp {
}
