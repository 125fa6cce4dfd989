/*
 * JNA mapping of libcurl's curl_version_info; the result is a raw native Pointer.
 */
package norterex;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface CurlLibrary extends Library {

	Pointer curl_version_info(int version);

}
