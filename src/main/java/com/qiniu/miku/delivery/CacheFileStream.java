/*
 * Streams one byte range of a file while another thread is still writing it. A producer calls
 * writeChunk or setWritePos, and a consumer reads through the InputStream methods, which wait
 * until enough bytes have been written. Two RandomAccessFile handles on the same path keep
 * separate write and read positions. A waiting read polls on readLock and nudges the writer. The
 * writer may park on writeLock once it is 256 KiB ahead, and is woken when the reader comes within
 * 128 KiB or the stream closes. setComplete, setError, setDeleted and close each end a waiting
 * read.
 */
package com.qiniu.miku.delivery;

import com.qiniu.miku.delivery.exception.MikuIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

public final class CacheFileStream extends InputStream {

    private final RandomAccessFile writeFile;
    private final RandomAccessFile readFile;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Reads stop at range.end, which is exclusive: readPos equal to range.end already reports end
     * of stream.
     */
    private final Range range;

    /**
     * Absolute file offset just past the last byte written; readPos is the absolute offset of the
     * next byte to read.
     */
    private volatile long writePos;
    private volatile long readPos;
    private volatile boolean closed = false;
    private volatile boolean deleted = false;
    private volatile boolean complete = false;

    private volatile Exception error = null;
    private CloseListener closeListener = null;

    /**
     * Creates missing parent directories, and positions the read handle at range.start so the
     * first read returns the range's first byte.
     */
    public CacheFileStream(String path, Range range) throws IOException {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        this.writeFile = new RandomAccessFile(path, "rw");
        this.readFile = new RandomAccessFile(path, "r");
        this.range = range;
        this.readPos = range.start;
        readFile.seek(range.start);
    }

    /**
     * Wakes a read blocked in its 20 ms wait so it sees new data at once rather than on the next
     * timeout.
     */
    private void notifyReader() {
        synchronized (readLock) {
            try {
                readLock.notify();
            } catch (IllegalMonitorStateException ignored) {
            }
        }
    }

    /**
     * Only wakes a parked writer once the unread backlog has dropped below 128 KiB, below the 256
     * KiB at which writeChunk parks, so the writer does not flap between parking and waking.
     */
    private void notifyWriter() {
        long diff = writePos - readPos;
        if (diff < 128 * 1024) {
            synchronized (writeLock) {
                try {
                    writeLock.notify();
                } catch (IllegalMonitorStateException ignored) {
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        // Delegates to the array read and masks the byte to 0..255, so a real byte of -1 is not
        // confused with end of stream.
        byte[] buffer = new byte[1];
        buffer[0] = -1;
        int len = read(buffer, 0, 1);
        return len != -1 ? buffer[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int bOffset, int bLength) throws IOException {
        if (closed || deleted) {
            String message = closed ? "Stream has closed" : "The file has been deleted, please download it again";
            throw new MikuIOException(message);
        }
        if (readPos >= range.end) {
            return -1;
        }
        long targetPos = readPos + Math.min(range.end - readPos, bLength);
        // Polls every 20 ms. complete ends the wait even if fewer bytes were written, and a set
        // error, a close or a deletion is thrown on the next pass.
        while (writePos < targetPos && !complete) {
            if (error != null) {
                throw new MikuIOException(error.getMessage());
            }
            if (closed || deleted) {
                throw new MikuIOException(closed ? "Stream has closed" : "The file has been deleted, please download it again");
            }
            notifyWriter();
            synchronized (readLock) {
                try {
                    readLock.wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Read interrupted");
                }
            }
        }

        // After setComplete the loop can exit with fewer bytes written than targetPos, so the file
        // read may return less than realLength or -1; max keeps -1 from moving readPos back.
        int realLength = (int) (targetPos - readPos);
        int len = readFile.read(buffer, bOffset, realLength);
        readPos += Math.max(len, 0);
        notifyWriter();
        return len;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (closed) {
            throw new MikuIOException("Stream has closed");
        }
        if (byteCount <= 0) return 0;
        long okSkip = Math.min(byteCount, writePos - readPos);
        readPos += okSkip;
        readFile.seek(readPos);
        return okSkip;
    }

    /**
     * writePos is an absolute offset; the file is only re-seeked when the chunk does not directly
     * follow the previous write.
     */
    public void writeChunk(byte[] buffer, long writePos, int length, boolean waitParkDiff) throws IOException {
        synchronized (writeLock) {
            if (closed) {
                return;
            }
            if (this.writePos != writePos) {
                writeFile.seek(writePos);
                this.writePos = writePos;
            }
            writeFile.write(buffer, 0, length);
            this.writePos += length;
            notifyReader();
            // wait releases writeLock entirely, including the nested hold, so read's notifyWriter
            // and close can take it and wake this writer; an interrupt just resumes writing.
            if (waitParkDiff && this.writePos - readPos >= 256 * 1024) {
                synchronized (writeLock) {
                    try {
                        writeLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Moves the write cursor without writing; a reader waiting for data is woken to re-check
     * against the new position.
     */
    public void setWritePos(long writePos) throws IOException {
        synchronized (writeLock) {
            if (closed) {
                return;
            }
            writeFile.seek(writePos);
            this.writePos = writePos;
            notifyReader();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (writeLock) {
            closed = true;
            if (closeListener != null) {
                closeListener.onClose();
            }
            writeFile.close();
            readFile.close();
            notifyReader();
            synchronized (writeLock) {
                try {
                    writeLock.notify();
                } catch (IllegalMonitorStateException ignored) {
                }
            }
        }
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public interface CloseListener {
        void onClose();
    }

}
