package com.ralnoza.androidclient.im.message;

/**
 * 创建客服会话
 */
public class CreateCustomerServiceChat extends Message {
	private long siteId; //站点ID
	private long specialistId; //客服专员ID
	
	public CreateCustomerServiceChat() {
		// No command code is set here; both IDs stay 0 until their setters run.
		super();
	}
	
	/**
	 * @return siteId
	 */
	public long getSiteId() {
		return siteId;
	}
	
	/**
	 * @param siteId 要设置的 siteId
	 */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
	
	/**
	 * @return specialistId
	 */
	public long getSpecialistId() {
		return specialistId;
	}
	
	/**
	 * @param specialistId 要设置的 specialistId
	 */
	public void setSpecialistId(long specialistId) {
		this.specialistId = specialistId;
	}
	
}
