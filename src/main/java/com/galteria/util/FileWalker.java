/*
 * Build a walker with its root, two filters and a listener, then call run once; the walk runs on
 * one daemon thread made in the constructor. A second call to run makes Thread.start throw
 * IllegalThreadStateException, so each walker walks once. cancel can come from any thread: it sets
 * a volatile flag that the walk checks before each entry it looks at, and it may also interrupt
 * the thread. Every listener call runs on the walk thread, so a listener that updates views must
 * post its work to the UI thread.
 */
package com.galteria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Walks a folder tree on a thread of its own, level by level, and hands each file that the file
 * filter accepts to the listener on that thread. It descends into the folders that the folder
 * filter accepts, follows no symbolic link and passes over folders it cannot list, so a walk
 * from "/" ends and shallow folders come first.
 */
public class FileWalker {

    public interface FileFoundListener {
        void onFileFound(File file);
    }

    /** Accepts every file and folder. */
    public static final FileFilter NO_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return true;
        }
    };

    private final File root;
    private final FileFilter fileFilter;
    private final FileFilter folderFilter;
    private final FileFoundListener listener;
    private final Thread thread;
    /**
     * Volatile, so a cancel made on another thread is seen by the walk thread on its next check.
     */
    private volatile boolean cancelled;

    public FileWalker(File root, FileFilter fileFilter, FileFilter folderFilter, FileFoundListener listener) {
        this.root = root;
        this.fileFilter = fileFilter;
        this.folderFilter = folderFilter;
        this.listener = listener;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                walk();
            }
        }, "FileWalker");
        // As a daemon, an unfinished walk does not keep the process from exiting.
        this.thread.setDaemon(true);
    }

    /** Starts the walk and returns at once. */
    public void run() {
        thread.start();
    }

    /** Stops the walk before its next file; mayInterruptIfRunning also interrupts its thread. */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (mayInterruptIfRunning)
            thread.interrupt();
    }

    private void walk() {
        // A first-in, first-out queue makes the walk breadth first: every folder one level down is
        // listed before any folder two levels down.
        ArrayDeque<File> folders = new ArrayDeque<>();
        folders.add(root);
        while (!folders.isEmpty()) {
            File[] children = folders.poll().listFiles();
            // listFiles gives null for a folder that cannot be read, and for a root that is not a
            // folder, so the walk passes over it.
            if (children == null)
                continue;
            for (File child : children) {
                // Checked for every entry, so a cancel takes effect inside a large folder and not
                // only between folders.
                if (cancelled)
                    return;
                if (isSymbolicLink(child))
                    continue;
                if (child.isDirectory()) {
                    if (folderFilter.accept(child))
                        folders.add(child);
                } else if (fileFilter.accept(child)) {
                    listener.onFileFound(child);
                }
            }
        }
    }

    private static boolean isSymbolicLink(File file) {
        try {
            // The walk reached the parent through no link, so only the last name can be one
            return !file.getCanonicalPath().equals(file.getAbsolutePath());
        } catch (IOException e) {
            // A path that cannot be resolved is treated as a link and skipped.
            return true;
        }
    }
}
