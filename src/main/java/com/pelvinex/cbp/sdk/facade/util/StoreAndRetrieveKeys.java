/*
 * Each write replaces the whole file and each read loads it in full. Any IOException, including a
 * read before the first write, is rethrown as an unchecked IllegalStateException that names only
 * the file.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads and writes one file in the app's private files folder.
 */
public class StoreAndRetrieveKeys {

    private final File file;

    public StoreAndRetrieveKeys(Context context, String fileName) {
        // The path is fixed here, under the context's private files folder.
        this.file = new File(context.getFilesDir(), fileName);
    }

    public void writeToFile(byte[] data) {
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file.getName(), e);
        }
    }

    public byte[] readFileToBytes() {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file.getName(), e);
        }
    }
}
