package com.elverel.tdfs.filestore;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a filestore node: {@code FileStoreNode <node properties file>}. The context is closed,
 * and every @PreDestroy run, when the JVM shuts down.
 */
public final class FileStoreNode {
    private FileStoreNode() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: FileStoreNode <node properties file>");
            System.exit(2);
        }
        System.setProperty("tdfs.config", args[0]);
        new ClassPathXmlApplicationContext("filestore-node.xml").registerShutdownHook();
    }
}
