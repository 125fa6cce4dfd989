/*
 * Merges a later page of list results into the matching object already in a document. write reads
 * the target id from the node and looks that object up by id. Each other key of the node names a
 * page object on both sides, and mergePages appends its nodes.
 */
package norterex;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

class IdReferenceRule extends BaseAdapter {
  private final String id;

  public IdReferenceRule(@NotNull String ref, @NotNull QueryNode child) {
    super(child);

    this.id = ref;
  }

  @Override
  @NotNull
  public String getName() {
    return this.id;
  }

  @Override
  @SneakyThrows
  public void write(JsonDocument payload, JSONObject node) {
    // The key set is copied so that removing "id" leaves the node itself unchanged.
    Set childKeys = new HashSet(node.keySet());
    Preconditions.check(node.keySet().size() >= 2);
    String parentId = JsonAccess.getRequired(node, "id", String.class);
    childKeys.remove("id");
    JSONObject parentRef = payload.findById(parentId);
    Iterator parentNode = childKeys.iterator();

    while(parentNode.hasNext()) {
      String childName = (String)parentNode.next();
      // The missing-target check sits inside the loop, so it fails on the first key other than id.
      if (parentRef == null) {
        throw new IOException("Could not find object '" + parentId + "'");
      }

      payload.mergePages(JsonAccess.getRequired(parentRef, childName, JSONObject.class), JsonAccess.getRequired(node, childName, JSONObject.class));
    }
  }
}
