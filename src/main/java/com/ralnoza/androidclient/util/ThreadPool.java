/*
 * Runs queued tasks on daemon threads. All counters and the queue are guarded by the pool's
 * monitor. execute enqueues and wakes a waiter, and runTasks loops taking tasks until an idle
 * timeout retires surplus threads.
 */
package com.ralnoza.androidclient.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * 线程池: 最多同时运行maxThreads个任务, 其余排队; 超过minThreads的空闲线程在空闲idleMillis毫秒后结束(0: 立即结束)
 *
 */
public class ThreadPool {
	private int maxThreads; //最大线程数
	private int minThreads; //最小线程数
	private int idleMillis; //空闲线程保留时间(毫秒)
	private int threadCount = 0; //当前线程数
	private int idleCount = 0; //空闲线程数
	private LinkedList<Task> tasks = new LinkedList<Task>(); //待执行任务
	
	public ThreadPool(int maxThreads, int minThreads, int idleMillis) {
		super();
		this.maxThreads = maxThreads;
		this.minThreads = minThreads;
		this.idleMillis = idleMillis;
	}
	
	/**
	 * 执行任务
	 * @param task
	 */
	public synchronized void execute(Task task) {
		tasks.add(task);
		// Example: with one idle thread and one queued task, no thread is made and the idle thread
		// takes it.
		if(tasks.size()>idleCount && threadCount<maxThreads) { //没有足够的空闲线程,创建新线程
			threadCount++;
			Thread thread = new Thread() {
				public void run() {
					runTasks();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
		// notify wakes one thread blocked in wait below.
		notify();
	}
	
	/**
	 * 线程循环: 取任务并执行, 空闲超时后结束
	 */
	private void runTasks() {
		while(true) {
			Task task;
			synchronized(this) {
				long idleBegin = System.currentTimeMillis();
				while(tasks.isEmpty()) {
					long idleTime = System.currentTimeMillis() - idleBegin;
					if(threadCount>minThreads && idleTime>=idleMillis) { //超出最小线程数,且空闲超时
						threadCount--;
						return;
					}
					idleCount++;
					try {
						// Threads above minThreads wait only the remaining idle time. A wait of 0
						// is unbounded, so threads at the minimum never time out.
						wait(threadCount>minThreads ? idleMillis - idleTime : 0);
					}
					catch(InterruptedException e) {
					}
					idleCount--;
				}
				task = tasks.removeFirst();
			}
			// Tasks run outside the lock so other threads can dequeue meanwhile. Catching
			// Throwable keeps the thread alive.
			try {
				task.process();
			}
			catch(Throwable e) {
				Log.e("ThreadPool", "process", e);
			}
		}
	}
	
	/**
	 * 任务
	 *
	 */
	public static abstract class Task {
		public abstract void process();
	}
}
