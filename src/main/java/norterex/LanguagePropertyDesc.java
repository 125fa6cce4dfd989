/*
 * Declares the string property executable.language, effective without restart, which sets the LANG
 * value passed to Git; its description says `-` omits LANG.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

class LanguagePropertyDesc extends @QPropDescS(
	key = "executable.language",
	desc = "" +
			"By default, NorteRex will invoke Git with environment variable `LANG=C` set."
			+ " Use this system property to change the language passed to Git,"
			+ " for example: `en\\_EN.UTF-8`."
			+ " To skip the `LANG`"
			+ " environment variable, set to `-`",
	needsRestart = false
) StringProperty {
}
