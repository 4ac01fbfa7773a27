/*
 * Runs every engine task in ENGINE_TASK_LIST for each engine model on the shared thread pool and
 * joins their result lists into one list, model by model. The two execute overloads differ only in
 * whether a request context is set on each task before it is submitted.
 */
package kd.taxc.tcvvt.common.util.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.engine.EngineTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

public class TcvvtEngineUtils {
    /**
     * Suppliers rather than instances, so each submission gets a new task; one entry is
     * registered, TcvvtAccountDataGatherEngine.
     */
    private static final List<Supplier<EngineTask<EngineModel, List<DynamicObject>>>> ENGINE_TASK_LIST = new ArrayList<>();

    static {
        //设置引擎计算的具体任务列表
        ENGINE_TASK_LIST.add(TcvvtAccountDataGatherEngine::new);
    }


    /**
     * All futures for a model are awaited before the next model. Each call and model gets new task
     * instances, so concurrent calls never share one. Each wait is capped at 60 seconds, and a
     * timeout propagates and drops the results gathered so far.
     */
    public static List<DynamicObject> execute(RequestContext context, List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {
        // Reused for each model: filled with that model's futures, drained in submission order,
        // then cleared.
        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            for (Supplier<EngineTask<EngineModel, List<DynamicObject>>> taskSupplier : ENGINE_TASK_LIST) {
                EngineTask<EngineModel, List<DynamicObject>> task = taskSupplier.get();
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            //取到的结果记录
            for (Future future : futures) {
                // The raw Future needs this unchecked cast; results are appended in the order the
                // tasks were submitted.
                dynamicObjects.addAll((List<DynamicObject>) future.get(60, TimeUnit.SECONDS));
            }
            futures.clear();
        }
        return dynamicObjects;
    }


    /**
     * Same flow as the context overload, except that no request context is set on the tasks.
     */
    public static List<DynamicObject> execute(List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {

        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            for (Supplier<EngineTask<EngineModel, List<DynamicObject>>> taskSupplier : ENGINE_TASK_LIST) {
                EngineTask<EngineModel, List<DynamicObject>> task = taskSupplier.get();
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            //取到的结果记录
            for (Future future : futures) {
                dynamicObjects.addAll((List<DynamicObject>) future.get(60, TimeUnit.SECONDS));
            }
            futures.clear();
        }
        return dynamicObjects;
    }
}
