/*
 * Holds two static ReentrantLocks, one for lecture downloads and one for attachment downloads,
 * shared class-wide.
 */
package com.evlazo.services;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentRunningDownloads {
	
	private final static ReentrantLock lectureDownloaderLock = new ReentrantLock();
	private final static ReentrantLock attachmentDownloaderLock = new ReentrantLock();

	public CurrentRunningDownloads() {
		super();
	}
	
}
