package com.talvalia.android.agriculture.downloader.stream;

import java.io.IOException;

/**
 * The interface to appoint the stream which used to write the downloading-data.
 */
public interface FileDownloadOutputStream {

    /**
     * Writes len bytes from the specified byte array
     * starting at offset off to this file output stream.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @throws IOException           If an I/O error occurs.
     */
    void write(final byte[] b, final int off, final int len) throws IOException;

    /**
     * Closes this file output stream and releases any system resources
     * associated with this stream. This file output stream may no longer
     * be used for writing bytes.
     * <p>
     * If this stream has an associated channel then the channel is closed
     * as well.
     *
     * @throws IOException if an I/O error occurs.
     */
    void close() throws IOException;

    /**
     * Flushes this {@code FileOutputStream} and forces any buffered output
     * bytes to be written out.
     *
     * @throws IOException if an I/O error occurs.
     */
    void sync() throws IOException;

    /**
     * Set the length by the file.
     * <p>
     * If the file hasn't be created, we create the new file with {@code newLength} size liability.
     * <p>
     * If the file has been created, we just re-modify it's total size but don't affect the data of
     * the file.
     *
     * @param newLength the new size of the file you wanna set.
     * @throws IOException when we can't create the file, throw this exception.
     */
    void setLength(final long newLength) throws IOException, IllegalAccessException;

    /**
     * Sets the file-pointer offset, measured from the beginning of this
     * file, at which the next read or write occurs.  The offset may be
     * set beyond the end of the file. Setting the offset beyond the end
     * of the file does not change the file length.  The file length will
     * change only by writing after the offset has been set beyond the end
     * of the file.
     *
     * @param offset the offset position, measured in bytes from the
     *               beginning of the file, at which to set the file
     *               pointer.
     * @throws IOException if {@code offset} is less than
     *                     {@code 0} or if an I/O error occurs.
     */
    void seek(final long offset) throws IOException, IllegalAccessException;

}
