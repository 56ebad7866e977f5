/*
 * Sends HTML mail through EmailSender to an in-process SMTP server and inspects what arrives. One
 * server with one user serves all three sends, and received messages build up, so the third send
 * is read at index 2.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.util.web.EmailSender;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import org.junit.Test;

/** GreenMail on port 25, the port EmailSender relies on (binding it needs root). */
public class MailTest {
	@Test
	public void authenticatedHtmlMailArrives() throws Exception {
		// The server knows one user; authenticated sends must match its login.
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@example.com", "sender", "secret"));
		mail.start();
		try {
			EmailSender.send("127.0.0.1", "sender", "secret", "sender@example.com", new String[] {"a@example.com", "b@example.com"},
					"제목 subject", "<b>본문</b>");
			MimeMessage[] got = mail.getReceivedMessages();
			// Two recipients give two delivered copies, one per mailbox, and each copy lists both
			// addresses in TO.
			assertEquals(2, got.length);
			assertEquals("제목 subject", got[0].getSubject());
			assertEquals(2, got[0].getRecipients(Message.RecipientType.TO).length);
			assertTrue(got[0].getContentType().startsWith("text/html"));
			// The HTML body arrives unchanged, Korean text included.
			assertEquals("<b>본문</b>", got[0].getContent());
			// credentials are sent, so a wrong password is refused
			try {
				EmailSender.send("127.0.0.1", "sender", "wrong", "sender@example.com", "a@example.com", "s", "c");
				fail("wrong password accepted");
			} catch (AuthenticationFailedException expected) {
			}
			// This overload takes no user or password, and the server still accepts the message.
			EmailSender.send("127.0.0.1", "sender@example.com", "c@example.com", "plain", "<i>x</i>");
			assertEquals("plain", mail.getReceivedMessages()[2].getSubject());
		} finally {
			mail.stop();
		}
	}
}
