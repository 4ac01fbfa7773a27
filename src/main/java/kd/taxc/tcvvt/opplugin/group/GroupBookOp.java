/*
 * Validates group plans before an operation: for each plan it checks that the start date is not
 * after the end date, that no other plan shares its number or name, and that none of its
 * organisation rows already belongs to another plan whose validity period overlaps. The three
 * checks run in that order against the tcvvt_group_book entity, with each query excluding the
 * plan's own id. The first failure adds a fatal error and returns from validate. The overlap check
 * flattens the other plans' organisation rows into a map keyed by organisation id and looks up
 * each row of the current plan in it.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 集团方案表单：操作插件
 */
public class GroupBookOp extends AbstractOperationServicePlugIn {
    /** 字段：启用日期 */
    private static final String FIELD_EFFECTDATE = "startdate";

    /** 字段：失效日期 */
    private static final String FIELD_INVALIDDATE = "enddate";

    /** 字段：方案编码 */
    private static final String FIELD_NUMBER = "number";
    /** 字段：方案名称 */
    private static final String FIELD_NAME = "name";

    private static final String ID = "id";

    /** 分录：组织行 */
    private static final String ENTRYGRID_NAME = "orgrow";
    /**
     * Organisation field on each orgrow entry; it is also the alias of orgrow.orgid in the overlap
     * query, so one name reads both.
     */
    private static final String FIELD_ORGID = "orgid";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject entity = dataEntity
                            .getDataEntity();
                    Date startdate = entity.getDate(FIELD_EFFECTDATE);
                    Date enddate = entity.getDate(FIELD_INVALIDDATE);
                    OrmLocaleValue name = (OrmLocaleValue) entity
                            .get(FIELD_NAME);
                    String number = (String) entity.get(FIELD_NUMBER);

                    // The duplicate check only needs these three columns; fields is reassigned for
                    // the overlap query.
                    String fields = "id,name,number";
                    // An empty end date means no upper bound, so the order check runs only when an
                    // end date is set.
                    if(enddate != null && startdate.compareTo(enddate) > 0) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起必须≤有效期止。", "GroupBookOp_0", "taxc-tcvvt", new Object[0]));
                        // The return leaves validate itself, not just this plan's pass, so later
                        // plans in the same batch are not checked in this call.
                        return;
                    }
                    // 编码重复
                    QFilter idFilter = new QFilter(ID,"!=",
                            entity.get(ID)==null ? 0L : entity.get(ID));
                    // The two filters together match other plans with the same number or the same
                    // name in the current locale; a new plan with no id compares against 0, so no
                    // stored plan is excluded.
                    QFilter numberFilter = new QFilter(FIELD_NUMBER,"=",number)
                            .or(new QFilter(FIELD_NAME,"=",name.getLocaleValue()));
                    DynamicObjectCollection currentGroup = QueryServiceHelper.query("tcvvt_group_book",fields,
                            new QFilter[] { numberFilter,idFilter});
                    if(currentGroup!=null) {
                        for (DynamicObject obj : currentGroup) {
                            // Number is checked before name on each row, so a plan clashing on
                            // both reports the number error.
                            if (number.equals(obj.getString(FIELD_NUMBER))) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("方案编码不能重复。", "GroupBookOp_1", "taxc-tcvvt", new Object[0]));
                                return;
                            }
                            if (name.getLocaleValue().equals(obj.getString(FIELD_NAME))) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("方案名称不能重复。", "GroupBookOp_2", "taxc-tcvvt", new Object[0]));
                                return;
                            }
                        }
                    }
                    // 存在方案且组织不能重复
                    fields = "id,status,number,name,orgrow.orgid as orgid,orgrow.orgcode as orgcode,orgrow.orgname as orgname";
                    QFilter q;
                    // With no end date the new plan never ends. It clashes with any plan starting
                    // on or after its start, any bounded plan still running on its start, and any
                    // open-ended plan started on or before it.
                    if (enddate == null) {
                        // 无失效日期：查找与当前开始日期之后区间有交集的方案
                        QFilter startsAfterQ =  new QFilter(FIELD_EFFECTDATE,">=",startdate);
                        QFilter endsAfterQ = new QFilter(FIELD_EFFECTDATE,"<=",startdate);
                        QFilter openEndedQ = new QFilter(FIELD_EFFECTDATE,"<=",startdate);

                        openEndedQ = openEndedQ.and(QFilter.isNull(FIELD_INVALIDDATE));
                        endsAfterQ = endsAfterQ.and(new QFilter(FIELD_INVALIDDATE, ">=", startdate));
                        q = startsAfterQ.or(endsAfterQ).or(openEndedQ);
                    } else {
                        // Bounded plan: the four filters match an existing plan that ends inside
                        // the range, lies wholly inside it, covers it, or starts inside it. For
                        // 2024-03-01 to 2024-06-30, a plan from 2024-01-01 to 2024-12-31 or with no
                        // end matches by covering, and one from 2024-05-01 with no end matches by
                        // starting inside.
                        QFilter endsInsideQ = new QFilter(FIELD_INVALIDDATE,
                                ">=", startdate);
                        endsInsideQ = endsInsideQ.and(new QFilter(FIELD_INVALIDDATE,
                                "<=", enddate));

                        QFilter liesInsideQ = new QFilter(FIELD_EFFECTDATE,
                                ">=", startdate);
                        liesInsideQ = liesInsideQ.and(new QFilter(FIELD_INVALIDDATE,
                                "<=", enddate));

                        QFilter coversQ = new QFilter(FIELD_EFFECTDATE,
                                "<=", startdate);
                        coversQ = coversQ.and(new QFilter(FIELD_INVALIDDATE,
                                ">=", enddate).or(QFilter.isNull(FIELD_INVALIDDATE)));

                        QFilter startsInsideQ = new QFilter(FIELD_EFFECTDATE,">=", startdate);
                        startsInsideQ = startsInsideQ.and(new QFilter(FIELD_EFFECTDATE,"<=", enddate));

                        q = endsInsideQ.or(liesInsideQ).or(coversQ).or(startsInsideQ);
                    }
                    // idFilter is passed with q so the plan being saved never conflicts with its
                    // stored self; each result row is one organisation row of a matching plan,
                    // with its entry columns aliased to orgid, orgcode and orgname.
                    DynamicObjectCollection existsCollection = QueryServiceHelper.query("tcvvt_group_book",fields,
                            new QFilter[] { idFilter,q});
                    Map<String,Map<String,String>> existsMap = new HashMap<>();
                    DataEntityPropertyCollection propertyCollection = null;
                    // All rows share one type, so its properties are read once from the first row.
                    // Every column is copied as a string into a per-row map keyed by property
                    // name. A later row with the same orgid replaces an earlier one, so each
                    // organisation keeps one clashing plan.
                    for (DynamicObject object : existsCollection) {
                        if (propertyCollection == null) {
                            propertyCollection = object.getDynamicObjectType().getProperties();
                        }
                        Map<String,String> map = new HashMap<>();
                        for (IDataEntityProperty property : propertyCollection) {
                            map.put(property.getName(),object.getString(property.getName()));
                        }
                        existsMap.put(object.getString(FIELD_ORGID), map);
                    }
                    DynamicObjectCollection entryList = entity.getDynamicObjectCollection(ENTRYGRID_NAME);
                    List<Map<String,String>> existsList = new ArrayList<>();
                    if(entryList != null) {
                        for (DynamicObject obj: entryList){
                            String orgId = null;
                            Object orgIdObj = obj.get(FIELD_ORGID);
                            // The org field may hold a loaded reference object, whose id is read,
                            // or a plain value read as a string; either way the id is looked up
                            // among the clashing organisations.
                            if(orgIdObj instanceof DynamicObject){
                                DynamicObject org = (DynamicObject)orgIdObj;
                                orgId = org.getString(ID);
                            }else{
                                orgId = obj.getString(FIELD_ORGID);
                            }
                            // Each current row whose organisation clashes adds that plan's row
                            // map, so an organisation listed twice in the entries adds two
                            // entries.
                            Map<String,String> map = existsMap.get(orgId);
                            if(map!=null){
                                existsList.add(map);
                            }
                        }
                    }
                    if(!existsList.isEmpty()) {
                        StringBuilder orgName = new StringBuilder();
                        List<String> planList = new ArrayList<>();
                        // At most three organisation names appear, joined by commas, with distinct
                        // plan names gathered from those same entries. For five clashes the text
                        // is the first three names, then the loaded suffix, 5 and the loaded count
                        // word.
                        int count = 3;
                        for(int i=0;i<count && i<existsList.size();i++){
                            Map<String,String> map = existsList.get(i);
                            if (!"".equals(orgName.toString())) {
                                orgName.append(',');
                            }
                            orgName.append(map.get("orgname"));

                            if(!planList.contains(map.get(FIELD_NAME))){
                                planList.add(map.get(FIELD_NAME));
                            }
                        }
                        if(existsList.size() > count){
                            orgName.append(ResManager.loadKDString("......等","GroupBookOp_3","taxc-tcvvt", new Object[0]));
                            orgName.append(existsList.size());
                            orgName.append(ResManager.loadKDString("个","GroupBookOp_4","taxc-tcvvt", new Object[0]));
                        }
                        // The message fills in the new plan's start and end dates, the
                        // organisation text and the plan names joined by commas.
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前集团方案有效期%1$s至%2$s内，组织“%3$s”在方案“%4$s”中已被配置，请勿重复配置。","GroupBookOp_5","taxc-tcvvt", new Object[0])
                                ,DateUtils.format(startdate),DateUtils.format(enddate),orgName.toString(),String.join(",",planList)
                                ));
                        return;
                    }
                }
            }
        });
    }

}
