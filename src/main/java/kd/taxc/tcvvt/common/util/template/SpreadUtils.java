/*
 * Declares an empty public class in the template utility package, with no members.
 */
package kd.taxc.tcvvt.common.util.template;

public class SpreadUtils {

}
