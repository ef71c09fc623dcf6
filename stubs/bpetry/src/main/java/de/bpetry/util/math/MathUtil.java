// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Statistics helpers. */
public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * Cohen's kappa of the two raters in the table: (po - pe) / (1 - pe).
	 * @return 0 for an empty table; 1 or 0 when the chance agreement is 1
	 */
	public static double cohensKappa(final FrequencyTable table) {
		final double n = table.getTotal();
		if (n == 0) {
			return 0.0;
		}
		double po = 0;
		double pe = 0;
		for (final int k : table.getCategories()) {
			po += table.count(k, k) / n;
			pe += (table.rowTotal(k) / n) * (table.columnTotal(k) / n);
		}
		if (pe == 1) {
			return po == 1 ? 1.0 : 0.0;
		}
		return (po - pe) / (1 - pe);
	}

	/** Rounds half up to the given number of decimals; NaN and infinities are returned unchanged. */
	public static double round(final double value, final int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
