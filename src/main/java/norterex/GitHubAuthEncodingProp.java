/*
 * Declares the string setting naming the charset for GitHub REST authentication, UTF-8 by default,
 * which GitHubRestClient reads once.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

class GitHubAuthEncodingProp
		extends @QPropDescS(key = "github.encoding.auth", def = "UTF-8", desc = "Encoding to be used for authenticating to GitHub REST API") StringProperty {
}
