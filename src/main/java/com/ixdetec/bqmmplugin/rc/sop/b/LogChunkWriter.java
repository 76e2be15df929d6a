/*
 * Buffers text lines in numbered chunk files under the app cache and later hands the lines to a
 * subclass's processLine, deleting each file once it has been read. Every instance posts its file
 * work to one shared background HandlerThread, so setup, writes and drains run in queue order.
 * Setup drains any files left from earlier runs and resumes numbering. log queues lines that are
 * appended to the current chunk, rolling to a new chunk every maxLines lines.
 */
package com.ixdetec.bqmmplugin.rc.sop.b;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.ixdetec.bqmmplugin.rc.bqmmsdk.sdk.BQMM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class LogChunkWriter {

    /**
     * Created and started once when the class loads; its looper runs the handler of every
     * instance.
     */
    static final HandlerThread LOG_THREAD;
    private static final File CHUNK_DIR;

    static {
        LOG_THREAD = new HandlerThread("bqmm-gif-callback-logging", Process.THREAD_PRIORITY_BACKGROUND);
        LOG_THREAD.start();
        // The BQMM instance must already have an application context when this class is first
        // loaded.
        CHUNK_DIR = new File(BQMM.getInstance().getApplicationContext().getCacheDir(), "log_chunks");
    }

    private boolean dirReady = false;
    private File chunkDir;
    /**
     * lastChunk is the highest chunk already drained (-1 for none), and currentChunk is the one
     * being appended to.
     */
    private long lastChunk = -1;
    private long currentChunk = 0;
    private int linesInChunk = 0;
    private int maxLines;
    private final Handler handler = new Handler(LOG_THREAD.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: { // Write a line to the current chunk.
                    String data = (String) msg.obj;
                    // Example with maxLines 100 from a fresh start: the 101st line moves to chunk
                    // 1 (difference 2, no drain); the 201st moves to chunk 2 (difference 3), so
                    // chunks 0 and 1 are drained and lastChunk becomes 1.
                    if (linesInChunk == maxLines) {
                        currentChunk += 1;
                        linesInChunk = 0;
                        if (currentChunk - lastChunk > 2) {
                            processPendingChunks();
                        }
                    }
                    BufferedWriter writer = null;
                    try {
                        writer = new BufferedWriter(new FileWriter(chunkFile(currentChunk), true));
                        // Removing every CR and LF keeps each entry on one line, which the line
                        // reader in processChunks relies on.
                        writer.write(data.replaceAll("[\r\n]+", ""));
                        writer.newLine();
                        linesInChunk += 1;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (writer != null) {
                                writer.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

            }
            msg.obj = null;
        }

    };

    protected LogChunkWriter(String chunkDirName, int maxLines) {
        chunkDir = new File(CHUNK_DIR, chunkDirName);
        // Queued before any log message this instance can send, so numbering is restored before
        // the first write.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!chunkDir.exists()) {
                    dirReady = chunkDir.mkdirs();
                } else if (!chunkDir.isDirectory()) {
                    dirReady = com.ixdetec.bqmmplugin.rc.baseframe.utils.a.a(chunkDir);
                    dirReady = dirReady && chunkDir.mkdirs();
                }
                // dirReady is true only when the directory was just created here; an existing
                // directory leaves it false and falls through to recovery.
                if (dirReady) {
                    // A freshly created directory holds no chunks yet.
                    return;
                }
                // With currentChunk still 0, this drains every entry in the directory, so files
                // left from an earlier run reach processLine first.
                processPendingChunks();
                String[] files = chunkDir.list();
                List<Long> chunks = new ArrayList<Long>();
                for (String file : files) {
                    String[] parts = file.split("\\.");
                    if (parts.length == 2 && parts[1].equals("bqev")) {
                        try {
                            chunks.add(Long.parseLong(parts[0]));
                        } catch (Exception e) {
                            // Ignore - not a file we know anything about.
                        }
                    }
                }
                for (long chunk : chunks) {
                    if (chunk > lastChunk) {
                        lastChunk = chunk;
                    }
                }
                // Numbering resumes after the highest remaining N.bqev name, e.g. an undeleted
                // 7.bqev gives lastChunk 7 and currentChunk 8; with none left it restarts at 0.
                currentChunk = lastChunk + 1;
            }
        });
        this.maxLines = maxLines;
    }

    private static File chunkFile(File chunkDir, long chunk) {
        return new File(chunkDir, chunk + ".bqev");
    }

    public void log(String s) {
        handler.sendMessage(handler.obtainMessage(100, s));
    }

    private File chunkFile(long chunk) {
        return chunkFile(chunkDir, chunk);
    }

    protected void processPendingChunks() {
        processChunks(chunkDir, lastChunk, currentChunk, this);
        lastChunk = currentChunk - 1; // This chunk is not complete yet.
    }


    private static void processChunks(File chunkDir, long lastChunk, long currentChunk,
                                      LogChunkWriter processor) {
        List<File> files = new ArrayList<File>();
        // A non-zero currentChunk limits the read to the files numbered lastChunk+1 through
        // currentChunk, skipping numbers that have no file.
        if (currentChunk != 0) {
            for (long i = lastChunk + 1; i <= currentChunk; i++) {
                File file = chunkFile(chunkDir, i);
                if (file.exists()) {
                    files.add(file);
                }
            }
        } else {
            // No chunk range known yet; take every file in the directory.
            files.addAll(Arrays.asList(chunkDir.listFiles()));
        }
        // Exceptions from processLine are swallowed line by line and do not block the delete, but
        // an open or read failure skips the delete and leaves the file for a later drain.
        for (File file : files) {
            try {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        try {
                            processor.processLine(line);
                        } catch (Exception e) {
                            // Skip lines that fail to process.
                        }
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                if (!file.delete()) {
                    Log.e("event", "Unable to delete event log chunk.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives each stored line, with a file's lines in order; any exception it throws is
     * swallowed and that line is lost.
     */
    protected abstract void processLine(String s);


}
