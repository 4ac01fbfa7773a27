/*
 * Associates seven fixed long IDs with short code names. Each constructor call sets the name and
 * ID once and no setters exist, so lookups by ID or name rely on these literals.
 */
package kd.taxc.tcvvt.common.enums;

public enum TcvvtTrasProductEnum {

	qccpkcl(1907370018383894528l, "qccpkcl"),
	bqcpcl(1907370199259054080l, "bqcpcl"),
	bqcpxl(1907370282331439104l, "bqcpxl"),
	xssr(1907370395208554496l, "xssr"),
	ckxssr(1907370492071804928l, "ckxssr"),
	msxssr(1907370555791677440l, "msxssr"),
	ynse(1907370626348253184l, "ynse");

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	private TcvvtTrasProductEnum(Long id, String name) {
		this.name = name;
		this.id = id;
	}
}
