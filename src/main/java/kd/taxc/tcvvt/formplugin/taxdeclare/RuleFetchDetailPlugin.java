/*
 * Backs a form that shows how one declaration cell's value is built: a fetched source amount plus
 * a manual adjustment. On creation it reads the org, period and cell from the custom parameters.
 * It first seeds tcvvt_fetch_adjust records that hold the cells' original values, then fills one
 * card row with the source amount, adjustment and total, and a list of fetch detail rows for the
 * cell's rule. Edits keep total = amount + adjustment. The save operation writes the adjustment
 * into the parent page cache's updateCellMap and returns the values to the parent view. The parent
 * view's page cache supplies declareData and updateCellMap, and the grandparent's supplies
 * templatetype and accessProjectEntity.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.model.response.DeclareResponseModel;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class RuleFetchDetailPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    /**
     * The card entry gets one row with source amount, adjustment and total; the list entry gets
     * one row per fetch detail record of the cell's rule.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";

    @Override
    public void initialize() {
        //卡片面板
        CardEntry cardEntry = this.getControl(ENTRYENTITY_CARD);
        // Registers this plugin as the row-selection listener of the card entry.
        cardEntry.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameters org, cellid and cellvalue must be present, since toString is
        // called on each of them.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgId = customParams.get("org").toString();
        // cellvalue defaults to 0.00 when the passed string is empty; any other string is parsed,
        // so a non-numeric value throws NumberFormatException.
        BigDecimal cellvalue = new BigDecimal("0.00");
        if (!StringUtil.isEmpty(customParams.get("cellvalue").toString())) {
            cellvalue = new BigDecimal(customParams.get("cellvalue").toString());
        }

        Object templatetype = getView().getParentView().getFormShowParameter().getCustomParam("templatetype");
        // Template type qhjtydbs, read from the parent view's custom parameters, shows
        // ysz_yy/jgz_yy and hides ysz_y/jgz_y; any other or missing type does the reverse, and
        // both branches call getDateSource.
        if (templatetype != null && "qhjtydbs".equalsIgnoreCase(templatetype.toString())) {
            this.getView().setVisible(true, "ysz_yy", "jgz_yy", "");
            this.getView().setVisible(false, "ysz_y", "jgz_y");
            getDateSource();
        } else {
            this.getView().setVisible(false, "ysz_yy", "jgz_yy", "");
            this.getView().setVisible(true, "ysz_y", "jgz_y");
            getDateSource();
        }
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String cellId = customParams.get("cellid").toString();
        String operation = customParams.get("operation") != null ? customParams.get("operation").toString() : "";
        getModel().setValue("operation", operation);
        setCancelVisible(operation);

        // Left is the access project id and right the rule serial number, both taken from the
        // fetch summary row of this cell; both are null when no summary row matches.
        ImmutablePair<String, String> immutablePair = getAccessprojectidAndSerialno();
        String accessprojectid = immutablePair.left;
        String serialNo = immutablePair.right;
        // A null serial number sets containsitem to true, the same flag getDateSource sets for
        // datatype 2.
        if (serialNo == null) {
            this.getModel().setValue("containsitem", "true");
        }

        // setCartModel saves any missing adjust records before it reads them, so the amount
        // lookups that follow see the stored original values.
        setCartModel(Long.parseLong(orgId), skssqq, skssqz, cellId, cellvalue, accessprojectid, serialNo);
        // The list entry is emptied before it is refilled, so only the current rule's detail rows
        // remain; without a serial number it stays empty.
        clearEntry(ENTRYENTITY_LIST);
        if (StringUtils.isNotEmpty(serialNo)) {
            setEntryentitylist(Long.parseLong(orgId), skssqq, skssqz, serialNo);
        }
    }

    private void setCancelVisible(String type) {
        // In edit mode the close button is hidden and btncancel is shown; in any other mode
        // btncancel is hidden and close keeps the form's own setting.
        if ("edit".equalsIgnoreCase(type)) {
            this.getView().setVisible(false, new String[]{"close"});
            this.getView().setVisible(true, new String[]{"btncancel"});
        } else {
            this.getView().setVisible(false, new String[]{"btncancel"});
        }
    }

    private void getDateSource() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Sets containsitem to true when the declaration list record for this org, period and
        // grandparent template type has datatype 2; with no matching record loadSingle gives null
        // and the flag is left unchanged.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        String orgId = customParams.get("org").toString();
        //所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        //所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startDataFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endDataFilter = new QFilter("skssqz", "=", skssqz);
        QFilter templatetypeidFilter = new QFilter("type", "=", templatetype);
        DynamicObject declare = BusinessDataServiceHelper.loadSingle("tcvvt_tras_declare_list", "id,datatype",
                new QFilter[]{orgidFilter, startDataFilter, endDataFilter, templatetypeidFilter});
        if (declare != null && "2".equalsIgnoreCase(declare.getString("datatype"))) {
            this.getModel().setValue("containsitem", "true");
        }

    }

    /**
     * 填充单据体
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param cellId
     * @param cellValue
     */
    private void setCartModel(Long orgId, Date skssqq, Date skssqz, String cellId, BigDecimal cellValue, String accessprojectid, String serialNo) {
        // With cellId null the check covers every adjust record of the org and period, so seeding
        // happens only when no cell of that period has a record yet.
        boolean hasSaveOldValue = hasSaveOldValue(orgId, skssqq, skssqz, null);
        if (!hasSaveOldValue) {
            DeclareResponseModel declareData = TreeUtils.getCache(this.getView().getParentView().getPageCache(), "declareData", DeclareResponseModel.class);
            List<String> cellIdList = getCellIdList();
            // Keeps only those declared cell values from the parent cache whose keys are
            // celltype-6 formula keys of the template; an empty template type yields no keys, and
            // then nothing is seeded.
            Map<String, String> stringMap = declareData.getData().entrySet().stream().filter(m -> cellIdList.contains(m.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Each kept cell becomes an unsaved adjust record whose oldamount is the declared
            // value, with an empty value stored as 0; for example, {c1: "120.5", c2: ""} gives
            // oldamount 120.5 for c1 and 0 for c2.
            List<DynamicObject> dynamicObjects = stringMap.entrySet().stream().map(m -> saveNewAdjust(m.getKey(), orgId, skssqq, skssqz, new BigDecimal(StringUtil.isNotEmpty(m.getValue()) ? m.getValue() : "0"))).collect(Collectors.toList());
            if (dynamicObjects.size() > 0) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        } else {
            // Records already exist for the period, so only this cell is checked, and if it has
            // none, one is saved with the value passed in as cellvalue.
            hasSaveOldValue = hasSaveOldValue(orgId, skssqq, skssqz, cellId);
            if (!hasSaveOldValue) {
                DynamicObject newAdjust = saveNewAdjust(cellId, orgId, skssqq, skssqz, cellValue);
                SaveServiceHelper.save(new DynamicObject[]{newAdjust});
            }
        }

        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        String titleName = getTitleName(accessprojectid, serialNo);
        this.getModel().setValue("titlename", titleName, rowIndex);
        //源表数据
        BigDecimal amount = getAmount(orgId, skssqq, skssqz, cellId, serialNo);
        this.getModel().setValue("amount", amount, rowIndex);

        //调整前金额
        BigDecimal sumAmount = getSumAmount(orgId, skssqq, skssqz, cellId);
        // sumamount holds the cell's value before adjustment and adjustsumamount the value
        // currently shown in the cell.
        this.getModel().setValue("sumamount", sumAmount);
        this.getModel().setValue("adjustsumamount", cellValue);
        //调整金额
        BigDecimal adjustamount = getAdjustamount(orgId, skssqq, skssqz, cellId, serialNo, sumAmount, cellValue);
        this.getModel().setValue("adjustamount", adjustamount, rowIndex);
        //当前填报值

        BigDecimal totalAmount = getTotalAmount(amount, adjustamount);
        this.getModel().setValue("totalamount", totalAmount, rowIndex);

        // ruleid receives the rule serial number, which is null when the cell has no rule.
        this.getModel().setValue(RULEID, serialNo);
    }

    private DynamicObject saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        // Builds the adjust record but does not save it, because the callers save in bulk.
        // templatetype comes from the grandparent page cache, and adjustamount is left unset.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_fetch_adjust"));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set("skssqq", skssqq);
        adjustObj.set("skssqz", skssqz);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "RuleFetchDetailPlugin_0", "taxc-tcvvt", new Object[0]));
        adjustObj.set("oldamount", value);
        adjustObj.set("templatetype", templatetype);
        return adjustObj;
    }

    private boolean hasSaveOldValue(Long orgId, Date skssqq, Date skssqz, String cellId) {
        // Filters only on org and period, narrowed to one cell when cellId is non-empty; template
        // type is not in this filter.
        QFilter qFilter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));

        if (StringUtils.isNotEmpty(cellId)) {
            qFilter.and(new QFilter("cellid", "=", cellId));
        }
        return QueryServiceHelper.exists("tcvvt_fetch_adjust", qFilter.toArray());

    }

    private List<String> getCellIdList() {
        // Returns the formulakey of every tpo_formula_edit row with celltype 6 whose tax type
        // number equals the grandparent's template type; these are the cells that get seeded.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        if (StringUtils.isEmpty(templatetype)) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("taxtype.number", "=", templatetype).and(new QFilter("celltype", "=", "6"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_formula_edit", "formulakey", qFilter.toArray());
        return dynamicObjects.stream().map(m -> m.getString("formulakey")).collect(Collectors.toList());
    }

    private String getTitleName(String accessprojectid, String serialNo) {
        String accessProjectEntity = this.getView().getParentView().getParentView().getPageCache().get("accessProjectEntity");
        // Without a serial number the title is the label RuleFetchDetailPlugin_0. Otherwise it is
        // the name of the record with id accessprojectid, in the entity named by the grandparent's
        // accessProjectEntity, so accessprojectid must parse as a long.
        if (StringUtils.isEmpty(serialNo)) {
            return ResManager.loadKDString("手工录入调整金额", "RuleFetchDetailPlugin_0", "taxc-tcvvt", new Object[0]);
        }
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(accessprojectid));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(accessProjectEntity, "name", new QFilter[]{idFilter});

        return dynamicObject.getString("name");
    }

    private BigDecimal getAmount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo) {
        // Without a rule the source amount is zero; otherwise it is the sum of reportingamount
        // over every fetch detail row of the rule, and no rows give 0.00.
        if (StringUtil.isEmpty(serialNo)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection calDetailList = getDetailData(orgId, skssqq, skssqz, serialNo);
        BigDecimal sum = calDetailList.stream().map(s -> s.getBigDecimal("reportingamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rounding is half-up, so a sum of 10.125 becomes 10.13.
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private BigDecimal getAdjustamount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo, BigDecimal sumAmount, BigDecimal cellValue) {
        // A view without a parent has no cache to share the adjustment with, so the adjustment is
        // zero.
        if (getView().getParentView() == null) {
            return BigDecimal.ZERO;
        }
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        String updateCellListStr = parentCache.get("updateCellMap");
        // updateCellMap is kept as a JSON string in the parent page cache and is shared with
        // beforeDoOperation; an empty string starts a fresh map.
        Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
        if (StringUtil.isEmpty(serialNo)) {
            // Without a rule the adjustment is the shown value minus the stored original, for
            // example 120 − 100 = 20, and it is recorded under the cell id at once.
            BigDecimal subtract = cellValue.subtract(sumAmount);
            updateCellMap.put(cellId, subtract.toString());
            parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
            return subtract;
        }

        // With a rule, a value already cached for the cell wins, then the adjust record's
        // adjustamount, then zero.
        String value = updateCellMap.get(cellId);
        if (StringUtils.isNotEmpty(value)) {
            return new BigDecimal(value);
        }
        DynamicObject adjustData = getAdjustData(orgId, skssqq, skssqz, cellId);
        if (adjustData != null) {
            return adjustData.getBigDecimal("adjustamount");
        }

        return BigDecimal.ZERO;
    }

    private BigDecimal getTotalAmount(BigDecimal amount, BigDecimal adjustAmount) {
        return amount.add(adjustAmount);
    }

    private BigDecimal getSumAmount(Long orgId, Date skssqq, Date skssqz, String cellId) {
        // Returns the oldamount that saveNewAdjust stored for this cell, or zero when no record
        // matches all five filters.
        DynamicObject adjustDetail = getAdjustData(orgId, skssqq, skssqz, cellId);
        if (adjustDetail != null) {
            return adjustDetail.getBigDecimal("oldamount");
        }
        return BigDecimal.ZERO;
    }

    private DynamicObject getAdjustData(Long orgId, Date skssqq, Date skssqz, String cellId) {
        // Here the template type comes from the parent view's custom parameter, while the other
        // lookups take it from the grandparent page cache; queryOne gives null when nothing
        // matches.
        String templatetype = this.getView().getParentView().getFormShowParameter().getCustomParam("templatetype");
        String selectPrope = "id,org,skssqq,skssqz,cellid,titlename,adjustamount,oldamount";
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and(new QFilter(SKSSQQ, "=", skssqq))
                .and(new QFilter(SKSSQZ, "=", skssqz))
                .and(new QFilter("cellid", "=", cellId))
                .and(new QFilter("templatetype", "=", templatetype));
        return QueryServiceHelper.queryOne("tcvvt_fetch_adjust", selectPrope, qFilter.toArray());
    }


    //选择规则
    private DynamicObjectCollection getDetailData(Long orgId, Date skssqq, Date skssqz, String serialno) {
        // Loads the fetch detail rows of one rule for the org, period and grandparent template
        // type; both the card's source amount and the list entry use it.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        String selectPrope = "skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,filtercondition,ruleid,serialno,reportingamount,exrate";
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and(new QFilter(SKSSQQ, "=", skssqq))
                .and(new QFilter(SKSSQZ, "=", skssqz))
                .and(new QFilter("serialno", "=", serialno))
                .and(new QFilter("templatetype", "=", templatetype));
        return QueryServiceHelper.query("tcvvt_fetch_detail", selectPrope, qFilter.toArray());
    }


    //调整金额实时计算
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its row index picks the card row whose
        // amount is used.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name) || "totalamount".equals(name)) {
            // Keeps total = amount + adjustment in both directions: with amount 50, entering
            // adjustment 10 sets total 60, and entering total 80 sets adjustment 30.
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
            // After either edit, the header adjustsumamount is recomputed from the card rows.
            refreshAdjustSumAmount();
        }


    }

    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Sums totalamount over every card row, so with one row adjustsumamount equals that row's
        // total; an empty entry gives zero.
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    //关闭后回传调整金额
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Acts only on the Donothing operation with key save; nothing is saved to the database
        // here, and the values are handed back to the parent view instead.
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            // NsrxxValidatorUtils.nsrxxReviewed runs for the org before any value is cached or
            // returned.
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("org").toString()));
            IPageCache parentCache = this.getView().getParentView().getPageCache();
            String updateCellListStr = parentCache.get("updateCellMap");
            Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object cellId = customParams.get("cellid");
            BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount");
            // The adjustment is stored under the cell id, where a later getAdjustamount for a cell
            // with a rule reads it before the saved record.
            updateCellMap.put(cellId.toString(), adjustamount.toString());
            parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
            // The key adjustsumamout is used as it stands. The parent receives these custom
            // parameters through returnDataToParent, and sendFormAction is called for the parent
            // before this view closes.
            customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
            customParams.put("adjustamount", this.getModel().getValue("adjustamount"));
            this.getView().returnDataToParent(customParams);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }

    }

    private void setEntryentitylist(Long orgId, Date skssqq, Date skssqz, String serialno) {
        // Adds one list row per fetch detail record; every row gets the same period label, made
        // from the start and end dates formatted with yyyymmChinese and joined by "-".
        DynamicObjectCollection collection = getDetailData(orgId, skssqq, skssqz, serialno);
        String startDate = DateUtils.format(skssqq, new DateUtils().yyyymmChinese());
        String endDate = DateUtils.format(skssqz, new DateUtils().yyyymmChinese());
        String taxperiod = startDate + "-" + endDate;
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", taxperiod, rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            this.getModel().setValue("fetchamount", object.get("fetchamount"), rowIndex);
            this.getModel().setValue("exrate", object.get("exrate"), rowIndex);
            this.getModel().setValue("reportingamount", object.get("reportingamount"), rowIndex);
            // filtercondition is written with every space removed, and a null becomes an empty
            // string; the same text also goes into filtercondition_tag.
            this.getModel().setValue("filtercondition", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);
            this.getModel().setValue("filtercondition_tag", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);
        }
    }

    private void clearEntry(String... entryNames) {
        // Deletes all rows of each named entry, so a refill does not append to earlier rows.
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * accessProjectId=取数规则id,serialNo=取数规则编码
     *
     * @return
     */
    private ImmutablePair<String, String> getAccessprojectidAndSerialno() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // Finds the fetch summary row whose formulakey is the cell id, matched on org, period and
        // grandparent template type.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        QFilter templatetypeFilter = new QFilter("templatetype", "=", templatetype);

        String cellId = customParams.get("cellid").toString();
        String orgId = customParams.get("org").toString();
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startDataFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endDataFilter = new QFilter("skssqz", "=", skssqz);
        QFilter formulakeyFilter = new QFilter("formulakey", "=", cellId);

        DynamicObject mainAccount = QueryServiceHelper.queryOne("tcvvt_fetch_summary", "id,serialno,datasource,accessprojectid", new QFilter[]{orgidFilter, startDataFilter, endDataFilter, formulakeyFilter, templatetypeFilter});
        if (mainAccount == null) {
            // With no match, both the id and the serial number are null, and callers treat this as
            // a manually adjusted cell.
            return ImmutablePair.of(null, null);
        }

        return ImmutablePair.of(mainAccount.getString("accessprojectid"), mainAccount.getString("serialno"));

    }

    /**
     * Opens tcvvt_fetch_detail_dialog as a modal form for one cell of the given view, with close
     * callback cell_click_popup sent to the given plugin.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The view's updata_cellid cache keys cells with "#" replaced by "_", so A#1 becomes A_1;
        // a cached value there overwrites cellvalue in the caller's params object.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", java.util.Map.class);
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }

        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);

        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // Org and period come from the declareRequestData JSON in the view's custom parameters.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());

        customParams.put("operation", params.getString("operation"));
        // params is copied after org and period, so an entry with the same key overrides them;
        // cellid is put back afterwards so it keeps its "#" form.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid",cellid);
        customParams.put("fromForm", "tcvvt_fetch_detail_dialog");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcvvt_fetch_detail_dialog");
        param.setCustomParams(customParams);
        // customCaption, when present, is cast to String and becomes the dialog caption.
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }



}
