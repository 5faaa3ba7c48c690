/*
 * Stand-in for the user's SMTP server (sicherDat mail report): a GreenMail SMTP server on
 * 127.0.0.1 with one account. It prints every mail it receives: sender, recipient, subject, the
 * text parts and the names and sizes of the attachments. Not part of the build.
 *
 * Run: java -cp "$(cat target/test-cp.txt)" stubs/SmtpStandIn.java <port> <user> <password>
 * (target/test-cp.txt: mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt)
 */
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class SmtpStandIn {
	public static void main(String[] a) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(a[0]), "127.0.0.1", "smtp"));
		smtp.setUser(a[1] + "@localhost", a[1], a[2]);
		smtp.start();
		System.out.println("SMTP stand-in on 127.0.0.1:" + a[0] + ", user " + a[1]);
		int seen = 0;
		while (true) {
			smtp.waitForIncomingEmail(3600000L, seen + 1);
			MimeMessage[] mails = smtp.getReceivedMessages();
			for (; seen < mails.length; seen++) {
				MimeMessage m = mails[seen];
				System.out.println("=== mail from " + m.getFrom()[0] + " to " + m.getAllRecipients()[0] + ", subject: "
						+ m.getSubject());
				MimeMultipart parts = (MimeMultipart) m.getContent();
				for (int i = 0; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					System.out.println("--- part " + i + (part.getFileName() == null ? "" : ": " + part.getFileName())
							+ ", " + part.getSize() + " bytes");
					if (part.getFileName() == null)
						System.out.println(new String(part.getInputStream().readAllBytes()));
				}
				System.out.flush();
			}
		}
	}
}
