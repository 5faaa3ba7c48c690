package org.garnomex.j.uNet;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * A text mail with file attachments, sent through an SMTP server (Jakarta Mail).
 * The host may carry a port, "host:port"; without it port 587 is used with TLS
 * and 25 without. Recipients are separated by commas.
 */
public class Mail {

	private final String smtpHost;
	private final String userName;
	private final String password;
	private final String senderAddress;
	private final String recipientAddresses;
	private final String subject;
	private final StringBuilder text = new StringBuilder();
	private final Vector<String> attachments = new Vector<String>();

	public Mail(String smtpHost, String userName, String password, String senderAddress, String recipientAddresses,
			String subject) {
		this.smtpHost = smtpHost;
		this.userName = userName;
		this.password = password;
		this.senderAddress = senderAddress;
		this.recipientAddresses = recipientAddresses;
		this.subject = subject;
	}

	/**
	 * Add a line to the mail text.
	 */
	public void addLine(String line) {
		text.append(line).append("\n");
	}

	/**
	 * Attach a file.
	 * 
	 * @param filePath the path of the file to attach
	 */
	public void addAttachment(String filePath) {
		attachments.add(filePath);
	}

	/**
	 * Send the mail.
	 * 
	 * @param useTls true to send through an encrypted (STARTTLS) connection only
	 * @return the status text: what was sent, or the error.
	 */
	public String sendMail(boolean useTls) {
		String host = smtpHost;
		String port = useTls ? "587" : "25";
		int colon = smtpHost.lastIndexOf(':');
		if (colon > 0) {
			host = smtpHost.substring(0, colon);
			port = smtpHost.substring(colon + 1);
		}
		Properties p = new Properties();
		p.put("mail.smtp.host", host);
		p.put("mail.smtp.port", port);
		p.put("mail.smtp.auth", Boolean.toString(!userName.isEmpty()));
		p.put("mail.smtp.starttls.enable", Boolean.toString(useTls));
		p.put("mail.smtp.starttls.required", Boolean.toString(useTls));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(p));
			message.setFrom(new InternetAddress(senderAddress));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientAddresses));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text.toString(), "UTF-8");
			content.addBodyPart(textPart);
			for (String filePath : attachments) {
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.attachFile(new File(filePath));
				content.addBodyPart(filePart);
			}
			message.setContent(content);
			Transport.send(message, userName, password);
			return "Mail sent to " + recipientAddresses + " with " + attachments.size() + " attachments.";
		} catch (Exception ex) {
			return "# ERROR. Mail not sent to " + recipientAddresses + " via " + smtpHost + ": " + ex;
		}
	}
}
