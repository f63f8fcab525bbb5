package com.talleria.rbtpicker.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Utility class for Stream IO operations. Also supports GZIP decompressing.
 */
public abstract class IoUtils {

    /**
     * Buffer size used by every overload that takes no bufferSize argument.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * InputStream for reading GZIPed streams. Reads two bytes from the stream
     * and checks GZIP header bytes. If header exists, means the stream is GZIPed
     * and delegates stream to GZIP Input Stream wrapper.
     *
     * @param in Stream
     * @return GZIP decoding stream if the stream is GZIPed, otherwise the original stream
     * @throws IOException If an I/O exception occurs
     */
    public static InputStream gzipAwareInputStream(InputStream in) throws IOException {

        // Capacity 2 lets both peeked bytes be pushed back, so the caller still sees the stream
        // from its first byte.
        PushbackInputStream pb = new PushbackInputStream(in, 2); //we need a pushbackstream to look ahead
        InputStream inputStream = pb;

        // read() returns -1 at end of stream. An empty stream skips all checks and comes back as
        // the pushback stream with nothing unread.
        int firstByte = pb.read();

        // A stream of exactly one byte goes to the else branch below and only that byte is pushed
        // back.
        if (firstByte >= 0 && firstByte <= 255) { //proceed only if we really read a byte
            int secondByte = pb.read();

            if (secondByte >= 0 && secondByte <= 255) { //proceed only if we really read a byte
                // Pushback is last-in-first-out, so the second byte goes back before the first to
                // keep the original order.
                pb.unread(secondByte); //put it back
                pb.unread(firstByte); //put it back
                // GZIP_MAGIC is stored little-endian: a first byte 0x1f and second byte 0x8b
                // combine as 0x1f | 0x8b00 = 0x8b1f.
                int bts = (firstByte & 0xFF) | ((secondByte << 8) & 0xFF00);
                if (bts == GZIPInputStream.GZIP_MAGIC) {
                    //now the tricky part. New BufferedInputStream has a buffer of its own and could read many bytes
                    //from the original input stream. however, we need that. we need it only when it's broken ;-)
                    //therefore mark the stream with a big enough read limit and reset in case of failure
                    BufferedInputStream bi = new BufferedInputStream(inputStream, 500);
                    // The mark has to be set before GZIPInputStream is built, because its
                    // constructor reads and checks the header at once. A bad header therefore
                    // fails here, not at the first read.
                    try {
                        // The limit matches the 500-byte buffer. reset() can only rewind while no
                        // more than that has been read since the mark.
                        bi.mark(500);
                        inputStream = new GZIPInputStream(bi);
                    } catch (Exception ioe) {
                        try {
                            // This rewinds to the first byte, so the caller gets the raw bytes,
                            // buffered, as if no GZIP attempt was made. If the mark is no longer
                            // valid, reset fails and the failure is rethrown as an IOException.
                            bi.reset(); //original stream stays unmodified
                            inputStream = bi;
                        } catch (Throwable cause) {
                            throw new IOException(cause);
                        }
                    }
                }
            } else {
                pb.unread(firstByte); //put it back
            }
        }
        // This may be the pushback stream, the rewound buffered stream or a GZIP stream. Bytes
        // have already been taken from in, so callers must read from the returned stream, not from
        // in.
        return inputStream;
    }

    /**
     * Reads bytes from input stream and writes to output stream. default buffer
     * size is 4096 and connections are left open.
     *
     * @param is Input stream
     * @param os Output stream
     * @return CopyStreamResult Results of stream copy operation.
     * @throws IOException If an I/O exception occurs.
     */
    public static CopyStreamResult copyStream(InputStream is, OutputStream os) throws IOException {

        // getOrThrow turns an error result into an IOException. Both streams are left open.
        return copyStream(is, os, DEFAULT_BUFFER_SIZE, false, false).getOrThrow();
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size. connections are left open.
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @return CopyStreamResult Results of stream copy operation.
     * @throws IOException If an I/O exception occurs
     */
    public static CopyStreamResult copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {

        return copyStream(is, os, bufferSize, false, false).getOrThrow();
    }

    /**
     * Reads bytes from input stream and writes to output stream. default buffer
     * size is 4096 and connections are left open.
     *
     * @param is Input stream
     * @param os Output stream
     * @return CopyStreamResult Results of stream copy operation.
     */
    public static CopyStreamResult copyStreamSilently(InputStream is, OutputStream os) {

        // Copy failures come back in the result instead of being thrown, so callers must check
        // isError(). Argument checks can still throw IllegalArgumentException.
        return copyStream(is, os, DEFAULT_BUFFER_SIZE, false, false);
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size. connections are left open.
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @return CopyStreamResult Results of stream copy operation.
     */
    public static CopyStreamResult copyStreamSilently(InputStream is, OutputStream os, int bufferSize) {

        return copyStream(is, os, bufferSize, false, false);
    }

    /**
     * Reads bytes from input stream and writes to output stream. default buffer
     * size is 4096.
     *
     * @param is Input stream
     * @param os Output stream
     * @return CopyStreamResult Results of stream copy operation.
     * @throws IOException If an I/O exception occurs.
     */
    public static CopyStreamResult copyAndCloseStream(InputStream is, OutputStream os) throws IOException {

        return copyStream(is, os, DEFAULT_BUFFER_SIZE, true, true).getOrThrow();
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @return CopyStreamResult Results of stream copy operation.
     * @throws IOException If an I/O exception occurs
     */
    public static CopyStreamResult copyAndCloseStream(InputStream is, OutputStream os, int bufferSize) throws IOException {

        return copyStream(is, os, bufferSize, true, true).getOrThrow();
    }

    /**
     * Reads bytes from input stream and writes to output stream. default buffer
     * size is 4096.
     *
     * @param is Input stream
     * @param os Output stream
     * @return CopyStreamResult Results of stream copy operation.
     */
    public static CopyStreamResult copyAndCloseStreamSilently(InputStream is, OutputStream os) {

        return copyStream(is, os, DEFAULT_BUFFER_SIZE, true, true);
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @return CopyStreamResult Results of stream copy operation.
     */
    public static CopyStreamResult copyAndCloseStreamSilently(InputStream is, OutputStream os, int bufferSize) {

        return copyStream(is, os, bufferSize, true, true);
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size and close streams.
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @param closeInputStream If true, closes input stream after copy
     * operation.
     * @param closeOutputStream If true, closes output stream after copy
     * operation.
     * @return CopyStreamResult Results of stream copy operation.
     * @throws IOException If an I/O exception occurs
     */
    public static CopyStreamResult copyAndCloseStream(InputStream is, OutputStream os, int bufferSize,
            boolean closeInputStream, boolean closeOutputStream) throws IOException {

        return copyStream(is, os, bufferSize, closeInputStream, closeOutputStream).getOrThrow();
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size and close streams.
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @param closeInputStream If true, closes input stream after copy
     * operation.
     * @param closeOutputStream If true, closes output stream after copy
     * operation.
     * @return CopyStreamResult Results of stream copy operation.
     */
    public static CopyStreamResult copyAndCloseStreamSilently(InputStream is, OutputStream os, int bufferSize,
            boolean closeInputStream, boolean closeOutputStream) {

        return copyStream(is, os, bufferSize, closeInputStream, closeOutputStream);
    }

    /**
     * Reads bytes from input stream and writes to output stream. Also expects
     * copy buffer size and close streams.
     *
     * @param is Input stream
     * @param os Output stream
     * @param bufferSize Buffer size used for copying bytes from input stream to
     * output stream
     * @param closeInputStream If true, closes input stream after copy
     * operation.
     * @param closeOutputStream If true, closes output stream after copy
     * operation.
     * @return CopyStreamResult Results of stream copy operation.
     */
    private static CopyStreamResult copyStream(InputStream is, OutputStream os, int bufferSize, boolean closeInputStream,
            boolean closeOutputStream) {

        // These checks run before any stream is read or closed, even for the close and silent
        // variants.
        if (is == null) {
            throw new IllegalArgumentException("in cannot be null.");
        }
        if (os == null) {
            throw new IllegalArgumentException("out cannot be null.");
        }
        if (bufferSize < 1) {
            throw new IllegalArgumentException("bufferSize must be greater than zero.");
        }

        byte[] buffer = new byte[bufferSize];

        // The counters are int, so a copy longer than Integer.MAX_VALUE bytes wraps to a negative
        // count.
        int copiedBytes = 0;
        int bytesToCopy = 0;

        try {
            // available() is only an estimate. It can be 0 for a non-empty stream and stays 0 if
            // it throws. It is reported as total and never limits the copy.
            bytesToCopy = is.available();
        } catch (Throwable e) {
        }

        boolean error = false;
        boolean cancelled = false;
        Throwable cause = null;

        try {

            int bytesRead;
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {

                os.write(buffer, 0, bytesRead);
                copiedBytes += bytesRead;

            }

        } catch (Throwable e) {
            // Any Throwable, including Errors, is captured into the result instead of propagating.
            error = true;
            cause = e;

            // The same streams are closed again below. closeSilently swallows any exception from
            // that second close.
            if (closeInputStream) {
                closeSilently(is);
            }

            if (closeOutputStream) {
                closeSilently(os);
            }
        }

        try {
            // The output is flushed and then closed, even after an error. After a clean copy a
            // failed flush or close is the error, as the data may not have been written.
            os.flush();
            if (closeOutputStream) {
                os.close();
            }
        } catch (Throwable e) {
            if (!error) {
                error = true;
                cause = e;
            }
        }

        if (closeInputStream) {
            closeSilently(is);
        }

        if (closeOutputStream) {
            closeSilently(os);
        }

        // cancelled is never set in this method, so completed is always just !error.
        boolean completed = !cancelled && !error;

        return new CopyStreamResult(copiedBytes, bytesToCopy, cancelled, error, completed, cause);
    }

    /**
     * Encapsulates result of a stream copy operation.
     */
    public static class CopyStreamResult {

        private final int copied;
        /**
         * Holds the available() estimate taken before copying, not the number of bytes that were
         * actually present.
         */
        private final int total;
        private final boolean cancelled;
        private final boolean error;
        private final boolean completed;
        private final Throwable cause;

        public CopyStreamResult(int copied, int total, boolean cancelled, boolean error, boolean completed, Throwable cause) {

            this.copied = copied;
            this.total = total;
            this.cancelled = cancelled;
            this.error = error;
            this.completed = completed;
            this.cause = cause;
        }

        /**
         * Number of copied bytes
         *
         * @return
         */
        public int getCopied() {
            return copied;
        }

        /**
         * Number of bytes to copy
         *
         * @return
         */
        public int getTotal() {
            return total;
        }

        /**
         * If true, the operation is cancelled
         *
         * @return
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * If true, an error occurred during operation
         *
         * @return
         */
        public boolean isError() {
            return error;
        }

        /**
         * If true, the operation is successfully completed
         *
         * @return
         */
        public boolean isCompleted() {
            return completed;
        }

        /**
         * Cause of error if an error occurred during operation
         *
         * @return
         */
        public Throwable getErrorCause() {
            return cause;
        }

        /**
         * Only error triggers the throw; cancelled or incomplete results are returned as they are.
         */
        private CopyStreamResult getOrThrow() throws IOException {

            if (error) {
                throw new IOException("An unexpected error occurred while transferring streams.", cause);
            }
            return this;
        }

        @Override
        public String toString() {

            return "CopyStreamResult [copied=" + copied + ", total=" + total + ", cancelled=" + cancelled
                    + ", error=" + error + ", completed=" + completed + ", cause=" + cause + "]";
        }
    }

    /**
     * Listens progress of copying of a stream
     */
    public static interface CopyStreamListener {

        /**
         * Called periodically to notify number of bytes copied so far. If this
         * returns false, the copy operation is cancelled.
         *
         * @param copied Number of copied bytes
         * @param total Total number of bytes to copy. unknown if negative
         * @return true if should continue, otherwise false.
         */
        public boolean onBytesCopied(int copied, int total);

        /**
         * Called when copy operation starts
         */
        public void onStarted();

        /**
         * Called when copy operation is cancelled
         *
         * @param copied Number of copied bytes
         */
        public void onCancelled(int copied);

        /**
         * Called when copy operation is completed.
         *
         * @param copied Number of copied bytes
         */
        public void onCompleted(int copied);

        /**
         * Called when an error occurs during copy operation.
         *
         * @param error Error occurred.
         * @param copied Number of copied bytes.
         */
        public void onError(Throwable error, int copied);
    }

    /**
     * Closes the closeable, ignoring potential errors. Does not throw any
     * exceptions.
     *
     * @param closeable Closeable to close.
     */
    public static void closeSilently(Closeable closeable) {

        try {
            // A null closeable ends here too, because its NullPointerException is an Exception.
            // Errors still propagate.
            closeable.close();
        } catch (Exception ignored) {
            //close silently
        }
    }

}
