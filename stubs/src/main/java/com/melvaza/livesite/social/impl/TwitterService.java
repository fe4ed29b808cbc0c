// Stand-in for the host's social posting service (not the real product): posts nothing, but appends
// each post as one line to a file (system property livesite.twitter.file, default target/twitter-posts.txt).
package com.melvaza.livesite.social.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class TwitterService {
    private final Path postFile = Paths.get(System.getProperty("livesite.twitter.file", "target/twitter-posts.txt"));

    public synchronized void post(String text) {
        try {
            if (postFile.getParent() != null) {
                Files.createDirectories(postFile.getParent());
            }
            Files.write(postFile, (text + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
