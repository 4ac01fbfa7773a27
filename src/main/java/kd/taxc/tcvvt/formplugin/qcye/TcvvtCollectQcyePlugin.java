/*
 * Drives the dialog that starts background collection of opening balance or voucher data for the
 * chosen orgs. It limits the org picker to accounting orgs and shows the collect panel only when
 * an account level is set. On the "sure" action it compares the requested level with the highest
 * account level each org already holds. If some orgs fall short, a confirm box lists them and
 * collection goes on only after a Yes; otherwise collection starts at once. Collection builds one
 * parameter map from year, periods, level and collect flag, fires one asynchronous integration
 * flow per org, then notifies the parent view and closes.
 */
package kd.taxc.tcvvt.formplugin.qcye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.tcvvt.business.qcye.TcvvtCollectQcyeBusiness;
import kd.taxc.tcvvt.common.collection.CollectionCommonMethod;
import kd.taxc.tcvvt.common.helper.ISCDataCopyHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class TcvvtCollectQcyePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String TCVVT_VOUCHER = "tcvvt_voucher";
	private static final String TCVVT_CLIQUE_QCYE = "tcvvt_clique_qcye";
	private static final String ACCOUNTLEVEL = "accountlevel";
	private static final String ISCOLLECT = "iscollect";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// Routes the org F7 to beforeF7Select, which hands the filtering to the shared helper.
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		setVisiable();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Runs on every field change, so clearing the account level hides the panel and clears
		// iscollect at once.
		setVisiable();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		CollectionCommonMethod.setAccountancyOrgView(evt, getView());
	}

	@Override
	public void beforeBindData(EventObject e) {
		CollectionCommonMethod.validatorAndSetOrg(this.getView(), this.getModel());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the "sure" key of a no-op operation starts collection; every other operation passes
		// through untouched.
		if(args.getSource() instanceof Donothing && "sure".equals(((Donothing) args.getSource()).getOperateKey())){
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// The org field is multi-select, and each entry's fbasedataid gives one selected org
			// id.
			MulBasedataDynamicObjectCollection colls = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
			List<Long> oids = colls.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList());
			String year = DateUtils.getFirstDateOfMonthStr(dataEntity.getDate("nd_dm"), "yyyy");
			String isCollect = dataEntity.getString(ISCOLLECT);
			// An empty period selection means all twelve periods.
			String kjqj = StringUtils.isEmpty(dataEntity.getString("kjqj"))?"1,2,3,4,5,6,7,8,9,10,11,12":dataEntity.getString("kjqj");
			String accountLevel = dataEntity.getString(ACCOUNTLEVEL);

			Map<String, Object> params = new HashMap<>(2);
			StringBuilder detailMessages = new StringBuilder();
			Map<Long, Long> orgidToLevel = new HashMap<>(512);
			Map<Long, String> orgidToName = new HashMap<>(512);
			String detailMessage = ResManager.loadKDString("组织：%s", "TcvvtCollectQcyePlugin_0", "taxc-tcvvt", new Object[0]);
			// 查询账表级次信息
			DynamicObjectCollection accounts = TcvvtCollectQcyeBusiness.QueryAccountByOrgIdsAndNddm(oids, year);
			// 查询组织
			TaxResult<DynamicObject[]> result = ViewDataServiceHelper.queryOrgUnitByOrgIdsAndViewNumber(oids, "10");
			if(result.isSuccess()){
				DynamicObject[] orgs = result.getData();
				for (DynamicObject org : orgs) {
					String orgName = org.getString("name");
					Long orgid = org.getLong("id");
					orgidToName.put(orgid, orgName);
				}
			}
			// Every selected org starts at level 0, so an org with no account counts as level 0
			// and is listed whenever a level is requested.
			for (Long oid : oids) {
				orgidToLevel.put(oid, 0L);
			}
			// Keeps the highest level per org. An account whose org is outside the selection gets
			// its own entry from the first level seen.
			if(!ObjectUtils.isEmpty(accounts)){
				for (DynamicObject account : accounts) {
					Long orgid = account.getLong("org.id");
					Long level = account.getLong("level");
					Long maxLevel = orgidToLevel.get(orgid);
					if(ObjectUtils.isEmpty(maxLevel)){
						orgidToLevel.put(orgid, level);
						continue;
					}
					if (level > maxLevel){
						orgidToLevel.put(orgid, level);
					}
				}
			}
			// 判断采集级次与历史级次大小
			if(!ObjectUtils.isEmpty(accountLevel)){
				for (Map.Entry<Long, Long> entry : orgidToLevel.entrySet()) {
					// Example: requested level "3" and an org whose highest account level is 2
					// give 2 < 3, so a line with that org's name is added. A name missing from the
					// org query prints as null.
					if (entry.getValue() < Long.parseLong(accountLevel)){
						detailMessages.append(String.format(detailMessage, orgidToName.get(entry.getKey()))).append("\r\n");
					}
				}
			}
			if(!ObjectUtils.isEmpty(accountLevel) && !ObjectUtils.isEmpty(detailMessages)){
				// Casts the parent view to a list view; its bill form id picks the confirm
				// message.
				String entityId = ((ListView) this.getView().getParentView()).getBillFormId();
				showConfirmTips(entityId, detailMessages);
				// Returns without collecting, and confirmCallBack resumes the work if the user
				// confirms.
				return ;
			}
			excuteIntegrationScheme(accountLevel, params, year, isCollect, kjqj, oids);
		}
    }

	/**根据账表级次设置采集面板是否可见及是否汇总是否必录*/
	private void setVisiable(){
		// Does nothing when the dialog was opened without an entityId parameter.
		if(!ObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParams().get("entityId"))){
			String entityId = this.getView().getFormShowParameter().getCustomParams().get("entityId").toString();
			if(ObjectUtils.isEmpty(this.getModel().getValue(ACCOUNTLEVEL))){
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap1" });
				((ComboEdit) this.getControl(ISCOLLECT)).setMustInput(false);
				this.getModel().setValue(ISCOLLECT, null);
			}else if (TCVVT_CLIQUE_QCYE.equalsIgnoreCase(entityId)){
				this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap1" });
				((ComboEdit) this.getControl(ISCOLLECT)).setMustInput(true);
			}
		}
	}

	/**
	 * Shows a confirm box with the per-org lines as details, and its callback id "collect" routes
	 * the answer to confirmCallBack. The message stays empty for an entityId other than the two
	 * known ones, and the Cancel and Yes buttons get localized labels.
	 */
	private void showConfirmTips(String entityId, StringBuilder detailMessages ) {
		String msg = "";
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("collect", this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtCollectQcyePlugin_1", "taxc-tcvvt", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtCollectQcyePlugin_2", "taxc-tcvvt", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		if (entityId.equalsIgnoreCase(TCVVT_CLIQUE_QCYE)){
			msg = ResManager.loadKDString("当前采集期初余额数据科目级次大于已采集科目数据级次，无法完整采集，确认执行采集操作？", "TcvvtCollectQcyePlugin_3", "taxc-tcvvt", new Object[0]);
		}
		if (entityId.equalsIgnoreCase(TCVVT_VOUCHER)){
			msg = ResManager.loadKDString("当前采集凭证数据科目级次大于已采集科目数据级次，无法完整采集，确认执行采集操作？", "TcvvtCollectQcyePlugin_4", "taxc-tcvvt", new Object[0]);

		}
		this.getView().showConfirm(msg,detailMessages.toString(),options, ConfirmTypes.Save ,confirmCallBacks,btnNameMaps);
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Re-reads every input from the model because beforeDoOperation keeps nothing; the
		// callback id is not checked, only the Yes answer.
		String result = messageBoxClosedEvent.getResult().name();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		MulBasedataDynamicObjectCollection colls = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
		List<Long> oids = colls.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
				.collect(Collectors.toList());
		String year = DateUtils.getFirstDateOfMonthStr(dataEntity.getDate("nd_dm"), "yyyy");
		String isCollect = dataEntity.getString(ISCOLLECT);
		String kjqj = StringUtils.isEmpty(dataEntity.getString("kjqj"))?"1,2,3,4,5,6,7,8,9,10,11,12":dataEntity.getString("kjqj");
		String accountLevel = dataEntity.getString(ACCOUNTLEVEL);

		if ("Yes".equalsIgnoreCase(result)) {
			Map<String, Object> params = new HashMap<>(2);
			excuteIntegrationScheme(accountLevel, params, year, isCollect, kjqj, oids);
		}
	}

	/**
	 * One params map serves every flow call, and only orgList changes from org to org.
	 */
	private void excuteIntegrationScheme(String accountLevel, Map<String, Object> params,
			String year,  String isCollect, String kjqj, List<Long> oids) {
		// An empty level is sent as 0, and any other value must parse as an integer.
		if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(accountLevel)){
			params.put("accountLevel", 0);
		}else {
			params.put("accountLevel", Integer.parseInt(accountLevel));
		}
		params.put("year", year);
		params.put("isCollect", isCollect);
		List<String> periods = new ArrayList<>();
		String[] monthstrs = kjqj.split(",");
		for (String monthStr : monthstrs) {
			if (StringUtils.isNotEmpty(monthStr)) {
				// Pads single-digit periods: "3" becomes "03", while "12" stays "12".
				periods.add(Long.parseLong(monthStr)<10?"0"+monthStr:monthStr);
			}
		}
		params.put("period", periods);
		String number = "KDflow_CliqueQcye(IERP-IERP)";
		// A missing entityId falls back to an empty string, which selects the opening balance
		// flow.
		String entityId = Optional.ofNullable(this.getView().getFormShowParameter().getCustomParams().get("entityId")).orElse("").toString();
		if (TCVVT_VOUCHER.equalsIgnoreCase(entityId)){
			number = "KDflow_CliqueVoucherSyncStream(IERP-IERP)";
		}
		try {
			if(EmptyCheckUtils.isNotEmpty(oids)){
				// Makes one flow call per org, with orgList set to that single org id.
				for (Long orgid : oids) {
					List<Object> input = new ArrayList<>(oids.size());
					params.put("orgList", Collections.singletonList(orgid));
					input.add(params);
					// 按组织异步调用数据拷贝方案
					ISCDataCopyHelper.asyncInvokeBizByIscFlowServiceWithParams(number, input);
				}
				// Runs only when at least one org is selected; with no org nothing is triggered
				// and the dialog stays open.
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功，已触发后台采集任务。", "TcvvtCollectQcyePlugin_5", "taxc-tcvvt", new Object[0]));
				this.getView().close();
			}
		} catch (Exception ex) {
			// A failure shows its message on this dialog and leaves it open, and orgs before the
			// failing one have already been submitted.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("采集失败：%1$s", "TcvvtCollectQcyePlugin_6", "taxc-tcvvt", new Object[0]), ex.getMessage()));
		}
	}

}
