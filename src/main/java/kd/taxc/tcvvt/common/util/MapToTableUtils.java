/*
 * Declares a public class with no members and no behaviour.
 */
package kd.taxc.tcvvt.common.util;

public class MapToTableUtils {
}
