/*
 * Pairs each rule-configuration code, such as bqhj, with a multilingual name. Lookups by code go
 * through the static getRuleConfigName, while the instance getter hands back the bridge so a
 * caller can localize it.
 */
package kd.taxc.tcvvt.common.enums;

public enum RuleConfigEnum {
	
	TOTAL("bqhj", new MultiLangEnumBridge("本期合计", "RuleConfigEnum_0", "taxc-tcvvt")),
	CUMULATIVE("bnlj", new MultiLangEnumBridge("本年累计", "RuleConfigEnum_1", "taxc-tcvvt")),
	TOEND("jzqms", new MultiLangEnumBridge("截至期末数", "RuleConfigEnum_2", "taxc-tcvvt")),
	TOBEGIN("jzqcs", new MultiLangEnumBridge("截至期初数", "RuleConfigEnum_3", "taxc-tcvvt")),
	SQQMS("sqqms", new MultiLangEnumBridge("上期期末数", "RuleConfigEnum_4", "taxc-tcvvt")),
	SNXQS("snxqs", new MultiLangEnumBridge("上年下期数", "RuleConfigEnum_5", "taxc-tcvvt")),
	SNTQS("sntqs", new MultiLangEnumBridge("上年同期数", "RuleConfigEnum_6", "taxc-tcvvt")),
	SNLJS("snljs", new MultiLangEnumBridge("上年累计数", "RuleConfigEnum_8", "taxc-tcvvt")),
	SNXXQS("snxxqs", new MultiLangEnumBridge("上年下下期数", "RuleConfigEnum_7", "taxc-tcvvt")),
	SNZHQS("snzhqs", new MultiLangEnumBridge("上年最后一期数", "RuleConfigEnum_9", "taxc-tcvvt"));
	
 
	private String ruleConfigCode;
	private MultiLangEnumBridge ruleConfigName;
	
	private RuleConfigEnum(String ruleConfigCode, MultiLangEnumBridge ruleConfigName) {
		this.ruleConfigCode = ruleConfigCode;
		this.ruleConfigName = ruleConfigName;
	}

	public String getRuleConfigCode() {
		return ruleConfigCode;
	}

	public MultiLangEnumBridge getRuleConfigName() {
		return ruleConfigName;
	}
	
	/**
	 * Returns the raw description stored in the bridge, not the localized text from loadKDString;
	 * for example sqqms yields its Chinese default name. Gives null when no code matches, and a
	 * null argument also ends in null, since equals is called on each constant's code.
	 */
	public static String getRuleConfigName(String ruleConfigCode) {
		for (RuleConfigEnum value : RuleConfigEnum.values()) {
			if (value.getRuleConfigCode().equals(ruleConfigCode))
				return value.ruleConfigName.getDescription();
		}
		return null;
	}

	
}
