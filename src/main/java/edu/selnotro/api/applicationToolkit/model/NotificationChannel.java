/*
 * Five delivery channels for a notification, written as lowercase constants.
 */
package edu.selnotro.api.applicationToolkit.model;

public enum NotificationChannel {
    web, email, sms, exchange, app
}
