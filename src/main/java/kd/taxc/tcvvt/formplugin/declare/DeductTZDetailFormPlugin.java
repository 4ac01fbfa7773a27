/*
 * Runs the modal dialog that shows, for one clicked cell of a declaration report, the amount
 * fetched by rules, the manual adjustment and the adjusted total. When the dialog opens,
 * afterCreateNewData reads the caller's custom parameters and looks up the cell's project id and
 * rule serial in tcvvt_main_account. If needed, it snapshots original values into
 * tcvvt_main_adjust, fills one card row and lists the fetched detail records from
 * tcvvt_main_detail. propertyChanged keeps the adjustment and the adjusted total consistent while
 * the user edits. On save, beforeDoOperation writes the adjustment into the "updateCellMap" JSON
 * in the page cache three views up, returns the totals to the parent and closes. showDetailDialog
 * builds these parameters and opens the dialog from another view.
 */
package kd.taxc.tcvvt.formplugin.declare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tcvvt.common.model.response.DeclareResponseModel;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.formplugin.facility.DeclareCheckFacility;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 扣除项调整详情列表插件
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener{
	/**
	 * Each key below serves both as a QFilter property name and, where the form has a field of the
	 * same name, as a model field key.
	 */
	private static final String ORG = "org";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";
	private static final String RULEID = "ruleid";
	/**
	 * The card entry holds the summary row with amount, adjustment and total; the list entry holds
	 * one row per fetched detail record.
	 */
	private static final String ENTRYENTITY_CARD = "entryentitycard";
	private static final String ENTRYENTITY_LIST = "entryentitylist";
	private static final String TCVVT_MAIN_DETAIL = "tcvvt_main_detail";
	private static final String SERIALNO = "serialno";
	private static final String TCVVT_MAIN_ADJUST = "tcvvt_main_adjust";
	public static final String DECLARE_PAGE_ID = "declarepageid";

	@Override
	public void initialize() {
		// Registers this plugin on the card entry so that its row-selection events reach this
		// class.
		CardEntry cardEntry = this.getControl(ENTRYENTITY_CARD);
		cardEntry.addSelectRowsListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parameters come from showDetailDialog. org, cellid, cellvalue, skssqq and skssqz
		// must all be present, and cellvalue must parse as a BigDecimal.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String orgId = customParams.get(ORG).toString();
		BigDecimal cellvalue = new BigDecimal(customParams.get("cellvalue").toString());
		Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
		String cellId = customParams.get("cellid").toString();
		// operation is optional and falls back to an empty string.
		String operation = customParams.get("operation") != null ?
				customParams.get("operation").toString() : "";
		this.getModel().setValue("operation", operation);
		// Left is accessprojectid and right is serialno. Both are null when no tcvvt_main_account
		// row matches, so an empty serialNo means the cell has no fetch rule.
		ImmutablePair<String, String> immutablePair = getAccessprojectidAndSerialno();
		String accessprojectid = immutablePair.left;
		String serialNo = immutablePair.right;
		//填充调整后金额cell
		this.setCartModel(Long.parseLong(orgId), skssqq, skssqz,cellId,cellvalue,accessprojectid, serialNo);
		//清空调整后金额明细的表格
		this.clearEntry(ENTRYENTITY_LIST);
		// The detail list can only be filled through a rule serial; without one it stays empty
		// after the clear above.
		if (StringUtils.isNotEmpty(serialNo)) {
			//填充调整后金额明细cell
			this.setEntryentitylist(Long.parseLong(orgId), skssqq, skssqz,serialNo);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String orgId = customParams.get(ORG).toString();
		// Zero-declaration orgs get the three amount fields and the OK button disabled; every
		// other org gets the same four controls enabled.
		if(MainReportUtil.isZeroDeclareOrg(orgId)){
			this.getView().setEnable(Boolean.FALSE, "amount","adjustamount","totalamount","btnok");
		}else {
			this.getView().setEnable(Boolean.TRUE, "amount","adjustamount","totalamount","btnok");
		}
	}

	/**
	 * 设置数据到界面卡片中展示
	 * @param orgId 组织
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @param cellValue cell合计金额
	 * @param cellId 科目cell
	 */
	private void setCartModel(Long orgId, Date skssqq, Date skssqz,String cellId,BigDecimal cellValue,
							  String accessprojectid,String serialNo){
		// With a null cellId this only asks whether any adjust record exists for the org and
		// period. On the first open for a period, the original values of every celltype 6 cell of
		// the template are snapshotted; later opens add only the clicked cell if it is still
		// missing.
		boolean hasSaveOldValue = this.hasSaveOldValue(orgId, skssqq, skssqz, null);
		if(!hasSaveOldValue){
			//缓存中取出所有的取数规则下cellid列表
			DeclareResponseModel bodyData = TreeUtils.getCache(this.getView().getParentView().getPageCache(),"declareData", DeclareResponseModel.class);
			List<String> cellIdList = this.getCellIdList(orgId, skssqq, skssqz);
			// Only cells of the resolved template survive this filter; each value must parse as a
			// BigDecimal in the next step.
			Map<String, String> stringMap = bodyData.getData().entrySet().stream()
					.filter(m -> cellIdList.contains(m.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			List<DynamicObject> dynamicObjects = stringMap.entrySet().stream().map(entry -> this.saveNewAdjust(entry.getKey(), orgId, skssqq, skssqz, new BigDecimal(entry.getValue()))).collect(Collectors.toList());
			// Nothing is saved when no cell matched, for example when no template type could be
			// resolved and cellIdList is empty.
			if (dynamicObjects.size() > 0) {
				SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
			}
		}else {
			boolean hasSaveOldCellValue = this.hasSaveOldValue(orgId, skssqq, skssqz, cellId);
			if (!hasSaveOldCellValue){
				// For a later cell, the value passed by the client becomes its oldamount.
				DynamicObject newAdjust = this.saveNewAdjust(cellId, orgId, skssqq, skssqz, cellValue);
				SaveServiceHelper.save(new DynamicObject[]{newAdjust});
			}
		}

		//新增一行数据并获取对应的行号
		int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);

		//设置名称
		String titleName = this.getTitleName(accessprojectid, serialNo);
		this.getModel().setValue("titlename",titleName, rowIndex);

		//设置扣除金额
		BigDecimal amount = this.getAmount(orgId, skssqq, skssqz, cellId,serialNo);
		this.getModel().setValue("amount",amount, rowIndex);

		//汇总扣除金额操作区cell
		BigDecimal sumAmount = this.getSumAmount(orgId, skssqq, skssqz, cellId);
		this.getModel().setValue("sumamount", sumAmount);
		// With a rule, the header sum shows the fetched amount. Without one, the row amount takes
		// the stored old amount; for example, an oldamount of 100 puts 100 in the row.
		if (StringUtil.isNotEmpty(serialNo)){
			sumAmount = amount;
			this.getModel().setValue("sumamount", sumAmount);
		}else {
			this.getModel().setValue("amount",this.getModel().getValue("sumamount"),rowIndex);
		}

		//汇总调整后金额操作区cell 客户端传过来
		this.getModel().setValue("adjustsumamount", cellValue);

		//设置调整金额
		BigDecimal adjustamount = this.getAdjustamount(orgId, skssqq, skssqz, cellId,serialNo,sumAmount,cellValue);
		this.getModel().setValue("adjustamount",adjustamount, rowIndex);

		// This cache, three views up, is shared with getAdjustamount and beforeDoOperation. It
		// holds updateCellMap and the needRuleFeatch flag, so the dialog relies on being opened at
		// that depth.
		IPageCache parentCache = this.getView().getParentView().getParentView().getParentView().getPageCache();

		// When the flag is "1" (any case), the adjustment is recomputed from the client value,
		// overriding any cached or stored one. For example, cellValue 120 and row amount 100 give
		// 20.
		if(!ObjectUtils.isEmpty(parentCache.get("needRuleFeatch")) && "1".equalsIgnoreCase(parentCache.get("needRuleFeatch"))){
			//调整金额 = 调整后金额 - 扣除金额
			adjustamount = BigDecimalUtil.subtractObject(cellValue, this.getModel().getValue("amount"));
			this.getModel().setValue("adjustamount",adjustamount, rowIndex);
		}
		//设置调整后金额
		if (StringUtil.isNotEmpty(serialNo)){
			BigDecimal totalAmount = this.getTotalAmount(amount,adjustamount);
			this.getModel().setValue("totalamount",totalAmount, rowIndex);
		}else {
			//合计的调整后金额 = 单体的调整后金额 + 表格下扣除金额
			amount = new BigDecimal(this.getModel().getValue("sumamount").toString());
			BigDecimal totalAmount = this.getTotalAmount(amount, adjustamount);
			this.getModel().setValue("totalamount",totalAmount, rowIndex);
		}

		//隐藏字段
		this.getModel().setValue(RULEID,serialNo);
	}

	/**
	 * Builds an unsaved adjust record whose oldamount is the given value and whose title is the
	 * manual-entry text; adjustamount is not set here, and the caller saves the record.
	 */
	private DynamicObject saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value){
		DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_MAIN_ADJUST));
		adjustObj.set(ORG, orgid);
		adjustObj.set("cellid", cellId);
		adjustObj.set(SKSSQQ, skssqq);
		adjustObj.set(SKSSQZ, skssqz);
		adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额","DeductTZDetailFormPlugin_0","taxc-tcvvt", new Object[0]));
		adjustObj.set("oldamount", value);
		return adjustObj;
	}

	/**
	 * An empty or null cellId widens the check to every cell of the org and period.
	 */
	private boolean hasSaveOldValue(Long orgId, Date skssqq, Date skssqz, String cellId) {
		QFilter qFilter = new QFilter(ORG, "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz));
		if (StringUtils.isNotEmpty(cellId)){
			qFilter.and(new QFilter("cellid", "=", cellId));
		}
		return QueryServiceHelper.exists(TCVVT_MAIN_ADJUST, qFilter.toArray());
	}

	/**
	 * Takes the template type from DeclareCheckFacility when the parent cache has no
	 * "htmlTemplate". Otherwise it maps the cached template number to its tax type through
	 * tpo_formula_edit. Returns the formula keys of that tax type's celltype 6 cells, or an empty
	 * list when no type is found.
	 */
	private List<String> getCellIdList(Long orgId, Date skssqq, Date skssqz){
		String templatetype = "";
		if(ObjectUtils.isEmpty(this.getView().getParentView().getPageCache().getAll().get("htmlTemplate"))){
			DynamicObject templateDyo = DeclareCheckFacility.getTemplateType(orgId.toString(), skssqq, skssqz);
			if (!ObjectUtils.isEmpty(templateDyo)) {
				templatetype = templateDyo.getString("type.number");
			}
		}else {
			//模板编号 转 模板数据 - 基础服务
			TemplateVo htmlTemplate = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().getAll().get("htmlTemplate"), TemplateVo.class);
			String templateNumber = htmlTemplate.getTemplateNumber();
			if (!ObjectUtils.isEmpty(templateNumber)) {
				QFilter numberQ = new QFilter("templatenum", "=", templateNumber);
				DynamicObject template = QueryServiceHelper.queryOne("tpo_formula_edit", "taxtype.number as templatetype", new QFilter[]{numberQ});
				//模板类型编号
				templatetype = template == null ? "" : template.getString("templatetype");
			}
		}
		// An unresolved template type yields an empty list, so setCartModel saves no snapshot.
		if (StringUtils.isEmpty(templatetype)){
			return new ArrayList<>();
		}
		QFilter qFilter = new QFilter("taxtype.number", "=", templatetype).and(new QFilter("celltype", "=", "6"));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_formula_edit", "formulakey", qFilter.toArray());

		return dynamicObjects.stream().map(m -> m.getString("formulakey")).collect(Collectors.toList());
	}

	/**
	 * 取titleName 科目名称
	 * @param serialNo
	 * @return
	 */
	private String getTitleName(String accessprojectid, String serialNo) {
		//扣除金额
		if (StringUtils.isEmpty(serialNo)){
			// The same localized manual-entry text that saveNewAdjust stores as the title.
			return ResManager.loadKDString("手工录入调整金额","DeductTZDetailFormPlugin_0","taxc-tcvvt", new Object[0]);
		} else {
			// With a rule, accessprojectid must be a numeric id that has a row in
			// tpo_bbbscwbb_tree.
			QFilter idFilter = new QFilter("id", "=", Long.parseLong(accessprojectid));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_bbbscwbb_tree", "name", new QFilter[]{idFilter});
			return dynamicObject.getString("name");
		}
	}

	/**
	 * 获取扣除金额
	 * @param orgId 组织
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @param cellId cellId
	 * @param serialNo 取数规则三位编码
	 * @return
	 */
	private BigDecimal getAmount(Long orgId, Date skssqq, Date skssqz, String cellId,String serialNo){
		if (StringUtil.isEmpty(serialNo)){
			return BigDecimal.ZERO;
		}else {
			DynamicObjectCollection calDetailList = this.getDetailData(orgId, skssqq, skssqz, serialNo);
			// Sums fetchamount over all detail rows of the rule serial, then rounds half-up to two
			// places; for example, 10.005 + 0.001 = 10.006 becomes 10.01.
			BigDecimal sum = calDetailList.stream().map(s -> s.getBigDecimal("fetchamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			return sum.setScale(2, RoundingMode.HALF_UP);
		}
	}

	/**
	 * 调整金额
	 * @param orgId
	 * @param skssqq
	 * @param skssqz
	 * @param cellId
	 * @return
	 */
	private BigDecimal getAdjustamount(Long orgId, Date skssqq, Date skssqz, String cellId,String serialNo,BigDecimal sumAmount,BigDecimal cellValue){
		//1.从缓存获取cache
		IPageCache parentCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
		// JSON map from cellid to adjustment string; an absent or empty entry starts an empty map.
		String updateCellListStr = parentCache.get("updateCellMap");
		Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);

		//2.未配置取数规则时按调整后金额计算
		if (StringUtil.isEmpty(serialNo)) {
			//调整金额 = 调整后金额 - 扣除项总和
			BigDecimal subtract = cellValue.subtract(sumAmount);
			updateCellMap.put(cellId, subtract.toString());
			parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
			return subtract;
		}else {
			// With a rule the cache wins; only when the cell has no cached entry is the adjust
			// table read.
			String value = updateCellMap.get(cellId);
			if (StringUtils.isNotEmpty(value)){
				return new BigDecimal(value);
			}
			// 缓存中没有时取调整表中的调整金额
			DynamicObject adjustData = this.getAdjustData(orgId, skssqq, skssqz, cellId);
			if (adjustData != null) {
				return adjustData.getBigDecimal("adjustamount");
			}
			return BigDecimal.ZERO;
		}
	}

	/**
	 * 调整后金额
	 * 调整后金额 = 扣除金额 + 调整金额
	 * @return
	 */
	private BigDecimal getTotalAmount(BigDecimal amount, BigDecimal adjustAmount){
		// Example: amount 100 plus adjustment −10 gives 90.
		return amount.add(adjustAmount);
	}

	/**
	 * 操作区求和cell 从tcvvt_main_adjust取出
	 * @param orgId
	 * @param skssqq
	 * @param skssqz
	 * @param cellId
	 * @return
	 */
	private BigDecimal getSumAmount(Long orgId, Date skssqq, Date skssqz, String cellId){
		BigDecimal result = BigDecimal.ZERO;
		//从调整表中获取信息
		DynamicObject adjustDetail = this.getAdjustData(orgId, skssqq, skssqz, cellId);
		// The result stays zero when this cell has no adjust record.
		if (EmptyCheckUtils.isNotEmpty(adjustDetail)) {
			result = adjustDetail.getBigDecimal("oldamount");
		}
		return result;
	}

	/**
	 *  从调整表中查询数据
	 * @param orgId 组织
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @param cellId cellId
	 */
	private DynamicObject getAdjustData(Long orgId, Date skssqq, Date skssqz, String cellId) {
		String selectPrope = "id,org,skssqq,skssqz,cellid,titlename,adjustamount,oldamount";
		// Matches the org, both period dates and the cellid exactly; queryOne yields a single
		// record or null.
		QFilter orgFilter = new QFilter(ORG, "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz))
				.and(new QFilter("cellid", "=", cellId));
		return QueryServiceHelper.queryOne(TCVVT_MAIN_ADJUST, selectPrope, orgFilter.toArray());
	}

	/**
	 *  从流水明细表中查询数据
	 * @param orgId 组织
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @param serialno  三位雪花码
	 */
	private DynamicObjectCollection getDetailData(Long orgId, Date skssqq, Date skssqz, String serialno) {
		String selectPrope = "skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,filtercondition,ruleid,serialno";
		// The detail rows of one rule serial within the org and period; setEntryentitylist copies
		// most of the selected fields to the list.
		QFilter orgFilter = new QFilter(ORG, "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz))
				.and(new QFilter(SERIALNO, "=", serialno));
		return QueryServiceHelper.query(TCVVT_MAIN_DETAIL, selectPrope, orgFilter.toArray());
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is handled, and its row index selects the card
		// row.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		//更改调整金额后隐式调整调整后金额，反之亦然
		if ("adjustamount".equals(name) || "totalamount".equals(name)) {
			if ("adjustamount".equals(name)) {
				BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
			} else {
				BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				BigDecimal adjustamount = totalamount.subtract(amount);
				this.getModel().setValue("adjustamount", adjustamount, rowIndex);
			}
			// 隐式修改操作区中调整后金额cell
			this.refreshAdjustSumAmount();
		}
	}


	/**
	 * 刷新合计金额
	 */
	private void refreshAdjustSumAmount() {
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		// Sums totalamount over every card row.
		BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		this.getModel().setValue("adjustsumamount",adjustsumamount);
	}

	/**
	 * 弹窗确定事务
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		// Only a Donothing operation with key "save" is handled; every other operation passes
		// through untouched.
		if (source instanceof Donothing) {
			Donothing doNothing = (Donothing)source;
			if ("save".equals(doNothing.getOperateKey())) {
				//拿到调整后金额用于主报表校验
				IPageCache parentCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
				// 从缓存获取cellid下调整金额
				String updateCellListStr = parentCache.get("updateCellMap");
				Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);

				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				Object cellId = customParams.get("cellid");
				BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount");
				// Stores the current adjustment under the clicked cellid, so getAdjustamount finds
				// it in the cache when the dialog is reopened for a cell with a rule.
				updateCellMap.put(cellId.toString(), adjustamount.toString());

				parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
				//返回调整后金额
				customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
				customParams.put("adjustamount", this.getModel().getValue("adjustamount"));
				//回传关闭子页面
				this.getView().returnDataToParent(customParams);
				// 触发父页面的关闭后事件
				this.getView().sendFormAction(this.getView().getParentView());
				//关闭当前页面
				this.getView().close();
			}

		}
	}

	/**
	 * 调整金额下钻列表获取调整金额下钻列表数据
	 * @param orgId 组织
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @param serialno
	 */
	private void setEntryentitylist(Long orgId, Date skssqq, Date skssqz, String serialno) {
		DynamicObjectCollection collection = this.getDetailData(orgId,skssqq,skssqz,serialno);
		// The period label joins the two dates formatted with the yyyymmChinese pattern, separated
		// by "-".
		String startDate = DateUtils.format(skssqq,new DateUtils().yyyymmChinese());
		String endDate = DateUtils.format(skssqz,new DateUtils().yyyymmChinese());
		String taxperiod = startDate + "-" + endDate;
		
		
		// One list row per detail record, in query order.
		for(DynamicObject object : collection){
			int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
			this.getModel().setValue("taxperiod",taxperiod,rowIndex);
			this.getModel().setValue("bizname",object.get("bizname"),rowIndex);
			this.getModel().setValue("table",object.get("table"),rowIndex);
			this.getModel().setValue("amountfield",object.get("amountfield"),rowIndex);
			this.getModel().setValue("absolute",object.get("absolute"),rowIndex);
			this.getModel().setValue("datadirection",object.get("datadirection"),rowIndex);
			this.getModel().setValue("fetchamount",object.get("fetchamount"),rowIndex);
			// Null filter text becomes empty and all spaces are removed; the same text also goes
			// to filtercondition_tag.
			this.getModel().setValue("filtercondition",Optional.ofNullable(object.getString("filtercondition"))
					.orElse("").replace(" ", ""),rowIndex);
			this.getModel().setValue("filtercondition_tag",Optional.ofNullable(object.getString("filtercondition"))
					.orElse("").replace(" ", ""),rowIndex);
		}
	}

	/**
	 * 清除调整金额下钻列表
	 * @param entryNames 表name
	 */
	private void clearEntry(String... entryNames) {
		// Deletes all rows of each named entry.
		for(String entry : entryNames) {
			this.getModel().deleteEntryData(entry);
		}
	}

	/**
	 * 获取科目名称的id和取数规则的三位编码
	 * @return
	 */
	private ImmutablePair<String, String> getAccessprojectidAndSerialno() {
		// Reads the same parameters as afterCreateNewData, so the same keys must be present.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String cellId = customParams.get("cellid").toString();
		String orgId = customParams.get(ORG).toString();
		Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));

		QFilter orgidFilter = new QFilter(ORG, "=", Long.parseLong(orgId));
		QFilter startDataFilter = new QFilter(SKSSQQ, "=", skssqq);
		QFilter endDataFilter = new QFilter(SKSSQZ, "=", skssqz);
		QFilter formulakeyFilter = new QFilter("formulakey", "=", cellId);
		// The account row is keyed by org, both period dates and a formulakey equal to the clicked
		// cellid.
		DynamicObject mainAccount = QueryServiceHelper.queryOne("tcvvt_main_account", "id,serialno,accessprojectid",
				new QFilter[]{orgidFilter, startDataFilter, endDataFilter, formulakeyFilter});

		// With no account row the cell is treated as having no rule and no project.
		if (mainAccount == null) {
			return ImmutablePair.of((String)null, (String)null);
		}
		return ImmutablePair.of(mainAccount.getString("accessprojectid"), mainAccount.getString("serialno"));
	}

	/*
	 * 打开扣除项调整明细弹窗
	 * */
	public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
		// Cached keys use "_" where the cellid has "#".
		String replaceCellId = cellid.replace("#","_");
		IPageCache childPageCache = view.getPageCache();

		// When the view cache's "updata_cellid" map holds this cell, its value replaces the
		// caller's cellvalue in params.
		Map updateMap = TreeUtils.getCache(childPageCache,"updata_cellid", Map.class);
		if(!CollectionUtils.isEmpty(updateMap)){
			if (updateMap.containsKey(replaceCellId)) {
				params.put("cellvalue", updateMap.get(replaceCellId).toString());
			}
		}

		Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);

		//获取申报组织信息
		DeclareRequestModel declareModel = SerializationUtils.fromJsonString(childPageCache.get("declareRequest"), DeclareRequestModel.class);
		customParams.put(ORG, declareModel.getOrgId().toString());
		customParams.put(SKSSQQ, declareModel.getSkssqq());
		customParams.put(SKSSQZ, declareModel.getSkssqz());


		customParams.put("operation",params.getString("operation")); // 动态表单和静态表单标识 -- 当前表格是否为动态表单

		// Every entry of params is copied after org and period, so params can override them.
		// cellid and fromForm are set afterwards and always win.
		for (Map.Entry<String,Object> entry : params.entrySet()) {
			customParams.put(entry.getKey(),entry.getValue());
		}

		customParams.put("cellid", cellid); // 当前点击行cellid
		customParams.put("fromForm","tcvvt_detail_tz_dialog"); // 表单标识

		FormShowParameter param = new FormShowParameter();
		param.setFormId("tcvvt_detail_tz_dialog");
		param.setCustomParams(customParams);
		//自定义弹框标题
		if(customParams.get("customCaption")!=null){
			param.setCaption((String)customParams.get("customCaption"));
		}
		param.getOpenStyle().setShowType(ShowType.Modal);
		// On close, the given plugin is called back with the action id "cell_click_popup".
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
		param.setCloseCallBack(closeCallBack);
		view.showForm(param);
	}
}
