/*
 * Wraps a JSON root object and supports indented output, a whole-tree lookup of an object by its
 * "id" value, and merging one result page into another. findById walks the tree depth first and
 * reports an error for a duplicate id instead of choosing one.
 */
package norterex;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class JsonDocument {
  final JSONObject root;

  public static JsonDocument wrap(JSONObject root) {
    return new JsonDocument(root);
  }

  private JsonDocument(JSONObject root) {
    this.root = root;
  }

  public void writeTo(Writer out) {
    new IndentedJsonWriter("  ", out).write(root);
  }

  /**
   * Appends right's nodes to left's array in place and replaces left's pageInfo with right's. Only
   * left is changed by this code.
   */
  void mergePages(JSONObject left, JSONObject right) {
    JSONArray nodes = JsonAccess.getRequired(left, "nodes", JSONArray.class);
    final JSONArray otherNodes = JsonAccess.getRequired(right, "nodes", JSONArray.class);
    JSONObject otherPageInfo = JsonAccess.getRequired(right, "pageInfo", JSONObject.class);
    nodes.addAll(otherNodes);
    left.put("pageInfo", otherPageInfo);
  }


  JSONObject getRoot() {
    return this.root;
  }

  JSONObject findById(String id) {
    return searchById(this.root, id);
  }

  @SneakyThrows
  private static JSONObject searchById(JSONObject haystack, String key) {
    if (key.equals(haystack.get("id"))) {
      return haystack;
    }

    JSONObject result = null;
    Set keys = new HashSet(haystack.keySet());

    for (Object name : keys) {
      Object child = haystack.get(name);
      if (child instanceof JSONObject) {
        JSONObject resolved = searchById((JSONObject)child, key);
        if (resolved != null) {
          // Two matches below the same object raise an error; for example, two array elements that
          // both have id "a".
          if (result != null) {
            throw new IOException("Duplicate object '" + key + "'");
          }
          result = resolved;
        }
        continue;
      }

      if (child instanceof JSONArray) {
        for (Object obj : (JSONArray)child) {
          Preconditions.check(obj instanceof JSONObject);
          JSONObject resolved = searchById((JSONObject) obj, key);
          if (resolved != null) {
            if (result != null) {
              throw new IOException("Duplicate object '" + key + "'");
            }
            result = resolved;
          }
        }
      }
    }

    return result;
  }
}
