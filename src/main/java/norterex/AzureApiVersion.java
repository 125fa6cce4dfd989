/*
 * Defines a string setting, keyed azure.apiVersion with default 6.0, holding the REST API version.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

class AzureApiVersion extends @QPropDescS(key = "azure.apiVersion", def = "6.0", desc = "The API version which will be sent with each REST call.") StringProperty {
}
