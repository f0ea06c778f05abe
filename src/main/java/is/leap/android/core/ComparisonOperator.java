/*
 * Enumerates ten comparison kinds: identity, equality, ordering and two elapsed-time comparisons.
 */
package is.leap.android.core;

public enum ComparisonOperator {
  IS,
  IS_NOT,
  IS_EQUAL_TO,
  IS_NOT_EQUAL_TO,
  LESS_THAN,
  GREATER_THAN,
  GREATER_THAN_OR_EQUAL_TO,
  LESS_THAN_OR_EQUAL_TO,
  TIME_ELAPSED_LESS_THAN,
  TIME_ELAPSED_GREATER_THAN,
}
