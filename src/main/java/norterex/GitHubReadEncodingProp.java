/*
 * Declares the charset setting for reading GitHub REST responses, UTF-8 by default, which
 * GitHubRestClient's static initializer reads once.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

class GitHubReadEncodingProp
		extends @QPropDescS(key = "github.encoding.read", def = "UTF-8", desc = "Encoding to be used for reading from GitHub REST API") StringProperty {
}
