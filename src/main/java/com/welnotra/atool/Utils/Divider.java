package com.welnotra.atool.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Joins the parts of a file that was downloaded in pieces.
 */
public class Divider {

    /**
     * Writes the parts into out one after another, in the order of the list; out is replaced.
     */
    public static void merge(List<File> parts, File out) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            for (File part : parts) {
                Files.copy(part.toPath(), os);
            }
        }
    }
}
