package proj.core;

import java.util.ArrayList;
import java.util.LinkedList;

import proj.debug.Logger;
import proj.util.Util;

/**
 * Fixed set of worker threads that take queued tasks and call their process(). Tasks may be put
 * before and after start; close stops the workers once their current task returns.
 */
public class ThreadPool<T extends Processible> {

	private final int maxThreads;
	private final Logger logger;
	private final LinkedList<T> queue = new LinkedList<T>();
	private final ArrayList<Thread> workers = new ArrayList<Thread>();
	private boolean closed;

	public ThreadPool(int maxThreads, Logger logger) {
		this.maxThreads = maxThreads;
		this.logger = logger;
	}

	/** Empties the queue and makes the pool usable again. */
	public void init() {
		synchronized (queue) {
			queue.clear();
			closed = false;
		}
	}

	public void put(T task) {
		synchronized (queue) {
			if (closed)
				return;
			queue.add(task);
			queue.notify();
		}
	}

	/** Starts maxThreads workers (at least one). */
	public void start() {
		for (int i = 0; i < Math.max(1, maxThreads); i++)
			addThread();
	}

	/** Starts one more worker. */
	public void addThread() {
		synchronized (queue) {
			if (closed)
				return;
			Thread worker = new Thread(new Worker(), "ThreadPool-worker-" + workers.size());
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
	}

	/** Stops the workers and drops queued tasks; safe to call many times and from a task. */
	public void close() {
		synchronized (queue) {
			if (closed)
				return;
			closed = true;
			queue.clear();
			queue.notifyAll();
		}
		logger.debug("thread pool closed");
	}

	private T take() throws InterruptedException {
		synchronized (queue) {
			while (queue.isEmpty() && !closed)
				queue.wait();
			return closed ? null : queue.removeFirst();
		}
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			try {
				T task;
				while ((task = take()) != null) {
					try {
						task.process();
					} catch (RuntimeException e) {
						logger.error("task " + task + " failed:" + Util.expandException(e));
					}
				}
			} catch (InterruptedException e) {
				logger.warn("worker interrupted:" + e);
			}
		}
	}
}
