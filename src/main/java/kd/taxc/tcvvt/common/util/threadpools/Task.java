/*
 * Base for work split into items: getValue lists the items, executor processes one, and call wraps
 * one item as a Callable that installs the given request context on the pool thread before
 * executor runs.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

/**
 * 异步多线程
 *
 */
public abstract class Task<T> {

	/**
	 * 方法调用，返回值为线程池的线程实体
	 * 
	 * @return
	 */

	public Callable<T> call(final RequestContext rc, final T ex) {
		return () -> {
			RequestContext.copyAndSet(rc); // 执行子线程线程的初始化设置当前用户ID，避免子线程找不到当前用户
			return executor(ex);
		};
	}

	/**
	 * 线程池值获取
	 * 
	 * @return
	 */
	public abstract List<T> getValue();

	/** 执行任务
	 * @param t
	 * @return
	 */
	public abstract T executor(T t);

}
