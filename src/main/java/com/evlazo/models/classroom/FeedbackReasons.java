/*
 * Pairs a feedback reason id with its display text.
 */
package com.evlazo.models.classroom;

public class FeedbackReasons {
	public long id;
	public String text;
}
