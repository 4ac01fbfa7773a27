package kd.taxc.tcvvt.common.util.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.engine.EngineTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

/**
 * Runs every engine task for each model, one model at a time, and concatenates the results in
 * model order.
 */
public class TcvvtEngineUtils {
    private static final List<EngineTask<EngineModel, List<DynamicObject>>> ENGINE_TASK_LIST = new ArrayList<>();

    static {
        //设置引擎计算的具体任务列表
        ENGINE_TASK_LIST.add(new TcvvtAccountDataGatherEngine());
    }


    /**
     * All futures for a model are awaited before the next model, because the same task instances
     * are reconfigured with setEngineModel. Each wait is capped at 60 seconds, and a timeout
     * propagates and drops the results gathered so far.
     */
    public static List<DynamicObject> execute(RequestContext context, List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            for (EngineTask<EngineModel, List<DynamicObject>> task : ENGINE_TASK_LIST) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            //取到的结果记录
            for (Future future : futures) {
                List<DynamicObject> result = (List<DynamicObject>) future.get(60, TimeUnit.SECONDS);
                dynamicObjects.addAll(result);
            }
            futures.clear();
        }
        return dynamicObjects;
    }


    /**
     * Same flow as above, but setCtx is never called.
     */
    public static List<DynamicObject> execute(List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {

        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            for (EngineTask<EngineModel, List<DynamicObject>> task : ENGINE_TASK_LIST) {
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            //取到的结果记录
            for (Future future : futures) {
                List<DynamicObject> result = (List<DynamicObject>) future.get(60, TimeUnit.SECONDS);
                dynamicObjects.addAll(result);
            }
            futures.clear();
        }
        return dynamicObjects;
    }
}
