/*
 * Declares the string property executable.home; its description tells users to point NorteRex at
 * another HOME directory holding .gitconfig when the inherited $HOME differs from the shell's or
 * sits on a slow network location.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

/**
 * In the Java source, \\/ yields the two characters \/ in the description text; unlike the boolean
 * descriptors here, this annotation sets neither def nor needsRestart.
 */
class HomeDirPropertyDesc extends @QPropDescS(
	key = "executable.home",
	desc = "" +
			"By default, Git will search for user configuration files (primarily `.gitconfig`) in"
			+ " the directory specified by the `$HOME` environment variable.\n\n"
			+ "Sometimes `$HOME` passed to NorteRex might not be identical to `$HOME` available"
			+ " from command line due to specific system configurations."
			+ " To make NorteRex use the same configuration anyway, specify this property.\n\n"
			+ "Sometimes `$HOME` might point to a network location which may result in performance"
			+ " problems. In this case, you should create a local /HOME/ directory to use for"
			+ " NorteRex, replicate your `.gitconfig` into this directory and finally point"
			+ " NorteRex to this directory using this property.\n\n"
			+ "*Example*\n\n"
			+ "This specifies a different /HOME/-directory on Linux\\/Mac:\n\n"
			+ "`\\/path\\/to\\/home`\n\n"
			+ "This specifies a different /HOME/-directory on Windows (make sure to use"
			+ " forward slashes):\n\n"
			+ "`c:\\/Documents and Settings\\/user\\/App Data\\/acmesoft\\/NorteRex\\/home`"
) StringProperty {
}
