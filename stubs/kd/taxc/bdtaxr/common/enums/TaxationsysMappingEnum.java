// Tax base module stand-in: taxation systems; CHN is the mainland system (taxationsys 1).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
