package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the colour keys of a graph their colour indexes: each key the lowest index no other key holds in the rows its
 * lane shows in, from the highest child of its nodes to its lowest node.
 */
final class ColorCache {
    @NotNull private final NodeAdapter adapter;

    ColorCache(@NotNull NodeAdapter adapter) {
        this.adapter = adapter;
    }

    void rebuild(@NotNull List<?> rows) {
        final Map<Long, Integer> rowOf = new HashMap<>();
        for (int row = 0; row < rows.size(); row++) {
            rowOf.put(adapter.idOf(rows.get(row)), row);
        }
        final Map<ColorKey, int[]> spans = new LinkedHashMap<>();
        for (int row = 0; row < rows.size(); row++) {
            final Object node = rows.get(row);
            int top = row;
            for (Object child : adapter.childrenOf(node)) {
                top = Math.min(top, rowOf.getOrDefault(adapter.idOf(child), row));
            }
            final int[] span = spans.computeIfAbsent(adapter.colorOf(node), key -> new int[] {Integer.MAX_VALUE, 0});
            span[0] = Math.min(span[0], top);
            span[1] = row;
        }
        final List<Map.Entry<ColorKey, int[]>> byStart = new ArrayList<>(spans.entrySet());
        byStart.sort(Comparator.comparingInt(entry -> entry.getValue()[0]));
        final List<Integer> freeFrom = new ArrayList<>();
        for (Map.Entry<ColorKey, int[]> entry : byStart) {
            int index = 0;
            while (index < freeFrom.size() && freeFrom.get(index) > entry.getValue()[0]) {
                index++;
            }
            if (index == freeFrom.size()) {
                freeFrom.add(0);
            }
            freeFrom.set(index, entry.getValue()[1] + 1);
            entry.getKey().setValue(index);
        }
    }
}
