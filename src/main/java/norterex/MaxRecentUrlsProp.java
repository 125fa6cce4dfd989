/*
 * Integer setting stored under "clone.maxRecentUrls", default 3, that limits how many remembered
 * clone URLs are listed in recently-used order.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class MaxRecentUrlsProp extends @QPropDescI(
  key = "clone.maxRecentUrls",
  desc = "The Clone wizard remembers all used paths, but for easier finding only a few are shown in last-recently used order, the others sorted alphabetically.",
  def = 3
) IntegerProp {
}
