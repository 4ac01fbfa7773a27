// Host stand-in: the scheduler and its progress form. dispatch runs the job's task class in-process
// with the job's params (passed as JSON, as the scheduler keeps them), records its progress and
// custom data, then calls the form's close callback with the task info, as the progress form does
// when the task ends.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        Host.emit("job", jobInfo.getName(), "task", jobInfo.getTaskClassname(), "form", view.getFormId());
        AbstractTask task;
        try {
            task = (AbstractTask)Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + jobInfo.getTaskClassname(), e);
        }
        TaskInfo info = new TaskInfo();
        try {
            task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(jobInfo.getParams())));
            info.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            info.setStatus("FAILURE");
            Host.emit("jobFailed", jobInfo.getName(), "error", String.valueOf(e));
        }
        info.setProgress(task.currentProgress());
        info.setData(JSON.toJSONString(task.customData()));
        info.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(info));
        Host.emit("jobEnd", jobInfo.getName(), "status", info.getStatus(), "progress", info.getProgress());
        Forms.callBack(view, closeCallBack, returnData);
    }
}
