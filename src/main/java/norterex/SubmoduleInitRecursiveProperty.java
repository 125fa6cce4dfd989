/*
 * Declares a deprecated boolean setting, default true; per its description, setting it false
 * limits initialization to first-level submodules.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * The body stays empty, and the key, default and no-restart and deprecated flags are all given in
 * the annotation on the extended type.
 */
class SubmoduleInitRecursiveProperty extends @QPropDescB(
   key = "submoduleUpdate.initializeRecursively",
   def = true,
   needsRestart = false,
   deprecated = true,
   desc = "By default, NorteRex will recursively initialize new submodules if *And initialize new submodules* option has been set. Set this system property to `false` to initialize only first-level submodules."
) BooleanProperty {
}
