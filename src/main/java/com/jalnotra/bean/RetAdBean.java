package com.jalnotra.bean;

/**
 * The server's answer to an ad request: its result (1 when it holds an ad) and its message.
 */
public class RetAdBean {
	private Integer result = null;
	private String message = null;

	public RetAdBean(Integer result, String message) {
		this.result = result;
		this.message = message;
	}

	public Integer getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
