/*
 * Runs a Task's items in parallel through two shared pools. A dispatch job on the 20-thread pool
 * copies the caller's request context, reads the task's items and submits one child per item to
 * the 40-thread pool. It then waits for the children, counts their results, or hands back their
 * futures. Each public method picks one such dispatch job and differs in whether the caller
 * blocks. The service is a singleton reached through getInstance, and both pools are static, so
 * every caller shares them. The context is captured on the caller's thread at submit time and
 * re-installed on dispatch and child threads.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;

/**
 * 提交任务，通过callable
 *
 */
public class ThreadPoolsService {
	private static Log logger = LogFactory.getLog(ThreadPoolsService.class);
	private static ThreadPoolsService threadPoolsService = new ThreadPoolsService();
	/**
	 * Dispatch jobs run here and wait on their children, so up to 20 dispatches can be waiting at
	 * once while their children run on the separate pool below.
	 */
	private static ExecutorService dispatch = ThreadPools.newExecutorService("threadPoolsService-dispatch-tcvvt", 20);// 调度线程池
	/**
	 * Runs the per-item children and single callables, kept apart from the dispatch pool so
	 * children do not queue behind the jobs waiting on them.
	 */
	private static ExecutorService ex = ThreadPools.newExecutorService("threadPoolsService-tcvvt", 40); // 独立线程池

	private ThreadPoolsService() {
	}

	public static ThreadPoolsService getInstance() {
		return threadPoolsService;
	}

	/**
	 * 异步提交任务，返回各子任务结果列表的总条数
	 *
	 * @param call
	 */
	public Future<Integer> submitFutrue(Task call) {
		// The logged time covers only handing the job to the dispatch pool; the returned future
		// completes with the summed list sizes computed by ExecutorTaskInteger.
		long time = System.currentTimeMillis();
		Future<Integer> future = dispatch.submit(new ExecutorTaskInteger(RequestContext.getOrCreate(), ex, call));
        logger.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
		return future;
	}

	/**
	 * 异步提交单个任务，返回其结果
	 *
	 * @param call
	 */
	public Future<Object> submitFutrue(Callable call) {
		long time = System.currentTimeMillis();
		// Same as the Task overload but for one callable, whose result the returned future
		// carries; again the logged time excludes the run itself.
		Future<Object> future = dispatch.submit(new SingleExecutorTask(RequestContext.getOrCreate(), ex, call));
        logger.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
		return future;
	}

	/**
	 * 多列表读取同步等待数据
	 *
	 * @param call
	 * @return
	 */
	public boolean submit(final Task call) {
		long time = System.currentTimeMillis();
		Future<Boolean> future = dispatch.submit(new ExecutorTask(RequestContext.getOrCreate(), ex, call));
		try {
			// A failure or timeout while waiting is logged and thrown to the caller; true means
			// every child finished.
			future.get();
		} catch (Exception e) {
			logger.error("ThreadPoolsService submit", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
        // Unlike the async variants, this duration spans the whole run because get has already
        // returned.
        logger.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
		return true;
	}

	/**
	 * 多列表读取异步消息
	 *
	 * @param call
	 * @return
	 */
	public boolean submitAsync(final Task call) {
		// The future is dropped, so child failures are not seen here and the true result only says
		// the job was queued.
		dispatch.submit(new ExecutorTask(RequestContext.getOrCreate(), ex, call));
		return true;
	}

	/**
	 * 多列表读取异步消息，返回每一个线程的线程池对象
	 *
	 * @param call
	 * @return
	 */
	public List<Future<Object>> submitReturnFuture(final Task call) {
		Future<List<Future<Object>>> future = dispatch.submit(new FutureTask(RequestContext.getOrCreate(), ex, call));
		try {
			// Resolves once every child is submitted, not once each finishes, so the returned
			// futures may still be running. A failure is logged and thrown to the caller.
			return future.get();
		} catch (Exception e) {
			logger.error("ThreadPoolsService submit", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * 异步读取所有的返回值
	 *
	 * @param call
	 * @return
	 */
	public Future<Future<Map<String, Object>>> submitCountFuture(final Task call) {
        // Both log lines run on the caller's thread right after queueing, so they bracket
        // submission, not the task; the outer future yields the inner future of the single run.
        logger.info("线程开始执行:" + Thread.currentThread().getName());
		long time = System.currentTimeMillis();
		final Future<Future<Map<String, Object>>> future = dispatch
				.submit(new ExecutorTaskCount(RequestContext.getOrCreate(), ex, call));
        logger.info("线程结束执行:" + Thread.currentThread().getName());
        logger.info("执行任务花费时间:" + (System.currentTimeMillis() - time));
		return future;
	}

	/**
	 * 统计各子任务返回列表的总条数
	 *
	 */
	static class ExecutorTaskInteger implements Callable<Integer> {
		private RequestContext rc;
		protected ExecutorService ex;
		private Task call;

		public ExecutorTaskInteger(RequestContext rc, ExecutorService ex, Task call) {
			this.ex = ex;
			this.rc = rc;
			this.call = call;
		}

		/**
		 * Waits for children in submission order, each capped at 5000 seconds, casts each result
		 * to a list and sums the sizes, skipping null or empty lists: children returning 3 rows,
		 * an empty list and 2 rows give 5. A timeout or failure of any child ends the call with
		 * that exception, and a non-list result throws ClassCastException.
		 */
		@Override
		@SuppressWarnings({ "rawtypes", "unused" })
		public Integer call() throws Exception {
			RequestContext.copyAndSet(rc);
			List values = call.getValue();
			// An empty item list gives no children, so the count is 0.
			List<Future<Object>> list = new ArrayList<Future<Object>>(values.size());
			for (Object object : values) {
				list.add(ex.submit(call.call(rc, object)));
			}

			Integer size = 0;
			for (Future f : list) {
				List<DynamicObject> resList = (List<DynamicObject>) f.get(5000, TimeUnit.SECONDS);
				if (CollectionUtils.isEmpty(resList)) {
					continue;
				}
				size += resList.size();
			}

			return size;
		}
	}

	/**
	 * 在独立线程池中执行单个任务
	 *
	 */
	static class SingleExecutorTask implements Callable<Object> {
		private RequestContext rc;
		protected ExecutorService ex;
		private Callable call;

		public SingleExecutorTask(RequestContext rc, ExecutorService ex, Callable call) {
			this.ex = ex;
			this.rc = rc;
			this.call = call;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unused" })
		public Object call() throws Exception {
			RequestContext.copyAndSet(rc);
			Future<Object> f = ex.submit(call);

			// The dispatch thread waits until the callable finishes or 5000 seconds pass, passing
			// its result or exception on to the outer future.
			return f.get(5000, TimeUnit.SECONDS);
		}
	}

	/**
	 * 存放同步数据
	 *
	 */
	static class ExecutorTask implements Callable<Boolean> {
		private RequestContext rc;
		protected ExecutorService ex;
		private Task call;

		public ExecutorTask(RequestContext rc, ExecutorService ex, Task call) {
			this.ex = ex;
			this.rc = rc;
			this.call = call;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unused" })
		public Boolean call() throws Exception {
			RequestContext.copyAndSet(rc);
			List values = call.getValue();
			List<Future<Object>> list = new ArrayList<Future<Object>>(values.size());
			for (Object object : values) {
				list.add(ex.submit(call.call(rc, object)));
			}
			// Results are discarded; the loop only waits so the outer future completes after every
			// child, or fails with the first child error met in submission order.
			for (Future f : list) {
				f.get(5000, TimeUnit.SECONDS);
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * 反回所有向量
	 *
	 */
	static class FutureTask<T> implements Callable<List<Future<T>>> {
		private RequestContext rc;
		protected ExecutorService ex;
		private Task<T> call;

		public FutureTask(RequestContext rc, ExecutorService ex, Task<T> call) {
			this.ex = ex;
			this.rc = rc;
			this.call = call;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unused" })
		public List<Future<T>> call() throws Exception {
			RequestContext.copyAndSet(rc);
			List<T> values = call.getValue();
			List<Future<T>> list = new ArrayList<Future<T>>(values.size());
			for (T object : values) {
				list.add(ex.submit(call.call(rc, object)));
			}
			return list;
		}
	}

	/**
	 * 异步值
	 *
	 */
	static class ExecutorTaskCount implements Callable<Future<Map<String, Object>>> {
		private RequestContext rc;
		protected ExecutorService ex;
		private Task call;

		public ExecutorTaskCount(RequestContext rc, ExecutorService ex, Task call) {
			this.ex = ex;
			this.rc = rc;
			this.call = call;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
		public Future<Map<String, Object>> call() throws Exception {
			RequestContext.copyAndSet(rc);
			return ex.submit(call.call(rc, null)); // 仅调用一次任务，参数为空
		}
	}

}
