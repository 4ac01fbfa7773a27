// Tax base module stand-in: kinds of declaration messages.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DECLARE
}
