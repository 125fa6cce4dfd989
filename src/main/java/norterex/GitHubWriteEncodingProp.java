package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

/**
 * Declares the charset setting for writing to the GitHub REST API, UTF-8 by default, which
 * GitHubRestClient reads once.
 */
class GitHubWriteEncodingProp
		extends @QPropDescS(key = "github.encoding.write", def = "UTF-8", desc = "Encoding to be used for writing to GitHub REST API") StringProperty {
}
