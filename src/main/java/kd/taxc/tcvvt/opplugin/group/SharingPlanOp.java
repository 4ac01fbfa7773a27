/*
 * Checks sharing plan records before the operation saves them. If the creating org is blank, it is
 * set to the root org. Each record must then have a non-empty rule list and a non-empty org list.
 * Rules must not share an access project and must be enabled, of type "public" and on the plan's
 * accounting standard. Shared orgs must be unique, be enabled taxpayers with audited tax main info
 * and a matching standard, and not already appear in another plan, either in the same batch or
 * stored. onPreparePropertys makes createorg available, and onAddValidators registers one
 * anonymous validator that walks dataEntities, often jumping to the next entity with continue
 * after the first failing group of checks.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class SharingPlanOp extends AbstractOperationServicePlugIn {

    /**
     * Resource namespace passed to every ResManager.loadKDString call below, so the message keys
     * SharingPlanOp_0 to SharingPlanOp_12 resolve in this scope.
     */
    private final static String systemType = "taxc-tcvvt";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests createorg so it is loaded with the entities, because validate reads it and may
        // fill it in.
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only validator added; every failure is reported through addErrorMessage against the
        // entity being checked, and no exception is thrown.
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // The plan's accounting standard; each rule's standard is compared with it,
                    // and it feeds the tctb_tax_main and tcvvt_sharingplan filters further down.
                    Long accountstandardId = currentObj.getLong("accountstandard.id");
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
                    // Runs before any validation check, so a blank createorg is replaced by the
                    // root org even on entities that later fail validation.
                    if (StringUtil.isEmpty(currentObj.getString("createorg"))){
                        // default the creating org to the root org
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(OrgUnitServiceHelper.getRootOrgId(), "bos_org");
                        currentObj.set("createorg", dynamicObject);
                    }
                    // An empty rule list gives one error and skips every other check; the org list
                    // is only inspected once at least one rule exists.
                    if (rules.isEmpty()) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("请选择“共享规则范围”。", "SharingPlanOp_0", systemType));
                    } else if (orgs.isEmpty()) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("请选择“共享组织范围”。", "SharingPlanOp_1", systemType));
                    } else {
                        // The rule column is tested on the first row only: a Long means rules hold
                        // bare ids, so their access projects are looked up in tcvvt_accessconfig
                        // instead of read from loaded objects.
                        if (!rules.isEmpty() && rules.get(0).get("rule") instanceof Long) {
                            List<Long> ruleIds = rules.stream().map(o -> o.getLong("rule"))
                                    .collect(Collectors.toList());
                            QFilter qFilter = new QFilter("id", "in", ruleIds);
                            DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_accessconfig",
                                    "id,number,accessproject.id", new QFilter[]{qFilter});
                            // Distinct access projects among the found configs; fewer than the
                            // rule rows means a clash, e.g. rules on projects A, A, B give a set
                            // of 2 against 3 rows.
                            Set<Long> set = collection.stream().map(o -> o.getLong("accessproject.id")).collect(Collectors.toSet());
                            if (rules.size() > set.size()) {
                                StringBuilder info = new StringBuilder();
                                collection.forEach(o -> {
                                    // Set.remove is true only for the first config seen with a
                                    // project, so each later config on the same project adds its
                                    // number; rules R1 and R2 both on project P give "R2 ".
                                    if (!set.remove(o.getLong("accessproject.id"))) {
                                        info.append(o.getString("number")).append(" ");
                                    }
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "存在取数项目相同的取数规则：%1$s。", "SharingPlanOp_2",
                                                systemType), info));
                                // Skips the org checks for this entity once a duplicate project is
                                // reported.
                                continue;
                            }
                        }
                        // Taken when rules are loaded objects; with Long ids this branch is not
                        // entered and validation goes straight to the org checks.
                        if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
                            boolean flag = false;
                            for (DynamicObject rule : rules) {
                                // Each row with no rule or a blank rule number adds its own
                                // message, so two blank rows give two errors before the entity is
                                // skipped.
                                if (rule.get("rule") == null
                                        || StringUtil.isEmpty(rule.getDynamicObject("rule").getString("number"))) {
                                    flag = true;
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("请填写“共享规则编码”。", "SharingPlanOp_3", systemType));
                                }
                            }
                            if (flag) {
                                continue;
                            }

                            // Same duplicate-project test as the id branch, but the project id is
                            // read directly from each loaded rule object.
                            Set<Long> ruleSet = rules.stream().filter(o -> null != o.getDynamicObject("rule")).map(o -> o.getDynamicObject("rule").getLong("accessproject.id")).collect(Collectors.toSet());
                            if (rules.size() > ruleSet.size()) {
                                StringBuilder info = new StringBuilder();
                                rules.forEach(o -> {
                                    // As above, the first row per project is removed from the set
                                    // and every later duplicate contributes its rule.number to the
                                    // message.
                                    if (!ruleSet.remove(o.getDynamicObject("rule").getLong("accessproject.id"))) {
                                        info.append(o.getString("rule.number")).append(" ");
                                    }
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                        "存在取数项目相同的取数规则：%1$s。", "SharingPlanOp_2",
                                                systemType), info));
                                continue;
                            }

                            // Each rule can add up to three errors: enable not "1", ruletype not
                            // "public", or an accounting standard different from the plan's. None
                            // of them skip the org checks that follow.
                            rules.forEach(o -> {
                                if (!StringUtil.equalsIgnoreCase(o.getString("rule.enable"), "1")) {
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("此取数规则未启用", "SharingPlanOp_4", systemType));
                                }
                                if (!StringUtil.equalsIgnoreCase(o.getString("rule.ruletype"), "public")) {
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("只有可分配规则可以共享。", "SharingPlanOp_5", systemType));
                                }
                                if (!accountstandardId.equals(o.getDynamicObject("rule").getLong("accountstandard.id"))) {
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("会计准则或制度不匹配。", "SharingPlanOp_6", systemType));
                                }
                            });
                        }

                        // Org checks run only when the first org value is a loaded object; if orgs
                        // hold bare ids, none of the checks from here down run.
                        if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                            boolean flag = false;
                            for (DynamicObject org : orgs) {
                                if (org.get("org") == null
                                        || StringUtil.isEmpty(org.getDynamicObject("org").getString("number"))) {
                                    flag = true;
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("请填写“组织编码”。", "SharingPlanOp_7", systemType));
                                }
                            }
                            if (flag) {
                                continue;
                            }

                            // Duplicate test by org id; rows O1, O1, O2 give a set of 2 against 3
                            // rows, and the remove loop reports the second O1's number.
                            Set<Long> orgSet = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toSet());

                            if (orgs.size() > orgSet.size()) {
                                StringBuilder info = new StringBuilder();
                                orgs.forEach(o -> {
                                    if (!orgSet.remove(o.getLong("org.id"))) {
                                        info.append(o.getString("org.number")).append(" ");
                                    }
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%1$s存在重复的共享组织：", "SharingPlanOp_8",
                                                systemType), info));
                                continue;
                            }

                            List<Long> orgsList = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                            // The status and istaxpayer filters are OR-ed, so a selected org fails
                            // if its bastax_taxorg record has status other than "1" or istaxpayer
                            // other than "1".
                            QFilter statusQ = new QFilter("status", "!=", "1");
                            QFilter istaxpayerQ = new QFilter("istaxpayer", "!=", "1");
                            QFilter idQ = new QFilter("id", "in", orgsList.toArray());
                            DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "org.number,org.name",
                                    new QFilter[]{statusQ.or(istaxpayerQ), idQ});
                            if (!collection.isEmpty()) {
                                StringBuilder info = new StringBuilder();
                                collection.stream().forEach(o -> {
                                    info.append(o.getString("org.number")).append(" ");
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%1$s：组织禁用或者不是纳税主体", "SharingPlanOp_9",
                                                systemType), info));
                                continue;
                            }

                            // These three filters are only used by the tctb_tax_main query further
                            // down; they are built here from the same org ids.
                            QFilter orgQ = new QFilter("orgid", "in", orgsList.toArray());
                            QFilter accountingstandardsQ = new QFilter("accountingstandards", "!=", accountstandardId);
                            QFilter taxationsysQ = new QFilter("taxationsys.id", "=", 1L);

                            // Every tax main record whose billstatus is not "C" adds its org
                            // number; this error does not continue, so the standard and overlap
                            // checks still run.
                            List<DynamicObject> result = TcvvtTaxOrgCommonBusiness.queryTaxMainInfoByOrgIds(orgsList);
                            StringBuilder message = new StringBuilder();
                            boolean isEnable = true;
                            for (DynamicObject dyo : result) {
                                String enable = dyo.getString("billstatus");
                                String orgNumber = dyo.getString("taxorg.org.number");
                                if (!"C".equalsIgnoreCase(enable)) {
                                    message.append(orgNumber).append(" ");
                                    isEnable = false;
                                }
                            }
                            if (!isEnable) {
                                addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString("%1$s：纳税主体非已审核状态", "SharingPlanOp_12",
                                                        systemType), message));
                            }

                            // Finds tax main records of the selected orgs under taxation system id
                            // 1 whose accountingstandards differ from the plan's; any hit lists
                            // those orgs and skips the overlap check.
                            DynamicObjectCollection taxmain = QueryServiceHelper.query("tctb_tax_main",
                                    "orgid.number,orgid.name", new QFilter[]{orgQ, accountingstandardsQ, taxationsysQ});
                            if (!taxmain.isEmpty()) {
                                StringBuilder info = new StringBuilder();
                                taxmain.stream().forEach(o -> {
                                    info.append(o.getString("orgid.number")).append(" ");
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%1$s：会计准则或制度不匹配。", "SharingPlanOp_10",
                                                systemType), info));
                                continue;
                            }

                            // Org ids from every other entity in the same batch, told apart by
                            // comparing id strings; this catches overlaps between plans saved
                            // together.
                            List<Long> otherOrgList = new ArrayList<>();
                            Arrays.stream(dataEntities).forEach(o -> {
                                DynamicObject obj = o.getDataEntity();
                                if (!StringUtil.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                                    DynamicObjectCollection dynamicObjects = obj.getDynamicObjectCollection("orgentity");
                                    otherOrgList.addAll(dynamicObjects.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList()));
                                }
                            });
                            // Stored plans are queried only when the batch has no overlap, so an
                            // in-batch clash is reported without looking at the database.
                            List<Long> intersection = (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
                            if (intersection.isEmpty()) {
                                // Other stored plans on the same accounting standard whose org
                                // entries include any selected org; each returned row's org id is
                                // added to the overlap list.
                                QFilter idFilter = new QFilter("id", "!=", currentObj.get("id"));
                                QFilter sharedOrgQ = new QFilter("orgentity.org", "in", orgsList);
                                QFilter accountstandardQ = new QFilter("accountstandard", "=", accountstandardId);
                                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvvt_sharingplan",
                                        "id,orgentity.org.id",
                                        new QFilter[]{idFilter,sharedOrgQ,accountstandardQ});
                                dynamicObjectCollection.stream()
                                        .forEach(row -> intersection.add(row.getLong("orgentity.org.id")));
                            }
                            // Only orgs of the current entity are listed, e.g. a stored plan
                            // holding O1 and O3 against a selection of O1 and O2 reports "O1 ".
                            if (!intersection.isEmpty()) {
                                StringBuilder error = new StringBuilder();
                                orgs.stream().forEach(o -> {
                                    if (intersection.contains(o.getLong("org.id"))) {
                                        error.append(o.getString("org.number")).append(" ");
                                    }
                                });
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%1$s：组织已配置共享方案", "SharingPlanOp_11",
                                                systemType), error));
                            }
                        }
                    }

                }
            }
        });
    }
}
