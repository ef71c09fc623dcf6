// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.math;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Counts pairs of ratings given by two raters to the same items. */
public class FrequencyTable {

	private final Map<Integer, Map<Integer, Integer>> counts = new HashMap<>();
	private final Set<Integer> categories = new TreeSet<>();
	private int total;

	public void addValue(final int rater1Value, final int rater2Value) {
		counts.computeIfAbsent(rater1Value, k -> new HashMap<>()).merge(rater2Value, 1, Integer::sum);
		categories.add(rater1Value);
		categories.add(rater2Value);
		total++;
	}

	Set<Integer> getCategories() {
		return categories;
	}

	int getTotal() {
		return total;
	}

	int count(final int rater1Value, final int rater2Value) {
		return counts.getOrDefault(rater1Value, Map.of()).getOrDefault(rater2Value, 0);
	}

	int rowTotal(final int rater1Value) {
		return counts.getOrDefault(rater1Value, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
	}

	int columnTotal(final int rater2Value) {
		return counts.values().stream().mapToInt(row -> row.getOrDefault(rater2Value, 0)).sum();
	}
}
