/*
 * Holds the application identifier for the tctb app.
 */
package kd.taxc.tcvvt.common.constant;

public class TaxAppConstant {
	
	/**
	 * tctb 应用标识
	 */
	public static final String TCTB = "tctb";
}
