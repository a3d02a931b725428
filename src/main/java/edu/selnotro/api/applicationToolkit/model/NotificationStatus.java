/*
 * Two read states for a notification, matching MailStatus: unread, read.
 */
package edu.selnotro.api.applicationToolkit.model;

public enum NotificationStatus {
	unread, read
}
