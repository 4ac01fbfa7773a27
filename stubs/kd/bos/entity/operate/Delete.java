// Host stand-in: an operation of the metadata's type "delete".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
