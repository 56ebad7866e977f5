package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.AssignChecker;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Email 발송유틸
 */
public class EmailSender {

	/**
     * Email 자동 발송 method
     * SMTP 로그인 인증이 필요없는 메일서버에서 사용됨
     *
     * @param host
     * @param from
     * @param to
     * @param subject
     * @param content
     * @throws MessagingException
     */
    public static void send(String host, String from, String to, String subject, String content) throws MessagingException {
        send(host, from, new String[] { to }, subject, content);
    }

    /**
     * Email 자동 발송 method
     * SMTP 로그인 인증이 필요없는 메일서버에서 사용됨
     *
     * @param host
     * @param from
     * @param toList
     * @param subject
     * @param content
     * @throws MessagingException
     */
    public static void send(String host, String from, String[] toList, String subject, String content)
            throws MessagingException {
        // set properties
        Properties props = new Properties();
        props.put("mail.smtp.host", host);

        // set session
        Session session = Session.getInstance(props, null);

        // make message
        Message msg = new MimeMessage(session);

        // set sender & receiver
        InternetAddress fromAddr = new InternetAddress(from);
        msg.setFrom(fromAddr);

        InternetAddress[] toAddrAry = new InternetAddress[toList.length];
        for (int i = 0; i < toList.length; i++) {
            toAddrAry[i] = new InternetAddress(toList[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, toAddrAry);
        msg.setSubject(subject);
        msg.setSentDate(new java.sql.Date(System.currentTimeMillis()));
        msg.setContent(content, "text/html; charset=euc-kr");

        // transport
        Transport.send(msg);
    }

    /**
     * Email 자동 발송 method
     * SMTP 로그인 인증이 필요한 메일서버에서 사용됨
     *
     * @param host
     * @param authUser
     * @param authPassword
     * @param from
     * @param to
     * @param subject
     * @param content
     * @throws MessagingException
     */
    public static void send(String host, String authUser, String authPassword, String from, String to,
            String subject, String content) throws MessagingException {
        send(host, authUser, authPassword, from, new String[] { to }, subject, content);
    }

    /**
     * Email 자동 발송 method
     * SMTP 로그인 인증이 필요한 메일서버에서 사용됨
     *
     * @param host
     * @param authUser
     * @param authPassword
     * @param from
     * @param toList
     * @param subject
     * @param content
     * @throws MessagingException
     */
    public static void send(String host, String authUser, String authPassword, String from, String[] toList,
            String subject, String content) throws MessagingException {
        // set properties
        if (AssignChecker.isEmpty(new String[] { authUser, authPassword })) {
            throw new  RuntimeException("Currupted Auth Info");
        }
        Properties props = new Properties();
        props.put("mail.host", host);
        props.put("mail.smtp.auth", "true");

        // set session
        Session session = Session.getInstance(props, new MailServerAuthenticator(authUser, authPassword));

        // make message
        Message msg = new MimeMessage(session);

        // set sender & receiver
        InternetAddress fromAddr = new InternetAddress(from);
        msg.setFrom(fromAddr);

        InternetAddress[] toAddrAry = new InternetAddress[toList.length];
        for (int i = 0; i < toList.length; i++) {
            toAddrAry[i] = new InternetAddress(toList[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, toAddrAry);
        msg.setSubject(subject);
        msg.setSentDate(new java.sql.Date(System.currentTimeMillis()));
        msg.setContent(content, "text/html; charset=euc-kr");

        // transport
        Transport.send(msg);
    }
}
