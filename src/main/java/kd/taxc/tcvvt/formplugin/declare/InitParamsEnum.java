/*
 * Fills a string map of parameters for a declaration request, choosing by template code which
 * earlier declaration ids to look up. Each constant's buildBizParam first runs setInitParams,
 * which sets the init flag and stores the current and middle ids. It then branches on the sheet
 * nick name (zcfzb, lrb, xjllb, syzqyb) to add the id for the same period last year, for the
 * previous period or for the prior year end. FR0002 and FR0005, and some sheets of FR0003 and
 * FR0004, delegate to FR0001's rules. Lookups go through YbnsrService.queryYbnsr with dates
 * derived from the request's period start and end, and a missing record yields an empty string.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.business.finance.TcvvtInitReportDataBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

public enum InitParamsEnum {

    /**
     * Sheet zcfzb gets the period-dependent lookup of getSbbIdLogic, and lrb and xjllb get the id
     * for the same range one year earlier. Sheet syzqyb gets the getSbbIdLogic lookup only when
     * the request's own template type, not this constant, is FR0001, FR0002 or FR0005. Any other
     * sheet name ends with only the setInitParams keys.
     */
    FR0001("FR0001") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            if ("zcfzb".equalsIgnoreCase(nickSheetName)) {
                getSbbIdLogic(requestModel, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                param.put(PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            } else if ("syzqyb".equalsIgnoreCase(nickSheetName)) {
                String templateType = requestModel.getTemplateType();
                // Tests the request's template type, so when FR0004 delegates syzqyb here the
                // lookup runs only if the request carries one of these three codes; a null
                // template type throws here.
                if (templateType.equalsIgnoreCase("FR0001") || templateType.equalsIgnoreCase("FR0002") || templateType.equalsIgnoreCase("FR0005")) {
                    getSbbIdLogic(requestModel, param);
                }
            }
        }
    },
    FR0002("FR0002") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            // Delegating re-runs setInitParams inside FR0001, which writes the same keys again, so
            // the map ends up as it would under FR0001.
            FR0001.buildBizParam(requestModel, nickSheetName, param);
        }
    },
    FR0003("FR0003") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            if ("zcfzb".equalsIgnoreCase(nickSheetName)) {
                FR0001.buildBizParam(requestModel, nickSheetName, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                // Here lrb and xjllb get the first-period flag and the previous period's id
                // instead of FR0001's same-period-last-year id; sheets other than zcfzb get only
                // the setInitParams keys.
                Boolean firstPeriod = isFirstPeriod(requestModel);
                param.put(IS_FIRST_PERIOD, firstPeriod.toString());
                String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
                param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);
            }
        }
    },
    FR0004("FR0004") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            if ("zcfzb".equalsIgnoreCase(nickSheetName) || "lrb".equalsIgnoreCase(nickSheetName) || "syzqyb".equalsIgnoreCase(nickSheetName)) {
                FR0001.buildBizParam(requestModel, nickSheetName, param);
            }
            // For lrb the same last-year id is stored under two keys: preyearperiodsbbid, written
            // by FR0001, and lrbpreyearperiodsbbid, written here.
            if ("lrb".equalsIgnoreCase(nickSheetName)) {
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                param.put(LRB_PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            }
        }
    },
    FR0005("FR0005") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            FR0001.buildBizParam(requestModel, nickSheetName, param);
        }
    },
    FR0011("FR0011") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            setInitParams(requestModel, param);
            // Unlike FR0001, syzqyb always takes the getSbbIdLogic path here, whatever the
            // request's template type.
            if ("zcfzb".equalsIgnoreCase(nickSheetName) || "syzqyb".equalsIgnoreCase(nickSheetName)) {
                getSbbIdLogic(requestModel, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                param.put(PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            }

        }
    };

    /**
     * Keys under which buildBizParam and its helpers write their results into the parameter map.
     */
    private static final String PRE_YEAR_END_SBBID = "preyearendsbbid";
    private static final String PRE_YEAR_PERIOD_SBBID = "preyearperiodsbbid";
    private static final String LRB_PRE_YEAR_PERIOD_SBBID = "lrbpreyearperiodsbbid";
    private static final String IS_FIRST_PERIOD = "isfirstperiod";
    private static final String HAVE_PRE_YEAR_END_SBBID = "havepreyearendsbbid";
    private static final String PRE_PERIOD_SBBID = "preperiodsbbid";
    private static final String ISINIT = "isInit";
    private static final String CURRENTSBBID = "currentsbbid";
    private static final String MIDDLESBBID = "middlesbbid";

    /**
     * Code that getMethodByType matches exactly; each constant's code equals its name.
     */
    private final String type;

    /**
     * Shifts both ends of the period back one year, e.g. Y-04-01..Y-06-30 becomes
     * (Y-1)-04-01..(Y-1)-06-30, and queries the declaration of the request's template type for
     * that exact range. Returns its id, or an empty string when none exists.
     */
    private static String getSbbidOnSameTimePeriodOfLastYear(DeclareRequestModel requestModel) {
        String preStartData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqq()), -1));
        String preEndData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqz()), -1));
        TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz()));
        Map<String, Object> extendParams = new HashMap<>(1);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), preStartData, preEndData, extendParams);
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    /**
     * Takes the query range from the two dates DateUtils.getPreDate derives from the current start
     * and end, index 0 as the start and index 1 as the end; returns an empty string when no record
     * matches.
     */
    private static String getSbbIdOnLastPeriod(DeclareRequestModel requestModel) {
        Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());
        List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(),
                DateUtils.format(dateList.get(0)), DateUtils.format(dateList.get(1)), Collections.emptyMap());
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    private static Boolean isYearReport(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        return skssqq.endsWith("-01-01") && skssqz.endsWith("-12-31");
    }

    //判断申报所属期起是否为1月1日
    private static Boolean isFirstPeriod(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        // The suffix test runs on the string DateUtils.format produces from the parsed date rather
        // than on the raw request value.
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        return skssqq.endsWith("-01-01");
    }

    /**
     * True only for a period running exactly from -04-01 to -06-30; the years of the two dates are
     * not compared.
     */
    private static Boolean isSecondSeason(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        return skssqq.endsWith("-04-01") && skssqz.endsWith("-06-30");
    }

    /**
     * Keeps the first four characters, the year of a yyyy-MM-dd string, and appends the suffix,
     * e.g. Y-05-01 with -12-31 gives Y-12-31; input shorter than four characters throws.
     */
    private static String getTimeStr(String preStartData, String endStr) {
        return preStartData.substring(0, 4) + endStr;
    }

    InitParamsEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear, case-sensitive search over the codes; returns null for an unknown code, so callers
     * must check for null before calling buildBizParam.
     */
    public static InitParamsEnum getMethodByType(String type) {
        for (InitParamsEnum initParamsEnum : InitParamsEnum.values()) {
            if (initParamsEnum.getType().equals(type)) {
                return initParamsEnum;
            }
        }
        return null;
    }

    public abstract void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param);

    /**
     * Makes up to three attempts and stops at the first hit. The first range is what getPreDate
     * derives from Y-01-01..Y-12-31, with the start year from skssqq and the end year from skssqz.
     * The fallbacks are (Y-1)-10-01..(Y-1)-12-31, then (Y-1)-12-01..(Y-1)-12-31. The id found, or
     * an empty string, is written under preyearendsbbid and is also returned.
     */
    private static String setPreyearendsbbid(DeclareRequestModel requestModel, Map<String, String> param) {
        String preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-01-01");
        String preYearLastMonthEnd = getTimeStr(requestModel.getSkssqz(), "-12-31");
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(preYearLastMonthStrat), DateUtils.stringToDate(preYearLastMonthEnd));
        TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), dateList.get(0),
                dateList.get(1));
        Map<String, Object> extendParams = new HashMap<>(1);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(dateList.get(0)),
                DateUtils.format(dateList.get(1)), extendParams);
        if (prePeriod == null) {
            preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-10-01");
            Date startDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthStrat), -1);
            // For both fallbacks the end stays one year before the skssqz year's -12-31; only the
            // start moves, from October to December.
            Date endDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthEnd), -1);
            prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(),
                    DateUtils.format(startDate), DateUtils.format(endDate), extendParams);
            if (prePeriod == null) {
                preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-12-01");
                startDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthStrat), -1);
                prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(),
                        DateUtils.format(startDate), DateUtils.format(endDate), extendParams);
            }
        }
        param.put(PRE_YEAR_END_SBBID, prePeriod != null ? prePeriod.getString("id") : "");
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    private static String getSecondSeasonYearsbbId(DeclareRequestModel requestModel, Map<String, String> param) {
        DynamicObject prePeriod = getPrePeriod(requestModel);
        param.put(PRE_YEAR_END_SBBID, prePeriod != null ? prePeriod.getString("id") : "");
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    /**
     * Uses the same first range as setPreyearendsbbid, but passes the template found for that
     * range to the query as templateid, or null when no template is found.
     */
    private static DynamicObject getPrePeriod(DeclareRequestModel requestModel) {
        String preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-01-01");
        String preYearLastMonthEnd = getTimeStr(requestModel.getSkssqz(), "-12-31");
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(preYearLastMonthStrat), DateUtils.stringToDate(preYearLastMonthEnd));
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), dateList.get(0), dateList.get(1));
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("templateid", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        return YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(dateList.get(0)),
                DateUtils.format(dateList.get(1)), extendParams);
    }

    /**
     * Always writes isfirstperiod and a false havepreyearendsbbid first. The second-quarter check
     * runs before the first-period check, but no period can meet both, since they need different
     * start suffixes.
     */
    private static void getSbbIdLogic(DeclareRequestModel requestModel, Map<String, String> param) {
        Boolean firstPeriod = isFirstPeriod(requestModel);
        param.put(IS_FIRST_PERIOD, isFirstPeriod(requestModel).toString());
        param.put(HAVE_PRE_YEAR_END_SBBID, Boolean.FALSE.toString());
        Boolean secondSeason = isSecondSeason(requestModel);
        if (secondSeason) {
            //申报所属期为第2季度，取上年年度申报的id
            String secondSeasonSbbId = getSecondSeasonYearsbbId(requestModel, param);
            //判断获取的上年年度申报是否存在
            if (StringUtils.isNotBlank(secondSeasonSbbId)) {
                param.put(HAVE_PRE_YEAR_END_SBBID, Boolean.TRUE.toString());
                param.put(PRE_YEAR_END_SBBID, secondSeasonSbbId);
            } else {//上年年度申报不存在
                // In this case preyearendsbbid keeps the empty string that
                // getSecondSeasonYearsbbId wrote, and the previous period's id is added.
                String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
                param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);
            }
        } else if (firstPeriod) {//首次申报期
            // This branch leaves havepreyearendsbbid false even when setPreyearendsbbid finds an
            // id.
            setPreyearendsbbid(requestModel, param);
        } else {//申报所属月份对应的上期期初期末数
            String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
            param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);
        }
    }

    /**
     * Acts only when a middle id exists for the exact period or the business map's isInit is "1".
     * It then puts isInit=1 and the middle id, plus the id of the declaration for the exact
     * current period when one exists; otherwise the map is left untouched. The isInit value is
     * cast to String, so a value of another type throws ClassCastException.
     */
    private static void setInitParams(DeclareRequestModel requestModel, Map<String, String> param) {
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        String templatetype = requestModel.getTemplateType();
        Long orgId = requestModel.getOrgId();
        Map<String, Object> extendParams = new HashMap<>(1);
        DynamicObject currentsbb = YbnsrService.queryYbnsr(orgId.toString(), templatetype, skssqq, skssqz, extendParams);
        String middlesbbid = TcvvtInitReportDataBusinessImpl.queryMiddlesbbid(orgId, DateUtils.stringToDate(skssqq),
                DateUtils.stringToDate(skssqz),
                templatetype);
        if (!ObjectUtils.isEmpty(middlesbbid) || (!ObjectUtils.isEmpty(requestModel.getBusinessMap().get(ISINIT))
                && "1".equalsIgnoreCase((String) requestModel.getBusinessMap().get(ISINIT)))) {
            param.put(ISINIT, "1");
            if (!ObjectUtils.isEmpty(currentsbb)) {
                String currentsbbid = currentsbb.getString("id");
                param.put(CURRENTSBBID, currentsbbid);
            }
            param.put(MIDDLESBBID, middlesbbid);
        }
    }
}
