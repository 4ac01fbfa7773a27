/*
 * Fixes the form entity and display type for each of four declaration pages. Every constant uses
 * the two-argument constructor, and the setters are private, so the values stay as declared.
 */
package kd.taxc.tcvvt.common.enums;

public enum DeclarePageType {

	TCVVT_PAGE1("tcvvt_policy_confirm", "Bill"), // PAGE1主页面
	TCVVT_PAGE2("tcvvt_declare", "Form"), // PAGE2申报页面
	TCVVTREPORT_PAGE1("tcvvt_message", "Bill"), // 消息页面
	TCVVTREPORT_PAGE2("tcvvt_declare2", "Form"); // 报告表申报页面

	private String entity;
	private String showType;
	private String style;

	private DeclarePageType(String entity, String showType) {
		this.entity = entity;
		this.showType = showType;
	}

	/**
	 * All four constants skip this constructor, so style stays null and getStyle returns null for
	 * each of them.
	 */
	private DeclarePageType(String entity, String showType, String style) {
		this.entity = entity;
		this.showType = showType;
		this.style = style;
	}
	
	public String getEntity() {
		return entity;
	}

	private void setEntity(String entity) {
		this.entity = entity;
	}

	public String getShowType() {
		return showType;
	}

	private void setShowType(String showType) {
		this.showType = showType;
	}

	public String getStyle() {
		return style;
	}

	private void setStyle(String style) {
		this.style = style;
	}

}
