/*
 * Validates sharing plans before an operation runs. Each plan needs rule rows and organization
 * rows, and no two rules may point at the same access project; rules loaded as objects must also
 * be enabled and of type public. Organizations must be filled in, distinct, enabled taxpayers, and
 * backed by an enabled category entry from queryqhjtCategoryInfoByOrgId. They also must not appear
 * in another plan of the same batch or in a stored plan. A single validator does all of this
 * entity by entity, and blocking problems end an entity's checks with continue, so later checks
 * only see plans that passed earlier ones.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Operation plug-in whose only hook is validator registration; it declares no fields, so all state
 * lives inside onAddValidators.
 */
public class SharngPlanQhOp extends AbstractOperationServicePlugIn {

    /**
     * Creates the per-organization flag cache and adds one anonymous validator that captures it,
     * so the cache is shared by every entity that validator checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        //组织是否为千户集团
        Map<Long, Boolean> isQhMap = new HashMap<>();

        // 添加校验器
        e.getValidators().add(new AbstractValidator() {

            // Each entity is checked on its own rows, except the overlap check, which also reads
            // the organization rows of the other entities in this.dataEntities.
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : this.dataEntities) {

                    // The rule and organization collections below belong to this entity and are
                    // only read, never changed.
                    DynamicObject currentObj = dataEntity.getDataEntity();

                    // 获取所有分配规则
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");

                    // 获取所有的组织信息
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");

                    // An empty rule list ends checking for this entity, so a plan with neither
                    // rules nor organizations gets only this message, not the organization one as
                    // well.
                    if (rules.isEmpty()) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享规则范围”。", "SharngPlanQhOp_0", "taxc-tcvvt"));
                        continue;
                    }

                    if (orgs.isEmpty()) {
                        // Same early exit when rules exist but no organization row does.
                        addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享组织范围”。", "SharngPlanQhOp_1", "taxc-tcvvt"));
                        continue;
                    }


                    //校验同一取数项目下的取数规则是否唯一

                    if (!rules.isEmpty() && rules.get(0).get("rule") instanceof Long) {
                        // 获取所有规则 ID
                        List<Long> ruleIds = rules.stream()
                                .map(o -> o.getLong("rule"))
                                .collect(Collectors.toList());

                        // 构建查询过滤条件
                        QFilter qFilter = new QFilter("id", "in", ruleIds);

                        // 查询对应的取数项目
                        DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_qh_accessconfig", "id,number,accessproject.id", new QFilter[]{qFilter});

                        // 获取所有取数项目的 ID
                        Set<Long> set = collection.stream()
                                .map(o -> o.getLong("accessproject.id"))
                                .collect(Collectors.toSet());

                        // 如果取数规则数量大于去重后的取数项目数量，说明存在重复项
                        if (rules.size() > set.size()) {
                            // Reached when fewer distinct access projects came back than there are
                            // rule rows; this collects the numbers of the extra rules for the
                            // message.
                            StringBuilder info = new StringBuilder();

                            // 遍历查询结果，找到重复的取数项目对应的规则
                            collection.forEach(o -> {
                                // Set.remove returns true only the first time a project id is
                                // seen, so the first rule of each project stays silent and each
                                // later one is listed; e.g. rules A and B on project 5 and C on
                                // project 7, returned in that order, leave just "B " in info.
                                if (!set.remove(o.getLong("accessproject.id"))) {
                                    info.append(o.getString("number")).append(" ");
                                }
                            });

                            // 添加错误信息
                            addErrorMessage(
                                    dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "存在取数项目相同的取数规则：%1$s。",
                                            "SharngPlanQhOp_2", "taxc-tcvvt"), info));
                            // Skips every remaining check for this entity, including the
                            // organization checks.
                            continue;
                        }
                    }

                    /*
                     * 获取所有的分配规则
                     *  1、是否公共规则
                     *  2、是否启用
                     */
                    // 校验同一取数项目下的取数规则是否唯一
                    if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
                        // 校验是否存在未填写的规则
                        boolean flag = false;

                        // 遍历规则集合，检查未填写的情况
                        for (DynamicObject rule : rules) {
                            // Each blank rule row adds its own message, so two blank rows report
                            // twice; the loop does not stop at the first.
                            if (rule.get("rule") == null || StringUtil.isEmpty(rule.getDynamicObject("rule").getString("number"))) {
                                // The flag lets every blank row report before the entity is
                                // skipped.
                                flag = true;
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“共享规则编码”。", "SharngPlanQhOp_3", "taxc-tcvvt"));
                            }
                        }

                        // 如果存在未填写的规则，则跳过当前数据实体
                        if (flag) {
                            // Skipping here keeps rows with no rule object away from the duplicate
                            // scan below, which calls getDynamicObject("rule") without a null
                            // check.
                            continue;
                        }

                        // 提取所有非空规则的对应的取数项目
                        Set<Long> ruleSet = rules.stream()
                                .filter(o -> null != o.getDynamicObject("rule"))
                                .map(o -> o.getDynamicObject("rule").getLong("accessproject.id"))
                                .collect(Collectors.toSet());

                        // 如果规则数量大于去重后的取数项目数量，说明存在重复项
                        if (rules.size() > ruleSet.size()) {
                            // Same counting approach as for rule ids, but the project ids come
                            // from the loaded rule objects instead of a query, so names follow row
                            // order.
                            StringBuilder info = new StringBuilder();

                            // 遍历规则集合，找到重复的取数项目对应的规则
                            rules.forEach(o -> {
                                // The first row of each project removes its id; any later row on
                                // that project fails the removal and its rule number is appended.
                                if (!ruleSet.remove(o.getDynamicObject("rule").getLong("accessproject.id"))) {
                                    info.append(o.getString("rule.number")).append(" ");
                                }
                            });

                            // 添加错误信息
                            addErrorMessage(
                                    dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "存在取数项目相同的取数规则：%1$s。",
                                            "SharngPlanQhOp_2", "taxc-tcvvt"), info));
                            // A duplicate project ends checking for this entity before the enable
                            // and type checks run.
                            continue;
                        }

                        // 验证规则的启用状态和类型
                        rules.forEach(o -> {
                            // 检查规则是否未启用
                            if (!StringUtil.equalsIgnoreCase(o.getString("rule.enable"), "1")) {
                                // Enable must equal "1" ignoring case; each failing row adds the
                                // same message, which names no rule.
                                addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用", "SharngPlanQhOp_4", "taxc-tcvvt"));
                            }
                            // 检查规则类型是否非公共类型
                            if (!StringUtil.equalsIgnoreCase(o.getString("rule.ruletype"), "public")) {
                                // Type must equal "public" ignoring case. Neither this check nor
                                // the enable check uses continue, so organization checks still run
                                // and their errors add to these.
                                addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharngPlanQhOp_5", "taxc-tcvvt"));
                            }
                        });
                    }


                    // 检查所有的组织信息
                    if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                        // 创建一个标志变量，用于表示是否存在未填写的组织
                        boolean hasEmptyOrg = false;

                        // 遍历所有组织信息
                        for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                            // The raw Iterator requires this cast for each row.
                            DynamicObject org = (DynamicObject) iterator.next();

                            // 如果组织信息为空或组织编码为空白字符，则将标志变量设置为true，
                            // 并添加错误提示
                            if (org.get("org") == null || StringUtil.isEmpty(org.getDynamicObject("org").getString("number"))) {
                                // As with blank rules, every empty row reports first, then the
                                // flag keeps the remaining organization checks from running.
                                hasEmptyOrg = true;
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“组织编码”。", "SharngPlanQhOp_6", "taxc-tcvvt"));
                            }
                        }

                        // 如果不存在未填写的组织，则继续执行
                        if (!hasEmptyOrg) {
                            // 获取所有组织ID
                            Set<Long> orgSet = orgs.stream()
                                    .map(o -> o.getLong("org.id"))
                                    .collect(Collectors.toSet());

                            // 如果组织数量大于去重后的数量，说明存在重复组织
                            if (orgs.size() > orgSet.size()) {

                                // 创建一个StringBuilder对象，用于存储错误提示信息
                                StringBuilder info = new StringBuilder();

                                // 遍历所有组织信息，检查是否重复
                                orgs.forEach(o -> {

                                    // 如果该组织ID不存在于set中，则将组织编号添加到info中
                                    if (!orgSet.remove(o.getLong("org.id"))) {
                                        // Only the second and later rows for an organization id
                                        // are listed; e.g. rows X, Y, X give "X " once.
                                        info.append(o.getString("org.number")).append(" ");
                                    }

                                });

                                // 添加错误提示信息到当前数据实体
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("%1$s存在重复的共享组织：", "SharngPlanQhOp_7", "taxc-tcvvt"), info));

                            } else {
                                // 获取所有组织ID
                                List<Long> orgsList = orgs.stream()
                                        .map(o -> o.getLong("org.id"))
                                        .collect(Collectors.toList());
                                //查询禁用或者不是纳税主体的组织
                                QFilter statusQ = new QFilter("status", "!=", "1");
                                // Joined to statusQ with or, so an organization that is disabled,
                                // not a taxpayer, or both will match.
                                QFilter istaxpayerQ = new QFilter("istaxpayer", "!=", "1");
                                QFilter idQ = new QFilter("id", "in", orgsList.toArray());
                                // The two filters in the array are combined with and, which limits
                                // the or condition to this plan's organizations; every row
                                // returned is a failing organization.
                                DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "org.number,org.name", new QFilter[]{statusQ.or(istaxpayerQ), idQ});
                                // A failing organization skips the category and overlap checks for
                                // this entity, since both run only in the else branch.
                                if (!collection.isEmpty()) {
                                    StringBuilder info = new StringBuilder();
                                    collection.stream().forEach(o -> {
                                        info.append(o.getString("org.number")).append(" ");
                                    });
                                    // The message puts the space-separated organization numbers
                                    // before the fixed text.
                                    addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("%1$s：组织禁用或者不是纳税主体", "SharngPlanQhOp_8", "taxc-tcvvt"), info));
                                } else {
                                    //判断组织是否为千户集团
                                    for(Long orgId:orgsList){
                                        // A null entry means this organization has not been
                                        // resolved yet; a cached value avoids repeating the
                                        // category query for an organization already seen in an
                                        // earlier entity.
                                        if(isQhMap.get(orgId)==null){
                                            //是否为千户集团
                                            DynamicObject qhjtCategory = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgId(String.valueOf(orgId));
                                            // A missing category or an empty entry collection
                                            // fails the organization, and nothing is cached, so
                                            // the query runs again if the same organization
                                            // appears in another entity.
                                            if(ObjectUtils.isEmpty(qhjtCategory) || ObjectUtils.isEmpty(qhjtCategory.getDynamicObjectCollection("categoryentryentity"))){
                                                addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为千户集团：", "SharngPlanQhOp_9", "taxc-tcvvt"));
                                            }else{
                                                // Only the first category entry is read, and its
                                                // enable flag decides the result.
                                                DynamicObject categoryEntry = qhjtCategory.getDynamicObjectCollection("categoryentryentity").get(0);
                                                if(!categoryEntry.getBoolean("enable")){
                                                    addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为千户集团：", "SharngPlanQhOp_9", "taxc-tcvvt"));
                                                }
                                                // Both true and false are cached, so a later entity
                                                // with this organization takes the else-if branch
                                                // below instead of querying.
                                                isQhMap.put(orgId,categoryEntry.getBoolean("enable"));
                                            }

                                        }else if(!isQhMap.get(orgId)){
                                            // A cached false reports the same message as a fresh
                                            // failure. These messages name no organization, and
                                            // category failures do not stop the overlap check that
                                            // follows.
                                            addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为千户集团：", "SharngPlanQhOp_9", "taxc-tcvvt"));
                                        }
                                    }
                                    //判断是否存在其它共享方案关联
                                    // 存储所有其它共享方案的组织信息
                                    List<Long> otherOrgList = new ArrayList<>();
                                    // 遍历所有共享方案数据记录
                                    Arrays.stream(this.dataEntities).forEach(o -> {
                                        // 获取当前数据记录的数据实体对象
                                        DynamicObject obj = o.getDataEntity();

                                        // 如果当前数据记录的 ID 与要检查的 ID 不同，则进行下一步判断
                                        if (!StringUtil.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                                            // 获取当前数据记录中分配组织的信息
                                            DynamicObjectCollection dynamicObjects = obj.getDynamicObjectCollection("orgentity");

                                            // 将当前数据记录中分配组织的 ID 添加到 otherOrgList 列表中
                                            otherOrgList.addAll(dynamicObjects.stream()
                                                    .map(row -> row.getLong("org.id"))
                                                    .collect(Collectors.toList()));
                                        }
                                    });

                                    // 计算两个列表的交集
                                    List<Long> intersection = (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
                                    // Stored plans are queried only when the batch itself shows no
                                    // overlap, so a clash inside the batch reports only the
                                    // organizations shared within the batch.
                                    if (intersection.isEmpty()) {

                                        //判断 组织ID是否在已保存的数据中 有相同的ID
                                        // 构造查询条件
                                        QFilter orgQ = new QFilter("orgentity.org", "in", orgsList);
                                        // Excluding this plan's own id stops a re-saved plan from
                                        // clashing with its stored copy.
                                        QFilter idFilter = new QFilter("id", "!=", currentObj.get("id"));
                                        // Organization ids from matching stored plans are appended
                                        // to intersection; only ids that also appear in this
                                        // plan's rows are named below, so extra or repeated ids do
                                        // not change the message.
                                        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvvt_qhjt_sharingplan", "orgentity.org.id", new QFilter[]{idFilter, orgQ});
                                        dynamicObjectCollection.stream().forEach(o -> {
                                            intersection.add(o.getLong("orgentity.org.id"));
                                        });
                                    }
                                    // 如果两个列表有交集，则说明存在重复的组织
                                    if (!intersection.isEmpty()) {

                                        // Collects, in row order, the numbers of this plan's
                                        // organizations whose id is in the overlap.
                                        StringBuilder error = new StringBuilder();

                                        // 遍历当前数据记录中的所有组织信息，如果存在重复的组织 ID，则添加到错误信息中
                                        orgs.stream().forEach(o -> {
                                            // The intersection holds Long values, and contains
                                            // compares them by equals with the boxed row id.
                                            if (intersection.contains(o.getLong("org.id"))) {
                                                error.append(o.getString("org.number")).append(" ");
                                            }
                                        });

                                        // 添加错误信息到数据实体中
                                        addErrorMessage(dataEntity, String.format(
                                                ResManager.loadKDString("%1$s：组织已配置共享方案", "SharngPlanQhOp_10", "taxc-tcvvt"), error));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
