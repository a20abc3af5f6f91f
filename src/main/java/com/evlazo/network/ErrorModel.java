package com.evlazo.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend's error body, e.g. {"status":400,"detail":"Validation failed",
 * "errors":{"email":["Email is not valid"]}}. errors maps each field to its messages and is
 * never null, so an answer without field errors gives an empty map.
 */
public class ErrorModel
{
	private int status;
	private String detail;
	private Map<String, List<String>> errors = new HashMap<>();

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getDetail()
	{
		return detail;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public Map<String, List<String>> getErrors()
	{
		return errors;
	}

	public void setErrors(Map<String, List<String>> errors)
	{
		this.errors = errors != null ? errors : new HashMap<String, List<String>>();
	}
}
