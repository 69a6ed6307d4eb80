/*
 * Holds what IMManager keeps of a received binary; readed starts false.
 */
package com.im.model;

/**
 * A binary message received over IM (a friend request).
 */
public class Message {
	public String fromClient;
	public String fileType;
	public boolean readed = false;
}
