// Stand-in for the host's mail service (not the real product): sends nothing, but writes each
// message as one file into a drop folder (system property livesite.mail.dir, default target/mail).
package com.melvaza.livesite.mail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class MailService {
    private final Path dropFolder = Paths.get(System.getProperty("livesite.mail.dir", "target/mail"));

    public void sendHtmlMail(List<String> to, String from, String subject, String html) throws IOException {
        Files.createDirectories(dropFolder);
        String message = "To: " + String.join(", ", to) + "\nFrom: " + from + "\nSubject: " + subject
                + "\nContent-Type: text/html; charset=UTF-8\n\n" + html;
        Files.write(Files.createTempFile(dropFolder, "mail-", ".eml"), message.getBytes(StandardCharsets.UTF_8));
    }
}
