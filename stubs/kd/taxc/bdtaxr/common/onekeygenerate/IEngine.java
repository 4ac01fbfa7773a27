// Tax base module stand-in: one engine of a one-key generation.
package kd.taxc.bdtaxr.common.onekeygenerate;

public interface IEngine {
}
