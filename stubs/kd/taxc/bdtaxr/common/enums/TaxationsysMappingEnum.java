// Tax base module stand-in: taxation systems; the mainland one is 1 in tctb_tax_main.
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
