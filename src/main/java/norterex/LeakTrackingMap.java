/*
 * An identity-keyed map from any object to an exception; keys are compared by == rather than
 * equals.
 */
package norterex;

import java.util.IdentityHashMap;

class LeakTrackingMap extends IdentityHashMap<Object, Exception> {
}
