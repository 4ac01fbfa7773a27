// Host stand-in: an operation of the metadata's type "donothing".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
