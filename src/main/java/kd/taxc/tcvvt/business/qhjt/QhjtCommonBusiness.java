/*
 * Synchronizes tax organizations into tcvvt_group rows, each linking an organization (nsrmc) to a
 * group (jt_mc) taken from tcvvt_qhjt, and offers small lookups of distinct organization ids and
 * accounting organization names. syncData takes a distributed lock and loads organizations,
 * tax-subject data, existing group rows and per-organization parameters in bulk. It then builds an
 * update list from existing synced rows and an add list from taxpayer organizations that have no
 * row yet. Both lists go through rule checks that compare validity periods against the database
 * and against rows already accepted in the same batch, and the rows that pass are handed to a
 * thread pool for saving. The date helpers treat a null end date as open-ended.
 */
package kd.taxc.tcvvt.business.qhjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvvt.common.constant.OrgConstant;
import kd.taxc.tcvvt.common.util.engine.PartitionSaveTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description:千户集团
 */

public class QhjtCommonBusiness {

    private static final Log logger = LogFactory.getLog(QhjtCommonBusiness.class);

    /**
     * Returns false only when the lock is not obtained; a run that throws is logged and still
     * returns true. The saves are submitted asynchronously, and the lock is released in finally
     * before they finish, so a true result does not mean the rows are stored. When jtMc is given,
     * every row built gets that group; when it is null, each organization's own issyncnszt and
     * jtmc parameters decide its group, or whether it is skipped.
     */
    public static boolean syncData(Long userId, DynamicObject jtMc) {
        DLock lock = DLock.create("syncOrgData2QHJT");
        // getLock guards the unlock in finally, so a run that never acquired the lock does not
        // release one held elsewhere.
        boolean getLock = false;
        try {
            getLock = lock.tryLock();
            if (!getLock) {
                logger.info("同步税务组织至千户集团未获取锁，不执行");
                return false;
            }
            // 纳税人 为空 或 统一社会信用代码为空
            QFilter qFilter = new QFilter("taxpayer", "is null", null).or("taxpayer", "=", "")
                    .or("unifiedsocialcode", "is null", null).or("unifiedsocialcode", "=", "");
            // Organizations lacking a taxpayer or social credit code are kept out of both updates
            // and adds through badOrgIds.
            DynamicObjectCollection badDataList = QueryServiceHelper.query("bastax_taxorg", "org.id,taxpayer,unifiedsocialcode", new QFilter[]{qFilter});
            List<Long> badOrgIds = badDataList.stream().map(m -> m.getLong("org.id")).distinct().collect(Collectors.toList());

            //查询所有集团名称
            DynamicObject[] allJtmcList = BusinessDataServiceHelper.load("tcvvt_qhjt","id,number,groupname",new QFilter[]{});
            // A null merge result removes the key. An id that appears twice is therefore dropped
            // from the map instead of keeping either value. The two tctb_tax_main maps below behave
            // the same way for duplicate org ids.
            Map<Long, DynamicObject> allJtmcListMap = Arrays.stream(allJtmcList).collect(Collectors.toMap(k->k.getLong("id"), v->v, (v1, v2) -> null));
            // The list is empty, never null, on a failed or empty service result, and it is later
            // reduced in place to the ids that still need adding.
            List<Long> orgIds = queryTaxcMainOrgIdByIsTaxpayer();
            logger.info("获取所有状态为可用、税收制度=中国大陆税制下纳税主体=是、且对应纳税主体信息审核状态为已审核的税务组织数量为:{}", CollectionUtils.isEmpty(orgIds) ? 0 : orgIds.size());
            //查询已同步过的数据
            DynamicObject[] groupList = BusinessDataServiceHelper.load("tcvvt_group", MetadataUtil.getAllFieldString("tcvvt_group"), new QFilter[]{new QFilter("tbsx", "=", "1")});
            //查询税收制度为 中国大陆的组织
            DynamicObject[] taxMainList = BusinessDataServiceHelper.load("tctb_tax_main", "orgid,orgid.id,orgid.name,registertime,taxationsys", new QFilter[]{new QFilter("taxationsys", "=", Long.valueOf(1L)).and(new QFilter("orgid.id", "in", orgIds))});
            // This map is built from orgIds before removeAll runs below, so it still covers
            // organizations that already have group rows; getUpdateDynamicObject relies on that to
            // decide whether an existing row should stay valid.
            Map<Long, DynamicObject> suitableTaxMainInfoMap = Arrays.stream(taxMainList).collect(Collectors.toMap(k -> k.getLong("orgid.id"), v -> v, (v1, v2) -> null));
            //大陆下全部信息
            DynamicObject[] allTaxMainList = BusinessDataServiceHelper.load("tctb_tax_main", "orgid,orgid.id,orgid.name,registertime,taxationsys", new QFilter[]{new QFilter("taxationsys", "=", Long.valueOf(1L))});
            List<Long> allOrgIds = Arrays.stream(allTaxMainList).map(m -> m.getLong("orgid.id")).distinct().collect(Collectors.toList());


            //是否自动同步及对应集团名
            Pair<Map<Long, Object>, Map<Long, Object>> sysArgs = null;
            // sysArgs stays null when jtMc is given; the row builders read it only when jtMc is
            // null, so they never see it null.
            if (jtMc == null) {
                // Parameters cover every organization with a mainland tax subject, not only
                // orgIds, so an existing group row whose organization has dropped out of orgIds
                // can still resolve its group in the update path.
                Map<Long, Object> batchIssyncnszt = SystemParamUtil.getAppParameterBatch("tcvvt", "issyncnszt", allOrgIds);
                Map<Long, Object> batchJtmc = SystemParamUtil.getAppParameterBatch("tcvvt", "jtmc", allOrgIds);
                sysArgs = Pair.of(batchIssyncnszt, batchJtmc);
            }
            //实际同步
            Map<Long, DynamicObject> allTaxMainInfoMap = Arrays.stream(allTaxMainList).collect(Collectors.toMap(k -> k.getLong("orgid.id"), v -> v, (v1, v2) -> null));
            // Lambdas need an effectively final reference, hence this copy of sysArgs.
            Pair<Map<Long, Object>, Map<Long, Object>> finalSysArgs = sysArgs;
            // Existing synced rows are refreshed with their parent organization, group and dates;
            // a null from the builder drops the row from the update.
            List<DynamicObject> updateList = checkDyoBeforeSaveOrUpdate(Arrays.stream(groupList).filter(m -> !badOrgIds.contains(m.getLong("nsrmc.id")))
                    .map(m -> getUpdateDynamicObject(allJtmcListMap, suitableTaxMainInfoMap, allTaxMainInfoMap, m, jtMc, finalSysArgs, userId))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            //新增至中间表
            //原表所有组织
            List<Long> groupOrgIds = Arrays.stream(groupList).map(m -> m.getLong("nsrmc.id")).distinct().collect(Collectors.toList());
            //待新增
            orgIds.removeAll(groupOrgIds);
            // groupOrgIds covers only rows matched by the tbsx filter, so an organization whose
            // only rows lack that flag still gets a new row here, which rule three in the checker
            // may then reject if the periods overlap.
            List<DynamicObject> addList = checkDyoBeforeSaveOrUpdate(orgIds.stream()
                    .filter(m -> !badOrgIds.contains(m))
                    .map(m -> getAddDynamicObject(allJtmcListMap, suitableTaxMainInfoMap, jtMc, finalSysArgs, m, userId))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            if (CollectionUtils.isNotEmpty(updateList)) {
                // Updates and adds go to separate tasks, so this method does not fix the order in
                // which they are saved.
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(updateList));
            }
            if (CollectionUtils.isNotEmpty(addList)) {
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(addList));
            }
        } catch (Exception ex) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("同步税务组织出现异常：{}", exceptionStackTraceMessage);
            // Errors are swallowed after logging; callers cannot tell a failed run from a
            // successful one by the return value.
            return true;
        } finally {
            if (getLock) {
                lock.unlock();
            }
        }
        return true;
    }


    /**
     * Returns null, meaning skip, when the organization has no suitable mainland tax subject, when
     * its parameters do not enable sync or name a group, or when the tax subject has no register
     * time. The reassigned jtMc is local to this call, so the next organization starts again from
     * the caller's value.
     */
    private static DynamicObject getAddDynamicObject(Map<Long, DynamicObject> allJtmcListMap, Map<Long, DynamicObject> taxMainInfoMap, Object jtMc, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs, Long orgId, Long userId) {
        DynamicObject tatbMainInfo = taxMainInfoMap.get(orgId);
        //新增数据跳过对应纳税主体未收录的税务组织、且跳过其不适用于自动同步的组织、跳过无映射千户集团的组织
        if (tatbMainInfo == null) {
            return null;
        }
        //默认按单企业单集团同步
        if (jtMc == null) {
            Pair<Boolean, Object> suitableSyncArgs = getSuitableSyncArgs(orgId, sysArgs);
            if (suitableSyncArgs == null || !suitableSyncArgs.getLeft() || suitableSyncArgs.getRight() == null) {
                return null;
            } else {
                //选择了 需要按单企业单集团同步
                jtMc = suitableSyncArgs.getRight();
                if (jtMc instanceof Long) {
                    jtMc = allJtmcListMap.get(Long.parseLong(jtMc.toString()));
                }

            }
        }
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_group"));
        // The first entry among the superiors in the tax view becomes the parent organization;
        // with none, sjnsrmc and ycsjnsrmc stay null.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(OrgConstant.ORG_VIEWTYPE_TAXC, orgId);
        Long parentOrgId = CollectionUtils.isEmpty(superiorOrgs) ? null : superiorOrgs.get(0);
        Date now = new Date();
        Date registerTime = tatbMainInfo.getDate("registertime");
        if (registerTime == null) {
            return null;
        }
        DynamicObject org = tatbMainInfo.getDynamicObject("orgid");
        data.set("number", null);
        data.set("name", null);
        // New rows start at the register time with no end date, enabled, flagged as synced with
        // source sjtb, and with confirmation "1", which rule four in the checker accepts.
        // loginaccount is null, so rule two is skipped for them.
        data.set("status", "C");
        data.set("enable", 1);
        data.set("loginaccount", null);
        data.set("nsrmc", org);
        data.set("username", null);
        data.set("contactno", null);
        data.set("cellphoneno", null);
        data.set("jt_mc", jtMc);
        data.set("sjnsrmc", parentOrgId);
        data.set("quoofreview", "1");
        data.set("startdate", registerTime);
        data.set("enddate", null);
        data.set("tbsx", true);
        data.set("datasource", "sjtb");
        data.set("creator", userId);
        data.set("createtime", now);
        data.set("modifier", userId);
        data.set("modifytime", now);
        data.set("ycsjnsrmc", parentOrgId);
        data.set("ycnsrmc", org);
        return data;
    }

    /**
     * Mutates and returns the loaded row itself, or returns null to leave it out of the update. It
     * requires a mainland tax subject through allTaxMainInfoMap and uses suitableTaxMainInfoMap
     * only to decide whether the row should currently be valid.
     */
    private static DynamicObject getUpdateDynamicObject(Map<Long, DynamicObject> allJtmcListMap, Map<Long, DynamicObject> suitableTaxMainInfoMap, Map<Long, DynamicObject> allTaxMainInfoMap, DynamicObject data, Object jtMc, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs, Long userId) {
        long orgId = data.getLong("nsrmc.id");
        boolean isValid = suitableTaxMainInfoMap.containsKey(orgId);
        Date startdate = data.getDate("startdate");
        Date enddate = data.getDate("enddate");
        // Validity is measured from the stored dates, before startdate is overwritten with the
        // register time below.
        Boolean validOfBd = getValid(startdate, enddate);
        //默认按单企业单集团同步
        if (jtMc == null) {
            Pair<Boolean, Object> suitableSyncArgs = getSuitableSyncArgs(orgId, sysArgs);
            if (suitableSyncArgs == null || !suitableSyncArgs.getLeft() || suitableSyncArgs.getRight() == null) {
                return null;
            } else {
                //选择了 需要按单企业单集团同步
                jtMc = suitableSyncArgs.getRight();
                if (jtMc instanceof Long) {
                    jtMc = allJtmcListMap.get(Long.parseLong(jtMc.toString()));
                }

            }
        }

        if (allTaxMainInfoMap.get(orgId) == null) {
            return null;
        }


        DynamicObject tctbMainInfo = allTaxMainInfoMap.get(orgId);
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(OrgConstant.ORG_VIEWTYPE_TAXC, orgId);
        Long parentOrgId = CollectionUtils.isEmpty(superiorOrgs) ? null : superiorOrgs.get(0);
        Date now = new Date();
        Date registerTime = tctbMainInfo.getDate("registertime");
        if (registerTime == null) {
            return null;
        }
        data.set("nsrmc", data.get("nsrmc"));
        data.set("jt_mc", jtMc);
        data.set("sjnsrmc", parentOrgId);
        data.set("startdate", registerTime);
        //当前有效性与纳税主体适用性不一致时调整有效期
        if (!validOfBd.equals(isValid)) {
            if (isValid) {
                data.set("enddate", null);
            } else {
                Date date = DateUtils.addDay(DateUtils.getDayFirst(new Date()), -1);
                // Keeps startdate no later than enddate, so rule one in the checker passes. If
                // today is day 10, the end becomes day 9, and a register time of day 10 moves the
                // start to day 8.
                if (registerTime.compareTo(date) > 0) {
                    Date newStartDate = DateUtils.addDay(date, -1);
                    data.set("startdate", newStartDate);
                }
                data.set("enddate", date);

            }
        }
        data.set("modifier", userId);
        data.set("modifytime", now);
        data.set("ycsjnsrmc", parentOrgId);
        data.set("ycnsrmc", data.get("nsrmc"));
        return data;
    }

    /**
     * A row is valid when it started by the start of today and has not ended before it. Both
     * comparisons use today's midnight: a start later today counts as not started, while an end at
     * exactly midnight today still counts as valid. Example: start day 3, end null, today day 5
     * gives true; start day 6 gives false.
     */
    private static Boolean getValid(Date startDate, Date endDate) {
        Date now = DateUtils.getDayFirst(new Date());
        if (startDate == null || now.compareTo(startDate) < 0) {
            return false;
        } else {
            return endDate == null || endDate.compareTo(now) >= 0;
        }
    }

    /**
     * description:保存或更新前校验数据，返回通过校验的数据
     */
    private static List<DynamicObject> checkDyoBeforeSaveOrUpdate(List<DynamicObject> dataEntities) {
        // Returns a new list holding only the entities that pass every rule, in input order; an
        // empty or null input gives an empty list. Each accepted entity is also checked against
        // later ones, so the first of two overlapping entities in the batch wins.
        List<DynamicObject> entityList = new ArrayList<>(12);
        if (CollectionUtils.isEmpty(dataEntities)) {
            return entityList;
        }
        //“组织状态”为禁用，或非纳税人的组织，新增时跳过这些组织
        List<Long> disabledOrgIds = getDisabledOrgList();
        for (DynamicObject entity : dataEntities) {
            Long id = entity.getLong("id");
            Date startdate = entity.getDate("startdate");
            Date enddate = entity.getDate("enddate");
            String datasource = entity.getString("datasource");
            // A row found by id marks the entity as an update. It is then left out of its own
            // duplicate searches and is exempt from the disabled-organization rules. Each entity
            // costs this lookup plus one or two more queries.
            DynamicObject dataFromDb = QueryServiceHelper.queryOne("tcvvt_group", "nsrmc.id", new QFilter[]{new QFilter("id", "=", entity.get("id"))});
            //规则一   有效期起止时间检查
            if (enddate != null && startdate.compareTo(enddate) > 0) {
                logger.info("有效期起不能晚于有效期止");
                continue;
            }
            //规则二   企业账号检查
            String loginaccount = entity.getString("loginaccount");
            if (StringUtils.isNotEmpty(loginaccount)) {
                //查询企业账号
                QFilter filter = new QFilter("loginaccount", "=", loginaccount);
                //已存在的数据排除自身
                if (dataFromDb != null) {
                    QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                    filter.and(idFilter);
                }
                // Database rows with the same account are combined with same-account entities
                // accepted earlier in this batch that have a different id; any overlapping
                // validity period rejects the entity.
                DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,loginaccount", new QFilter[]{filter});
                List<DynamicObject> sameLoginaccountDyoList = entityList.stream().filter(dynamicObject -> loginaccount.equals(dynamicObject.getString("loginaccount")) && !dynamicObject.get("id").equals(id)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(sameLoginaccountDyoList)) {
                    dyoList.addAll(sameLoginaccountDyoList);
                }
                if (check(dyoList, startdate, enddate)) {
                    logger.info("有效期内已存在相同的企业登录账号，请修改");
                    continue;
                }
            }
            //规则三   纳税人名称检查
            Long nsrmcId = entity.getLong("nsrmc.id");
            QFilter filter = new QFilter("nsrmc", "=", entity.get("nsrmc.id"));
            //已存在的数据排除自身
            if (dataFromDb != null) {
                QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                filter.and(idFilter);
            }
            DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,nsrmc", new QFilter[]{filter});
            // Same overlap test as rule two, keyed by taxpayer organization, so one organization
            // cannot hold two group rows with overlapping periods.
            List<DynamicObject> sameNsrmcDyoList = entityList.stream().filter(dynamicObject -> nsrmcId.compareTo(dynamicObject.getLong("nsrmc.id")) == 0 && !dynamicObject.get("id").equals(id)).collect(Collectors.toList());
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(sameNsrmcDyoList)) {
                dyoList.addAll(sameNsrmcDyoList);
            }
            if (check(dyoList, startdate, enddate)) {
                logger.info("有效期内已存在相同的纳税人名称，请修改");
                continue;
            }
            //规则四   企业集团确认情况检查
            String quoofreview = entity.getString("quoofreview");
            // Only the strings "1" and "0" pass; null or any other value rejects the entity.
            if (!"1".equals(quoofreview) && !"0".equals(quoofreview)) {
                logger.info("请输入企业集团确认情况");
                continue;
            }
            //规则五   禁用/非纳税人的税务组织
            if (disabledOrgIds.contains(nsrmcId) && dataFromDb == null) {
                logger.info("该纳税人名称组织不可用");
                continue;
            }
            // The same check applied to the parent organization read through sjnsrmc.
            Long sjnsrmcid = entity.getLong("sjnsrmc.id");
            if (disabledOrgIds.contains(sjnsrmcid) && dataFromDb == null) {
                logger.info("该上级企业名称组织不可用");
                continue;
            }
            // Rows created by synchronization must keep the taxpayer organization stored in the
            // database; an update that changed nsrmc is dropped.
            if ("sjtb".equals(datasource) && dataFromDb != null) {
                if (nsrmcId.longValue() != dataFromDb.getLong("nsrmc.id")) {
                    logger.info("数据同步类型的数据不能修改税务组织");
                    continue;
                }
            }
            entityList.add(entity);
        }
        return entityList;
    }

    /**
     * Collects the org ids of tax organizations that match either filter. An org can appear twice,
     * which does not affect the contains checks in the checker.
     */
    private static List<Long> getDisabledOrgList() {
        //组织状态禁用
        QFilter statusFilter = new QFilter("status", "=", "3");
        //非纳税人
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid",
                new QFilter[]{statusFilter.or(nsQFilter)});
        return collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
    }

    /**
     * Turns a missing, failed or empty service result into a new empty list, so callers always
     * receive a list.
     */
    private static List<Long> queryTaxcMainOrgIdByIsTaxpayer() {
        TaxResult<List<Long>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer();
        if (ObjectUtils.isEmpty(taxResult) || !taxResult.isSuccess() || ObjectUtils.isEmpty(taxResult.getData())) {
            return new ArrayList<>();
        }
        return taxResult.getData();
    }

    /**
     * The flag must be a Boolean. The group must be either a DynamicObject, kept as is, or a
     * HashMap whose id is parsed into a Long; for example, id "42" becomes 42L for lookup among
     * the tcvvt_qhjt rows. Any missing, null or other-typed value yields null. A false flag still
     * returns a pair, which callers reject through getLeft. sysArgs must not be null.
     */
    private static Pair<Boolean, Object> getSuitableSyncArgs(Long orgId, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs) {
        final Map<Long, Object> left = sysArgs.getLeft();
        final Map<Long, Object> right = sysArgs.getRight();
        if (!left.containsKey(orgId) || left.get(orgId) == null) {
            return null;
        }
        if (!right.containsKey(orgId) || right.get(orgId) == null) {
            return null;
        }
        final Object issyncnszt = left.get(orgId);
        final Object jtmc = right.get(orgId);
        Boolean leftValue = null;
        //可以是id或dyo
        Object rightValue = null;
        if (issyncnszt instanceof Boolean) {
            leftValue = (Boolean) issyncnszt;
        }
        if (jtmc instanceof DynamicObject) {
            rightValue = jtmc;
        } else if (jtmc instanceof HashMap) {
            Map jtmcMap = (Map) jtmc;
            if (MapUtils.isNotEmpty(jtmcMap)) {
                final Object idStr = jtmcMap.get("id");
                if (idStr != null) {
                    rightValue = Long.parseLong(idStr.toString());
                }
            }
        }
        if (leftValue == null || rightValue == null) {
            return null;
        }
        return Pair.of(leftValue, rightValue);
    }

    /**
     * True as soon as any row's period overlaps the input period; an empty or null collection
     * gives false.
     */
    private static boolean check(DynamicObjectCollection dynamicObjects, Date startDateInput, Date endDateInput) {
        if (org.apache.commons.collections.CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            //检测有效期内是否已存在相同数据
            if (chekcInterDate(startdate, enddate, startDateInput, endDateInput)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @description 判断时间段是否有交集
     */
    private static boolean chekcInterDate(Date startDate, Date endDate, Date startDateInput, Date endDateInput) {
        // Bounds are inclusive, and a null end is open-ended. Example using day numbers: an
        // existing period from 10 with no end and an input from 5 to 9 gives false, while an input
        // from 5 to 10 gives true. Two open-ended periods always overlap.
        if (endDate == null) {
            return endDateInput == null || endDateInput.compareTo(startDate) >= 0;
        } else if (endDateInput == null) {
            // The existing period is closed and the input is open, so they overlap when the input
            // starts on or before the existing end.
            return startDateInput.compareTo(endDate) <= 0;
        } else {
            return startDateInput.compareTo(endDate) <= 0 && endDateInput.compareTo(startDate) >= 0;
        }
    }

    /**
     * @description 根据过滤条件查询去重后的组织id
     */
    public static List<Long> queryOrgCountByAccountSetIds(QFilter filter) {
        // The result is never null. The three queryOrgCount methods below behave the same way,
        // each returning an empty list when nothing matches.
        DynamicObjectCollection count = QueryServiceHelper.query("tcvvt_clique_accountset", "distinct(org) as org", new QFilter[]{filter});
        // Each row of the distinct query adds one org id, so the list has no repeats.
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(count)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : count) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }


    /**
     * Same collection as queryOrgCountByAccountSetIds, but over tcvvt_clique_account and taking a
     * ready filter array.
     */
    public static List<Long> queryOrgCountBySubjectIds(QFilter[] filter) {
        DynamicObjectCollection count = QueryServiceHelper.query("tcvvt_clique_account", "distinct(org) as org", filter);
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(count)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : count) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * Same collection over tcvvt_clique_qcye, with a single filter.
     */
    public static List<Long> queryOrgCountByQcyeSetIds(QFilter filter) {
        DynamicObjectCollection count = QueryServiceHelper.query("tcvvt_clique_qcye", "distinct(org) as org", new QFilter[]{filter});
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(count)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : count) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * Same collection over tcvvt_voucher, with a filter array.
     */
    public static List<Long> queryOrgCountByVoucherSetIds(QFilter[] filter) {
        DynamicObjectCollection count = QueryServiceHelper.query("tcvvt_voucher", "distinct(org) as org", filter);
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(count)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : count) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * Maps organization id, as a string, to name for organizations found in view "10". A failed or
     * empty result gives an empty map, and ids that are not found are simply absent.
     */
    public static Map<String, String> queryAccountingOrgByIds(List<Long> orgIds) {
        Map<String, String> orgMap = new HashMap<>();
        TaxResult<DynamicObject[]> result = ViewDataServiceHelper.queryOrgUnitByOrgIdsAndViewNumber(orgIds, "10");
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(result) && !org.apache.commons.lang3.ObjectUtils.isEmpty(result.getData())) {
            DynamicObject[] data = result.getData();
            for (DynamicObject datum : data) {
                orgMap.put(datum.getString("id"), datum.getString("name"));
            }
        }
        return orgMap;
    }

}
