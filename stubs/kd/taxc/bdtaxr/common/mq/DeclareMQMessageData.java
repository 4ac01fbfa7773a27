// Tax base module stand-in: one declaration in a declaration message.
package kd.taxc.bdtaxr.common.mq;

public class DeclareMQMessageData {
    private String sbbid;
    private String skssqq;
    private String skssqz;

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }
}
