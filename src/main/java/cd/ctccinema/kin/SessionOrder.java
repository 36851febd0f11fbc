/*
 * Sorts items by time and then by id, and keeps only the first value for each id; items whose id
 * or time is not positive are dropped.
 */
package cd.ctccinema.kin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SessionOrder {
    static final class Item<T> {
        final int id; final long time; final T value;
        Item(int id, long time, T value) { this.id = id; this.time = time; this.value = value; }
    }

    static <T> List<T> serverVisible(List<Item<T>> source) {
        List<Item<T>> sorted = new ArrayList<>(source);
        sorted.sort((first, second) -> {
            int byTime = Long.compare(first.time, second.time);
            return byTime == 0 ? Integer.compare(first.id, second.id) : byTime;
        });
        Set<Integer> seen = new HashSet<>();
        List<T> values = new ArrayList<>();
        // Items (2,100,a), (1,100,b) and (2,50,c) sort as c, b, a; a repeats id 2, so the result
        // is [c, b].
        for (Item<T> item : sorted) if (item.id > 0 && item.time > 0 && seen.add(item.id)) values.add(item.value);
        return values;
    }
}
