/*
 * Stand-in for the mail server: every mail is written as a text file into the folder mail/outbox
 * under the server's root directory (the system property server.home, else the working
 * directory), named by the time it was sent and its recipient.
 */
package com.adventnet.mail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailSender {

	private static final Logger LOGGER = Logger.getLogger(MailSender.class.getName());

	public static File send(String to, String subject, String body) throws Exception {
		File outbox = new File(System.getProperty("server.home", System.getProperty("user.dir")), "mail" + File.separator + "outbox");
		outbox.mkdirs();
		File mail = new File(outbox, System.currentTimeMillis() + "-" + to.replaceAll("[^A-Za-z0-9@._-]", "_") + ".txt");
		Files.write(mail.toPath(), ("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		LOGGER.log(Level.INFO, "Mail to {0} written to {1}", new Object[] { to, mail });
		return mail;
	}
}
