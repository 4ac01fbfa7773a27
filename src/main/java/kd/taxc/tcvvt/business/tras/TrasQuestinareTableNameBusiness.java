/*
 * Contract for building the header captions of the questionnaire table from a declaration date.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.Map;

/**
 * 向问卷表格添加表头
 */
public interface TrasQuestinareTableNameBusiness {
    Map<String,Object> getTrasQuestionareTableHeadBusiness(String sbbDate);
}
