/*
 * Builds a temporary tree with apk files at two depths, a text file, an excluded folder and a
 * symbolic link to a subfolder. It runs FileWalker with a file filter, a folder filter and a
 * callback, then checks which paths were reported and in what order.
 */
package com.galteria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileWalkerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void walksLevelByLevelThroughAcceptedFoldersAndNoLink() throws Exception {
        File root = folder.getRoot();
        File deep = new File(root, "sub/deep");
        deep.mkdirs();
        new File(deep, "c.apk").createNewFile();
        new File(root, "top.apk").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, "skip").mkdir();
        new File(root, "skip/s.apk").createNewFile();
        // The link points at "sub", so following it would report c.apk a second time as
        // "link/deep/c.apk".
        Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "sub").toPath());

        // A copy-on-write list, since the callback may run on other threads.
        List<String> found = new CopyOnWriteArrayList<>();
        new FileWalker(root, f -> f.getName().endsWith(".apk"), f -> !f.getName().equals("skip"),
                f -> found.add(root.toPath().relativize(f.toPath()).toString())).run();
        // Gives that walk time to finish before the list is checked.
        Thread.sleep(500);
        // The top level comes before the deeper file. notes.txt fails the file filter, "skip"
        // fails the folder filter, and the link is not followed.
        assertEquals(Arrays.asList("top.apk", "sub/deep/c.apk"), found);
    }
}
