// Stand-in for the me.android.tools helpers' Async: a proxy that runs calls ending in an Observer on a background thread.
package me.android.tools.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Async {
	public interface Observer<T> {
		void onResult(T result);

		void onError(Throwable error);
	}

	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Async");
			t.setDaemon(true);
			return t;
		}
	});

	private final Executor resultExecutor;

	/** Results and errors of background calls are delivered through resultExecutor. */
	public Async(Executor resultExecutor) {
		this.resultExecutor = resultExecutor;
	}

	/**
	 * A call whose last argument is an Observer runs on a background thread and returns null (or
	 * zero/false) at once; its result or the thrown cause goes to the observer. Other calls run
	 * directly.
	 */
	public <T> T wrap(Class<T> iface, final T impl) {
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Observer)) {
					try {
						return method.invoke(impl, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
				@SuppressWarnings("unchecked")
				final Observer<Object> observer = (Observer<Object>) args[args.length - 1];
				BACKGROUND.execute(new Runnable() {
					public void run() {
						try {
							final Object result = method.invoke(impl, args);
							resultExecutor.execute(new Runnable() {
								public void run() {
									observer.onResult(result);
								}
							});
						} catch (Throwable t) {
							final Throwable error = t instanceof InvocationTargetException ? t.getCause() : t;
							resultExecutor.execute(new Runnable() {
								public void run() {
									observer.onError(error);
								}
							});
						}
					}
				});
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			}
		}));
	}
}
