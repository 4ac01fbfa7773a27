// Tax base module stand-in: sends declaration messages to the message queue, which can't be had
// here: the message is recorded with its arguments.
package kd.taxc.bdtaxr.common.mq;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class DeclareMQSender {
    public static void sendMQBeforeDelete(DynamicObject declare, Date skssqq, Date skssqz, String type,
        String operationKey, List<DeclareMQMessageData> beforeDelete) {
        Host.emit("mq", "sendMQBeforeDelete", "sbbid", declare.getPkValue(), "skssqq", skssqq, "skssqz", skssqz,
            "type", type, "operation", operationKey, "beforeDelete", JSON.parse(JSON.toJSONString(beforeDelete)));
    }
}
