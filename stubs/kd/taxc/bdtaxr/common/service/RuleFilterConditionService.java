// Tax base module stand-in: a rule's condition on auxiliary dimensions is left as it is.
package kd.taxc.bdtaxr.common.service;

public class RuleFilterConditionService {
    public static String queryAssgrp(String conditionJson) {
        return conditionJson;
    }
}
