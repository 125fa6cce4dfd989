package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Takes the items of a paged Azure DevOps list ({@link AzureDevOpsApi#pageThrough}), at most {@code maxPages + 1}
 * pages; it collects them, a subclass may handle them as they come.
 */
public class PageVisitor {
    private final int maxPages;
    private final List<JSONObject> items = new ArrayList<>();

    public PageVisitor(int maxPages) {
        this.maxPages = maxPages;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public void accept(@NotNull JSONObject item) {
        items.add(item);
    }

    /**
     * The items of one page have all been accepted.
     */
    public void endPage() {
    }

    @NotNull
    public List<JSONObject> getItems() {
        return items;
    }
}
