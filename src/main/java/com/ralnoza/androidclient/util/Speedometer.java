package com.ralnoza.androidclient.util;

/**
 * 速度表
 *
 */
public class Speedometer {
	private long total; //总数量
	private long completed; //完成数量
	private int speed = 0; //传输速率
	private long periodTotal = 0; //刷新速率期间的增量
	private long start = System.currentTimeMillis(); //开始时间(毫秒)
	
	public Speedometer(long total) {
		super();
		this.total = total;
	}
	
	/**
	 * 增加完成数量
	 * @param completed 完成增量
	 * @return
	 */
	public int increase(int completed) {
		this.completed += completed;
		periodTotal += completed;
		long now = System.currentTimeMillis();
		// The first reading comes after 1 s and later ones every 3 s. For example, 300000 units in
		// 3000 ms gives 100000 per second.
		if(now - start >= (speed == 0 ? 1000 : 3000)) {
			speed = (int)(periodTotal * 1000 / (now - start));
			start = now;
			periodTotal = 0;
		}
		return speed;
	}

	/**
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * @return the completed
	 */
	public long getCompleted() {
		return completed;
	}
}
