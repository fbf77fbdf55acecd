/*
 * Copies every line from a reader into a caller-supplied list on its own thread, stopping at end
 * of stream or when the thread is interrupted. An IOException is logged as a warning, and the
 * lines already read stay in the list.
 */
package kd.bos.mc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

public class ProcessErrorOutput extends Thread {
    private BufferedReader errReader;
    private List<String> errs;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessErrorOutput.class);

    ProcessErrorOutput(BufferedReader errReader, List<String> errs) {
        this.errReader = errReader;
        this.errs = errs;
    }

    @Override
    public void run() {
        try {
            String line = this.errReader.readLine();
            // Interruption is only checked between lines, so a readLine that is blocked waiting
            // keeps the thread running until that line arrives or the stream ends.
            while (Objects.nonNull(line) && !isInterrupted()) {
                this.errs.add(line);
                line = errReader.readLine();
            }

        } catch (IOException e) {
            LOGGER.warn("ProcessErrorOutput run error.", e);
        }
    }
}
