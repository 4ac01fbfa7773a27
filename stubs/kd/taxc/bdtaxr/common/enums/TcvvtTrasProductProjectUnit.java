// Tax base module stand-in: the unit of each product project (its access project id).
package kd.taxc.bdtaxr.common.enums;

public enum TcvvtTrasProductProjectUnit {
    OUTPUT(701L, Unit.TEN_THOUSAND_YUAN), EXPORT(702L, Unit.TEN_THOUSAND_YUAN);

    private final long id;
    private final Unit unit;

    TcvvtTrasProductProjectUnit(long id, Unit unit) {
        this.id = id;
        this.unit = unit;
    }

    public long getId() {
        return id;
    }

    public Unit getUnit() {
        return unit;
    }

    public enum Unit {
        TEN_THOUSAND_YUAN("万元");

        private final String description;

        Unit(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
