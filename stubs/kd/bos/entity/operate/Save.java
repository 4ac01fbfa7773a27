// Host stand-in: an operation of the metadata's type "save".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
