/*
 * Whether a criterion keeps matching items or removes them.
 */
package org.milavan.slrtoolx.model.search.criterion;

public enum SearchCriterionType {
    Include,
    Exclude
}
