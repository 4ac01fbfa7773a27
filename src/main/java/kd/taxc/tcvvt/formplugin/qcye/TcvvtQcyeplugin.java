/*
 * Backs the form for one opening-balance record keyed by organization, year, kjqj and subject
 * kmdm, and checks both spreadsheet import and manual entry. On import, initImportData first
 * resolves each row's subject id from the organization number, nd_dm and subject number, and
 * writes -1 when no subject matches. beforeImportData then cancels rows whose id is missing or -1,
 * or whose nd_dm is not a year code from 2000 to 2099, and fills year from nd_dm. On the form, the
 * subject selector needs organization and year and is filtered by both, changing either clears the
 * subject, and save rejects a second record with the same keys.
 */
package kd.taxc.tcvvt.formplugin.qcye;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

public class TcvvtQcyeplugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		// Both selectors call back into beforeF7Select on this plugin, which acts only on kmdm.
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit kmdm = this.getControl("kmdm");
		kmdm.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		for (Map<String, Object> rowMap : sourceDataList) {
			// Rows lacking any of org, nd_dm or kmdm are left unchanged here.
			if (rowMap.containsKey("org") && rowMap.containsKey("nd_dm") && rowMap.containsKey("kmdm")) {
				// org中的数据
				HashMap org = JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("org")),HashMap.class);
				// 科目的 名称、代码的数据
				HashMap kmdmMap = JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("kmdm")),HashMap.class);
				
				// The org and kmdm values are copied into plain maps only for reading; their
				// number keys carry the organization and subject codes used in the lookup.
				String kmdm = kmdmMap.get("number") != null ? kmdmMap.get("number").toString() : null;
				if (org.containsKey("number") && kmdm != null) {
					// 组织编码
					String number = org.get("number").toString();
					// 年度代码
					String ndDm =rowMap.get("nd_dm").toString();
					// 年度代码是2000~2099之间的数字，才按年度代码查询科目，然后根据 id 补充数据
					if (ndDm.length()<=4 && ndDm.matches("[0-9]+")&&  2000<=Integer.parseInt(ndDm)&&  Integer.parseInt(ndDm)<=2099) {	
						// Only year codes of at most four digits within 2000..2099 reach the
						// lookup. For example, "2023" does, while "1999" or "20x3" leave the row's
						// kmdm untouched, and beforeImportData rejects that row on its year check.
						DynamicObject subject=SubjectQueryServiceImpl.getInstance().querySubject(number,ndDm,kmdm);
						// The id is written into the row's own kmdm object rather than the parsed
						// copy, so beforeImportData sees it when it reads the same row.
						JSONObject kmdmJson= (JSONObject) rowMap.get("kmdm");
						if(subject!=null){		
							kmdmJson.put("id", subject.get("id"));
						}
						else{			
							// -1 marks that this organization has no such subject in this year;
							// beforeImportData cancels the row on this value.
							kmdmJson.put("id", -1l);
						}
					}
				} else {
					continue;
				}
			}
		}
	}
	@Override
	public void beforeBindData(EventObject e) {
		Object datasource=this.getModel().getValue("datasource");
		// When datasource is "1" the record is shown read-only: save and the listed fields are
		// disabled before data is bound.
		if(datasource!=null && "1".equalsIgnoreCase(datasource.toString())) {
			this.getView().setEnable(false, "save","org","year","kjqj","kmdm","qcjfye","qcdfye");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the Save operation with key "save" is checked; other operations pass through
		// unchanged.
		if(args.getSource()instanceof Save ) {
			if("save".equals(((Save)args.getSource()).getOperateKey())) {
				// Excluding the record's own id keeps an already stored record from counting as
				// its own duplicate when it is saved again.
				Object pkId = this.getModel().getDataEntity().get("id");
				DynamicObject dataEntity = this.getModel().getDataEntity();
				// Both org and kmdm must be filled before saving, since their ids are read
				// directly.
				long oid = dataEntity.getDynamicObject("org").getLong("id");
				Date year = dataEntity.getDate("year");
				long km = dataEntity.getDynamicObject("kmdm").getLong("id");
				// nd_dm is rebuilt from year on every save, so it stays in step with year whether
				// the record was typed or imported. For example, a year date in 2023 gives "2023".
				String nd_dm = DateUtils.getYearOfDate(year)+"";
				dataEntity.set("nd_dm", nd_dm);
				String kjqj = dataEntity.getString("kjqj");
				// Any other stored row with the same organization, year, subject and kjqj makes
				// this record a duplicate.
				DynamicObject[] duplicates=BusinessDataServiceHelper.load("tcvvt_clique_qcye",
							"id",
							new QFilter[] { new QFilter("org","=",oid).and("year","=",year).and("kmdm","=",km).and("kjqj","=",kjqj).and("id", "not in", pkId) });
				if(duplicates!= null && duplicates.length>0){
					// Cancelling stops the save, and the notification tells the user why.
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("\u540c\u4e00\u671f\u95f4\u5df2\u5b58\u5728\u76f8\u540c\u79d1\u76ee\u4ee3\u7801\u7684\u201c\u671f\u521d\u4f59\u989d\u201d\uff0c\u8bf7\u4fee\u6539\u3002", "TcvvtQcyeplugin_1", "taxc-tcvvt", new Object[0]));
				}
				
			}
		}
		
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The subject selector is filtered by organization and year, so a subject picked under the
		// old values may not belong to the new ones and is cleared.
		if ("org".equals(e.getProperty().getName())) {
			this.getModel().setValue("kmdm", null);
		}
		else if("year".equals(e.getProperty().getName())) {
			this.getModel().setValue("kmdm", null);
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		if ("kmdm".equals(key)) {
			// 取消选择器默认事件
			evt.setCancel(true);

			// The selector was cancelled above and is released only once both year and
			// organization are filled. Otherwise it stays closed and an error notification is
			// shown instead.
			Object value = null;
			//年度代码
			Date nddm = (Date) this.getModel().getValue("year");
			if(nddm!=null) {
				// 组织
				value = this.getModel().getValue("org");
				if (value!=null) {
					long oid = ((DynamicObject) value).getLong("id");
					// 按组织和年度过滤科目
					QFilter filter = new QFilter("org", "=", oid).and("year", "=", nddm);
					ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
					formShowParameter.getListFilterParameter().getQFilters().add(filter);


					// 树形过滤，树结构也要过滤组织
					List<QFilter> qFilters =new ArrayList<>();
					qFilters.add(filter);
					formShowParameter.getTreeFilterParameter().setQFilters(qFilters);
					
					Date year = (Date) this.getModel().getValue("year");
					// The selector also receives the organization id as a string and the formatted
					// year as custom parameters.
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					// 存默认组织 id
					hashMap.put(TaxConstant.CACHE_DEFAULT_ORG, String.valueOf(oid));
					// 存年度
					hashMap.put("year", DateUtils.format(year));
					formShowParameter.setCustomParams(hashMap);
					// 放行选择器
					evt.setCancel(false);

				}else {
					this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u7ec4\u7ec7\u201d\u3002", "TcvvtQcyeplugin_2", "taxc-tcvvt", new Object[0]));
				}
			}else {
				this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5e74\u5ea6\u4ee3\u7801\u201d\u3002", "TcvvtQcyeplugin_3", "taxc-tcvvt", new Object[0]));
			}

		}
	}
	
	/**
	 * Narrows ids in place to the organizations on which the current user holds the view
	 * permission for tcvvt_clique_qcye. A user with permission on all organizations keeps the list
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void getPermOrgResult(List<Long> ids) {
		List<Long> perm = new ArrayList();
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			// 只保留当前用户在该权限项下有权限的组织
			HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt","tcvvt_clique_qcye",PermItemConst.VIEW, RequestContext.get().getCurrUserId());
			// If no permission result comes back, perm stays empty and retainAll empties ids
			// entirely.
			if (userPermOrgs != null) {
				perm = userPermOrgs.getHasPermOrgs();
			}
			ids.retainAll(perm);
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		// A primary key with no stored row means the form holds a new record, and only then is a
		// default organization applied.
		Object pk = this.getModel().getDataEntity().getPkValue();
		DynamicObject[] load = BusinessDataServiceHelper.load("tcvvt_clique_qcye", "id", new QFilter[]{new QFilter("id","=", pk)});
		if (load == null || load.length == 0) {
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
			// Without all-organization permission, the default comes from the org custom parameter
			// only when the user may add records and that organization is within the add-new
			// permission range. A user without add-new permission gets no organization.
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				// 判断权限方案是否包含该表单的新增权限
				boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), PermItemConst.ADDNEW);
				// 有新增权限就取到默认组织，没有新增权限默认组织置为空
				if (hasSpecificPerm) {
					// 默认组织
					if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
						// The custom parameter is read as a string and parsed as a long id, e.g.
						// "100" becomes 100L.
						String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
						// 默认组织须在新增权限的组织范围内
						HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt","tcvvt_clique_qcye",PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
						if (userPermOrgs != null && userPermOrgs.getHasPermOrgs().contains(Long.valueOf(oid))) {
							this.getView().getModel().setValue("org", Long.valueOf(oid));
							// Resetting the changed flag keeps the defaulted organization from
							// counting as an unsaved user edit.
							this.getModel().setDataChanged(false);
						}
					}
				}else {
					this.getView().getModel().setValue("org", null);
				}
			}else {
				// 默认组织
				if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
					// With permission on all organizations, the org parameter is taken as given,
					// with no range check.
					String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
					this.getView().getModel().setValue("org", Long.valueOf(oid));
					this.getModel().setDataChanged(false);
				}
			}

		}
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// String.valueOf turns a missing nd_dm into "null", which fails the digit check below and
		// gets the format message.
		Map<String, Object> sourceData = e.getSourceData();
		// 年度代码
		String ndDm= String.valueOf(sourceData.get("nd_dm"));
		// 科目在该组织该年度下不存在时取消导入
			if(sourceData.get("kmdm")!= null){
					HashMap kmdmMap = JSONObject.parseObject(JSONObject.toJSONString(sourceData.get("kmdm")),HashMap.class);
					// A missing or -1 subject id means initImportData found no subject for this
					// organization and year, or did not reach its lookup.
					if(kmdmMap.get("id")== null ||"-1".equalsIgnoreCase(kmdmMap.get("id").toString())){
						e.addCancelMessage(0,0,ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u6b64\u5e74\u5ea6\u4e0d\u5b58\u5728\u8be5\u79d1\u76ee\u4ee3\u7801\u3002", "TcvvtQcyeplugin_4", "taxc-tcvvt", new Object[0]));
						e.setCancel(true);
					}
			
			}

		// The subject check and the year checks are separate, so one row can collect both
		// messages. For example, "1999" passes the format test but fails the range, while "20a3"
		// fails the format.
		if (ndDm.length()<=4 && ndDm.matches("[0-9]+")) {		
			if( Integer.parseInt(ndDm)<2000||Integer.parseInt(ndDm)>2099) {
				e.addCancelMessage(0,0,ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u5fc5\u987b\u57282000~2099\u4e4b\u95f4\uff0c\u8bf7\u4fee\u6539\u3002", "TcvvtQcyeplugin_5", "taxc-tcvvt", new Object[0]));
				e.setCancel(true);
			}
			// year is set to the first day of the code's year, built from the string "2023-01-01"
			// for code "2023". This also happens for an out-of-range code, whose row is already
			// cancelled.
			sourceData.put("year",DateUtils.stringToDate(ndDm+"-01-01"));
	
		}else {
			
			e.addCancelMessage(0,0,ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\u3002", "TcvvtQcyeplugin_0", "taxc-tcvvt", new Object[0]));
			e.setCancel(true);		
		}
	}
	
}
