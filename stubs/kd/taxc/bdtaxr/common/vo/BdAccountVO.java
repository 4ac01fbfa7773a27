// Tax base module stand-in: an account of an org's chart of accounts.
package kd.taxc.bdtaxr.common.vo;

public class BdAccountVO {
}
