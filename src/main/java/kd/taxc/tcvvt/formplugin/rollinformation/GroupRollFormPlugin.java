/*
 * Prepares a group roll bill form when it loads and keeps its isabroad flag in step with the
 * address. On load it sets rollstatus to "2" and reads the roll-list entry named by the "id" show
 * parameter. It then fills blank taxpayer fields from the tax main record of that entry's org, and
 * fills a blank superorgname from the show parameters. isabroad becomes "2" when isChina accepts
 * the address and "1" otherwise, and propertyChanged reapplies this rule whenever address changes.
 * isChina resolves a country through queryCountryByAdminDivisionNumber, which reads bd_country
 * directly for 7-character values and goes through bd_admindivision otherwise.
 */
package kd.taxc.tcvvt.formplugin.rollinformation;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.common.util.StringUtil;

@Deprecated
public class GroupRollFormPlugin extends AbstractBillPlugIn {

	/**
	 * A value of exactly this length is read as a code whose last COUNTRY_NUMBER_LENGTH characters
	 * are a country number; any other length is treated as an admin division number.
	 */
	private static final int COUNTRY_LENGTH=7;

	/**
	 * Fields read from tctb_tax_main: orgid is the lookup key and the other five are copied into
	 * blank form fields.
	 */
	private static final String TAX_MAIN_FIELDS = "taxpayer,registertype,registeraddress,codeandname,orgid,unifiedsocialcode";
	

	/**
	 * Prepended to values that are not 7 characters long before matching bd_admindivision numbers,
	 * e.g. "11000" is looked up as "0011000".
	 */
	public static final String  	PREFIX="00";
	public static final int COUNTRY_NUMBER_LENGTH = 3;
	public static final String ADMINDIVISION_ENTITY = "bd_admindivision";
	public static final String COUNTRY_ENTITY = "bd_country";
	public static final String COUNTRY="country";
	public static final String NUMBER="number";
	public static final String COUNTRY_FIELDS="number,fullname,simplespell,name,description";
	public static final String COUNTRY_NAME="name";

	@Override
	public void afterLoadData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object id = formShowParameter.getCustomParam("id");
		IDataModel model = this.getModel();
		model.setValue("rollstatus","2");
        if(id != null){
            // The roll-list row supplies only its org id; the blank checks below read the form
            // model, not this row.
            DynamicObject single = BusinessDataServiceHelper.loadSingle("tcvvt_roll_list","groupplan,org,electronicfileno,leverno,address,taxername,nationtaxsn,localtaxsn,creditcode,registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,isvirtualnode,commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno",new QFilter[]{new QFilter("id", "=", id)});
			if(single!=null){
				Object orgId = single.get("org.id");
				DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("tctb_tax_main", TAX_MAIN_FIELDS, new QFilter[]{new QFilter("orgid", "=", orgId)});
				if(taxMain!=null){
					// Each of the five fields is copied only when the form value is null or empty,
					// so values already on the form are kept.
					if(model.getValue("creditcode")==null||StringUtil.isEmpty(model.getValue("creditcode").toString())){
						model.setValue("creditcode",taxMain.get("unifiedsocialcode"));
					}
					if(model.getValue("codeandname")==null||StringUtil.isEmpty(model.getValue("codeandname").toString())){
						model.setValue("codeandname",taxMain.get("codeandname"));
					}
					if(model.getValue("registertype")==null||StringUtil.isEmpty(model.getValue("registertype").toString())){
						model.setValue("registertype",taxMain.get("registertype"));
					}
					if(model.getValue("address")==null||StringUtil.isEmpty(model.getValue("address").toString())){
						model.setValue("address",taxMain.get("registeraddress"));
					}
					if(model.getValue("taxername")==null||StringUtil.isEmpty(model.getValue("taxername").toString())){
						model.setValue("taxername",taxMain.get("taxpayer"));
					}
				}
			}
        }
		if(model.getValue("superorgname")==null||StringUtil.isEmpty(model.getValue("superorgname").toString())){
			model.setValue("superorgname",formShowParameter.getCustomParam("superorgname"));
		}
		// A null address becomes "", which isChina treats as China, giving isabroad "2".
		String address = model.getValue("address") == null ? "" : model.getValue("address").toString();
		if (isChina(address)){
            model.setValue("isabroad","2");
        }else{
            model.setValue("isabroad","1");
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		if("address".equals(name)) {
			// Every change entry writes isabroad, so when there are several entries the last new
			// value decides.
			for (int i = 0; i < changeSet.length; ++i) {
				ChangeData changeData = changeSet[i];
				String newValue = changeData.getNewValue() == null ? "" : changeData.getNewValue().toString();
				if (isChina(newValue)) {
					this.getModel().setValue("isabroad", "2");
				} else {
					this.getModel().setValue("isabroad", "1");
				}
			}
		}
	}
	/**
	 * An empty address counts as China. Otherwise the zh_CN name of the resolved country is
	 * compared with "中国"; no country, or a name that is not a locale value, gives false.
	 */
	private boolean isChina(String number) {
		if("".equals(number)){
			return true;
		}
		DynamicObject dynamicObject = this.queryCountryByAdminDivisionNumber(number);
		Object obj = dynamicObject == null ? null : dynamicObject.get(COUNTRY_NAME);
		if (obj instanceof OrmLocaleValue) {
			OrmLocaleValue name = (OrmLocaleValue)obj;
			return "中国".equals(name.getLocaleValue_zh_CN());
		} else {
			return false;
		}
	}



	private DynamicObject queryCountryByAdminDivisionNumber(String number) {
		// E.g. "ABC1234" has length 7, so "234" is matched directly against bd_country numbers.
		if (number.length()==COUNTRY_LENGTH) {
			number= number.substring(number.length() - COUNTRY_NUMBER_LENGTH);
			return BusinessDataServiceHelper.loadSingle(COUNTRY_ENTITY,COUNTRY_FIELDS, new QFilter[]{new QFilter(NUMBER,"=",number)});
		} else {
			number = PREFIX + number;
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ADMINDIVISION_ENTITY, COUNTRY, new QFilter[]{new QFilter(NUMBER,"=",number)});
			// Returns the division's country reference; a division that is not found gives null,
			// which isChina turns into false.
			return dynamicObject == null ? null : (DynamicObject)dynamicObject.get(COUNTRY);
		}
	}
}
