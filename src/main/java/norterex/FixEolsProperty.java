/*
 * Declares the boolean setting checkout.fixEols, which is true by default and takes effect without
 * a restart.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * The key, default and restart flag all come from the annotation on the supertype, and the class
 * body adds nothing to BooleanProperty.
 */
class FixEolsProperty extends @QPropDescB( key = "checkout.fixEols", def = true, needsRestart = false, desc = "By default, NorteRex will fix line-endings according to `.gitattributes` " +
		"subsequently to checkouts. In rare circumstances this may be an expensive operation. " +
		"If so and if you are willing to skip this line-ending correction, you may disable this " +
		"functionality by setting this system property to `false`." ) BooleanProperty
{
}
