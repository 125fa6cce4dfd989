/*
 * Wraps one mutable raw-typed HashMap that only code in the same package can reach.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

class PropertyStore {
	
	final Map map = new HashMap<>();

}
