package com.draledex.commonlib.util.web;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP 인증에 쓸 사용자와 암호
 */
public class MailServerAuthenticator extends Authenticator {
	private String user;
	private String password;

	public MailServerAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
