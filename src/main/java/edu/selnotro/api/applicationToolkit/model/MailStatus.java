/*
 * Two read states for a mail, named in lowercase: unread, read.
 */
package edu.selnotro.api.applicationToolkit.model;

public enum MailStatus {
	unread, read
}
