package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * Validates sharing plans one by one. A `continue` on a plan skips its remaining checks, but other
 * plans in the batch are still checked.
 */
public class SharngPlanTaxOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 缓存组织是否为重点税源
		Map<Long, String> isTaxMap = new HashMap<>();
		// isTaxMap lives for this registration, so each org's key-tax-source flag is looked up
		// once across all plans in the batch. Orgs with no category info are never cached and get
		// queried again.
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject currentObj = dataEntity.getDataEntity(); // 当前单据
					DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
					DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
					// Only one of the two "empty" messages can appear for a plan, and an empty
					// rule or org entry skips all further checks for it.
					if (rules.isEmpty()) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("请选择“共享规则范围”。", "SharngPlanTaxOp_0", "taxc-tcvvt", new Object[0]));
					} else if (orgs.isEmpty()) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("请选择“共享组织范围”。", "SharngPlanTaxOp_1", "taxc-tcvvt", new Object[0]));
					} else {
						// The "rule" field may hold a raw id (Long) or a loaded object. The first
						// row's type decides which block runs.
						if (!rules.isEmpty() && rules.get(0).get("rule") instanceof Long) {
							// 不能重复
							List<Long> ruleIds = rules.stream().map(row -> row.getLong("rule"))
									.collect(Collectors.toList());
							QFilter qFilter = new QFilter("id", "in", ruleIds);
							DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_tax_accessconfig",
									"id,number,accessproject.id,projectcaliber.id", new QFilter[] { qFilter });
							Set<Long> set = collection.stream().map(row -> row.getLong("accessproject.id"))
									.collect(Collectors.toSet());
							// 取数项目id+口径id
							Set<String> setid = collection.stream().map(
									row -> row.getLong("accessproject.id") + "-" + row.getLong("projectcaliber.id"))
									.collect(Collectors.toSet());
							// Duplicates are keyed by accessproject+caliber. For example, pairs
							// B-2 give a set of 2 against 3 rules. A rule id missing
							// from the query result also makes the sizes differ.
							if (rules.size() > setid.size()) {
								StringBuilder info = new StringBuilder();
								// The first row of each pair removes it from the set, so only the
								// later rows of a duplicate group are named.
								collection.forEach(row -> {
									if (!setid.remove(row.getLong("accessproject.id") + "-"
											+ row.getLong("projectcaliber.id"))) {
										info.append(row.getString("number")).append(" ");
									}
								});
								addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharngPlanTaxOp_2",
												"taxc-tcvvt"),
										info));
								// Skips the org checks for this plan.
								continue;
							}
						}
						if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
							boolean flag = false;
							// 共享规则编码不能为空
							for (DynamicObject rule : rules) {
								// Each empty row adds its own message. The flag then stops the
								// checks below, which would dereference a null rule.
								if (rule.get("rule") == null || StringUtil.isEmpty(rule.getDynamicObject("rule").getString("number"))) {
									flag = true;
									addErrorMessage(dataEntity,
											ResManager.loadKDString("请填写“共享规则编码”。", "SharngPlanTaxOp_3", "taxc-tcvvt", new Object[0]));
								}
							}
							if(flag) continue;
							// Duplicates are keyed by accessproject+caliber, as in the id branch.
							Set<String> ruleSet = rules.stream().filter(row->null != row.getDynamicObject("rule")).map(row -> row.getDynamicObject("rule").getLong("accessproject.id") + "-" + row.getDynamicObject("rule").getLong("projectcaliber.id"))
									.collect(Collectors.toSet());
							if (rules.size() > ruleSet.size()) {
								StringBuilder info = new StringBuilder();
								rules.forEach(row -> {
									// Same removal trick: the first row per project and caliber is not named.
									if (!ruleSet.remove(row.getDynamicObject("rule").getLong("accessproject.id") + "-" + row.getDynamicObject("rule").getLong("projectcaliber.id"))) {
										info.append(row.getString("rule.number")).append(" ");
									}
								});
								addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharngPlanTaxOp_2", "taxc-tcvvt"), info));
								continue;
							}
							// These messages do not stop the org checks that follow.
							rules.forEach(row -> {
								if (!StringUtil.equalsIgnoreCase(row.getString("rule.enable"), "1")) {
									addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用", "SharngPlanTaxOp_4", "taxc-tcvvt"));
								}
								if (!StringUtil.equalsIgnoreCase(row.getString("rule.ruletype"), "public")) {
									addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharngPlanTaxOp_5", "taxc-tcvvt"));
								}
							});
						}
						// 共享组织
						if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
							boolean orgNumFlag = false;
							// 共享组织编码不能为空
							for (DynamicObject row : orgs) {
								if (row.get("org") == null || StringUtil.isEmpty(row.getDynamicObject("org").getString("number"))) {
									orgNumFlag = true;
									addErrorMessage(dataEntity,
											ResManager.loadKDString("请填写“组织编码”。", "SharngPlanTaxOp_6", "taxc-tcvvt", new Object[0]));
								}
							}
							// Duplicate and status checks need every row to have an org.
							if(!orgNumFlag) {
								// 共享组织不能重复
								Set<Long> orgSet = orgs.stream().map(row -> row.getLong("org.id"))
										.collect(Collectors.toSet());
								if (orgs.size() > orgSet.size()) {
									StringBuilder info = new StringBuilder();
									orgs.forEach(row -> {
										if (!orgSet.remove(row.getLong("org.id"))) {
											info.append(row.getString("org.number")).append(" ");
										}
									});
									addErrorMessage(dataEntity,
											String.format(ResManager.loadKDString("%1$s存在重复的共享组织：",
													"SharngPlanTaxOp_7", "taxc-tcvvt"), info));
								} else {
									// 组织为可用状态，且组织为纳税主体
									List<Long> orgsList = orgs.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList());
									// Any org matching (status != 1 OR istaxpayer != 1) among the
									// listed ids fails.
									QFilter statusQ = new QFilter("status", "!=", "1");
									QFilter istaxpayerQ =  new QFilter("istaxpayer", "!=", "1");
									QFilter idQ = new QFilter("id", "in", orgsList.toArray());
									DynamicObjectCollection collection =  QueryServiceHelper.query("bastax_taxorg", "org.number,org.name", new QFilter[] { statusQ.or(istaxpayerQ), idQ});
									if(!collection.isEmpty()) {
										StringBuilder info = new StringBuilder();
										collection.stream().forEach(row -> info.append(row.getString("org.number")).append(" "));
										addErrorMessage(dataEntity,
												String.format(ResManager.loadKDString("%1$s：组织非“可用”状态或者非“纳税主体”。",
														"SharngPlanTaxOp_8", "taxc-tcvvt"), info));
										// Skips the key-tax-source and reuse checks for this plan.
										continue;
									}
									// 是否重点税源
									for (Long orgId : orgsList) {
										// The flag is cached as the string form of "enable", and
										// only "false" is rejected.
										if(isTaxMap.get(orgId) == null) {
											DynamicObject zdsyCategory = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgId(String.valueOf(orgId));
											if(ObjectUtils.isEmpty(zdsyCategory) || ObjectUtils.isEmpty(zdsyCategory.getDynamicObjectCollection("categoryentryentity"))) {
												continue;
											}
											// Only the first category entry is consulted.
											DynamicObject categoryEntry =  zdsyCategory.getDynamicObjectCollection("categoryentryentity").get(0);
											if(categoryEntry.get("enable").toString().equals("false")){
												// The message does not name the org, and it repeats
												// once per failing org.
												addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为重点税源：", "SharngPlanTaxOp_9", "taxc-tcvvt"));
											}
											isTaxMap.put(orgId, categoryEntry.get("enable").toString());
										} else if(isTaxMap.get(orgId).equals("false")){
											addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为重点税源：", "SharngPlanTaxOp_9", "taxc-tcvvt"));
										}
									}
									// 共享组织不能被其他方案引用
									List<Long> otherOrgList = new ArrayList<>();
									// Other plans in the same batch are told apart from this one
									// by the string form of their id.
									Arrays.stream(dataEntities).forEach(entry -> {
										DynamicObject obj = entry.getDataEntity();
										if (!StringUtil.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
											DynamicObjectCollection dynamicObjects = obj
													.getDynamicObjectCollection("orgentity");
											otherOrgList.addAll(dynamicObjects.stream().map(row -> row.getLong("org.id"))
													.collect(Collectors.toList()));
										}
									});
									// The database lookup runs only when no overlap was found
									// within the batch.
									List<Long> intersection =  (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
									if(intersection.isEmpty()) {
										QFilter orgQ = new QFilter("orgentity.org", "in", orgsList);
										// Every other stored sharing plan that holds one of these
										// orgs counts; the plan's own stored copy does not.
										QFilter idFilter = new QFilter("id", "!=", currentObj.get("id"));
										DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvvt_tax_sharingplan","orgentity.org.id", new QFilter[] { idFilter, orgQ });
										dynamicObjectCollection.stream().forEach(row->intersection.add(row.getLong("orgentity.org.id")));
									}
									if(!intersection.isEmpty()) {
										StringBuilder error = new StringBuilder();
										orgs.stream().forEach(row -> {
											if(intersection.contains(row.getLong("org.id"))) {
												error.append(row.getString("org.number")).append(" ");
											}
										});
										addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案",
												"SharngPlanTaxOp_10", "taxc-tcvvt"), error));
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
