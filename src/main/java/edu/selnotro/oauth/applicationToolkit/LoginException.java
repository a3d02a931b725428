/*
 * Checked exception for failed sign-ins, carrying a message and, optionally, the cause.
 */
package edu.selnotro.oauth.applicationToolkit;

/**
 * 登录失败：和OAuth服务器或API交互失败，或登录用户不一致
 */
public class LoginException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoginException(final String message) {
        super(message);
    }

    public LoginException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
