/*
 * Declares a boolean setting under refresh.checkAssumeUnchangedFiles, true by default;
 * StatusScanner reads its value once, into checkAssumeUnchanged, when that class is loaded.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AssumeUnchangedOption
  extends @QPropDescB(
    key = "refresh.checkAssumeUnchangedFiles",
    def = true,
    desc = "By default, NorteRex will check whether 'assume-unchanged' files " +
      "are really unchanged or not. To disable this check, set the option to " +
      "`false`."
  ) BooleanProperty
{
}
