package kd.taxc.tcvvt.common.util.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A task of the calculation engine: run on a pool thread for one model, in the caller's context.
 */
public abstract class EngineTask<M, R> implements Callable<R> {

    private RequestContext ctx;
    private M engineModel;

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    public M getEngineModel() {
        return engineModel;
    }

    public abstract R execute();

    @Override
    public R call() {
        if (ctx != null) {
            RequestContext.copyAndSet(ctx);
        }
        return execute();
    }

    /**
     * The rows the sub-tasks returned, in the order of their futures.
     */
    @SuppressWarnings("unchecked")
    protected List<DynamicObject> getFutureList(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<Object> future : futures) {
            rows.addAll((List<DynamicObject>) future.get());
        }
        return rows;
    }
}
