/*
 * Implements the downloader's output stream by passing each call straight to a RandomAccessFile
 * opened read-write.
 */
package com.talvalia.android.agriculture.downloader.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link FileDownloadOutputStream} over a {@link RandomAccessFile}
 */
public class FileDownloadRandomAccessFile implements FileDownloadOutputStream {

    private final RandomAccessFile file;

    public FileDownloadRandomAccessFile(File file) throws IOException {
        // The "rw" mode creates the file when it is absent and keeps existing content until
        // setLength or a write changes it.
        this.file = new RandomAccessFile(file, "rw");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void sync() throws IOException {
        // Syncs through the file descriptor, which forces the system buffers for this file out to
        // the storage device.
        file.getFD().sync();
    }

    @Override
    public void setLength(long newLength) throws IOException {
        file.setLength(newLength);
    }

    @Override
    public void seek(long offset) throws IOException {
        file.seek(offset);
    }
}
