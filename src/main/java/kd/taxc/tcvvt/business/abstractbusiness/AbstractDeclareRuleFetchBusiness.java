/*
 * Holds the entity names and field paths that AbstractDeclareBusiness and its subclasses use in
 * queries. Project, caliber and sharing-plan paths have defaults. The entity names and
 * select-field lists start null and are set by subclasses. The rule field names for the two entry
 * tables are combined into two select strings when the object is created.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

public abstract class AbstractDeclareRuleFetchBusiness {
	//==================业务库表、字段============================
	protected String accessEntityName;
	protected String accessSelectFields;
	/**
	 * Read with getLong on each loaded config, so accessSelectFields must include these paths.
	 */
	protected String accessProject = "accessproject.id";
	protected String projectcaliber = "projectcaliber.id";

	protected String sharingplanEntityName;
	protected String sharingplanSelectFields;
	/**
	 * Used for the org filter and for matching plan rules against private configs, so
	 * sharingplanSelectFields must return these paths.
	 */
	protected String sharingPlanOrg = "orgentity.org";
	protected String sharingPlanRule = "ruleentity.rule";
	protected String sharingPlanRule_Accessproject = "ruleentity.rule.accessproject";
	protected String sharingPlanRule_Projectcaliber = "ruleentity.rule.projectcaliber";
	
	//==================规则字段=============================
	protected String entryentity = "entryentity";
	protected String bizname = "bizname";
	protected String ftable = "table";
	protected String amountfield = "amountfield";
	protected String absolute = "absolute";
	protected String datatype = "datatype";
	protected String datadirection = "datadirection";
	protected String filtercondition = "filtercondition";
	protected String advancedconf = "advancedconf";
	protected String conditionjson = "conditionjson";
	protected String advancedconfjson = "advancedconfjson";
	protected String vatrate = "vatrate";
	protected String jsbl = "jsbl";
	protected String exratejson = "exratejson";
	
	protected String entryentity1 = "entryentity1";
	protected String bizname1 = "bizname1";
	protected String ftable1 = "table1";
	protected String amountfield1 = "amountfield1";
	protected String absolute1 = "absolute1";
	protected String datatype1 = "datatype1";
	protected String datadirection1 = "datadirection1";
	protected String filtercondition1 = "filtercondition1";
	protected String advancedconf1 = "advancedconf1";
	protected String conditionjson1 = "conditionjson1";
	protected String advancedconfjson1 = "advancedconfjson1";
	protected String vatrate1 = "vatrate1";
	protected String jsbl1 = "jsbl1";
	protected String exratejson1 = "exratejson1";
	//==================字段========================================
	protected String ruleEntryEntitySelectFields =entryentity+","+entryentity+"."+bizname+","+entryentity+"."+ftable+","+entryentity+"."+amountfield+","+entryentity+"."+absolute+","
			+entryentity+"."+datatype+","+entryentity+"."+datadirection+","+entryentity+"."+filtercondition+","+entryentity+"."+advancedconf+","
			+entryentity+"."+conditionjson+","+entryentity+"."+advancedconfjson+","+entryentity+"."+jsbl+","+entryentity+"."+vatrate+","+entryentity+"."+exratejson;
	
	/**
	 * Same layout as ruleEntryEntitySelectFields for the second entry table, with every name
	 * ending in 1.
	 */
	protected String ruleEntryEntitySelectFields1 =entryentity1+","+entryentity1+"."+bizname1+","+entryentity1+"."+ftable1+","+entryentity1+"."+amountfield1+","+entryentity1+"."+absolute1+","
			+entryentity1+"."+datatype1+","+entryentity1+"."+datadirection1+","+entryentity1+"."+filtercondition1+","+entryentity1+"."+advancedconf1+","
			+entryentity1+"."+conditionjson1+","+entryentity1+"."+advancedconfjson1+","+entryentity1+"."+jsbl1+","+entryentity1+"."+vatrate1+","+entryentity1+"."+exratejson1;

}
