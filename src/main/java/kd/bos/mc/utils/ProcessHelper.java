/*
 * Runs a local command as a child process and captures its standard output, with an optional
 * timeout. The instance execute() starts the process and, when a timeout is set, schedules a
 * ProcessTimeoutTask that may destroy it. It hands the error stream to a ProcessErrorOutput
 * thread, reads standard output on the calling thread, then waits for the exit code. The completed
 * and timeout flags are state shared with the timer thread. The instance execute() does not throw
 * on failure: it stores the text in message and returns false, and the static execute() turns that
 * message into an IOException.
 */
package kd.bos.mc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ProcessHelper {

    /**
     * Program and arguments, passed as given to ProcessBuilder; they are also joined with spaces
     * for the command log when no log text is set.
     */
    private String[] cmdArray;

    /**
     * Error text: it stays null unless isInvalidCommand rejects a command, a run fails, or
     * setMessage is called.
     */
    private String message;

    private String commandLog;

    /**
     * Extra variables merged over the child's inherited environment; they are applied only when at
     * least one was set.
     */
    private Map<String, String> env = new HashMap<>();

    private Process process;

    /**
     * Holds everything read from standard output; it stays null until execute() has started the
     * process and reached toExecResult.
     */
    private StringBuffer output;

    private int exitCode;

    /**
     * Zero or a negative value means no timer is scheduled and the process may run indefinitely.
     */
    private long timeoutMillis = 0;

    private boolean timeout = false;

    /**
     * Volatile because ProcessTimeoutTask reads it from the timer thread. It is set only after
     * waitFor and the error-thread join return, so the task leaves a finished process alone.
     */
    private volatile boolean completed = false;

    private static final int EXIT_CODE_SUCCESS = 0;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessHelper.class);

    private ProcessHelper() {

    }

    public ProcessHelper(String[] cmdArray) {
        this(cmdArray, 0L);
    }

    public ProcessHelper(String[] cmdArray, long timeoutMillis) {
        this.cmdArray = cmdArray;
        this.timeoutMillis = timeoutMillis;
    }

    public Process getProcess() {
        return this.process;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    public String getOutput() {
        return this.output.toString();
    }

    public void setEnv(String ky, String val) {
        this.env.put(ky, val);
    }

    public boolean getTimeout() {
        return this.timeout;
    }

    public void setTimeout() {
        this.timeout = true;
    }

    public boolean getCompleted() {
        return this.completed;
    }

    public void setCompleted() {
        this.completed = true;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * With no log text set, {"ls", "-l"} gives "ls -l".
     */
    public String getCommandLog() {
        return StringUtils.isEmpty(commandLog) ? String.join(" ", cmdArray) : commandLog;
    }

    public void setCommandLog(String commandLog) {
        this.commandLog = commandLog;
    }

    /**
     * A rejected command never starts a process, and its rejection message is returned in place of
     * output. Otherwise a non-empty message after the run is raised as an IOException, and the
     * captured output is returned.
     */
    public static String execute(String[] cmdArray) throws IOException {
        ProcessHelper helper = new ProcessHelper(cmdArray);
        if (helper.isInvalidCommand(cmdArray)) {
            helper.setCompleted();
            return helper.getMessage();
        }
        helper.execute();
        String err = helper.getMessage();
        if (StringUtils.isNotEmpty(err)) {
            throw new IOException(err);
        }
        return helper.getOutput();
    }

    public boolean execute() {
        ProcessBuilder builder = new ProcessBuilder(cmdArray);
        if (!env.isEmpty()) {
            builder.environment().putAll(env);
        }
        Timer timer = null;
        BufferedReader errReader = null;
        BufferedReader inReader = null;
        Thread processErrorOutput = null;
        try {
            process = builder.start();
            // The timer is started right after the process exists so the task always finds a
            // non-null process.
            if (timeoutMillis > 0) {
                timer = new Timer();
                timer.schedule(new ProcessTimeoutTask(this), timeoutMillis);
            }
            errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> errs = new ArrayList<>(64);
            // The error stream gets its own thread so standard output can be read here at the same
            // time; errs is shared with that thread and later becomes the failure text.
            processErrorOutput = new ProcessErrorOutput(errReader, errs);
            try {
                processErrorOutput.start();
            } catch (Exception e) {
                LOGGER.warn("ProcessErrorOutput start error.", e);
            }
            // Consumes standard output up to end of stream before waiting for the exit code.
            toExecResult(inReader);
            // Counts any lines still readable after toExecResult, only for the log message below.
            int readSize = 0;
            String line = inReader.readLine();
            while (line != null) {
                readSize++;
                line = inReader.readLine();
            }
            LOGGER.warn("Read size = {}, process.waitFor()...", readSize);
            exitCode = process.waitFor();
            try {
                // Joining before errs is used lets the error thread finish its work on the list
                // first.
                processErrorOutput.join();
            } catch (Exception e) {
                LOGGER.warn("ProcessErrorOutput join error.", e);
            }
            setCompleted();
            LOGGER.warn(String.format("exitValue return: %d.", exitCode));
            // A nonzero exit becomes an IOException built from the error lines, one per line
            // separator, and is handled by the catch below.
            if (EXIT_CODE_SUCCESS != exitCode) {
                throw new IOException(String.join(SystemParam.getLineSeparator(), errs));
            }
            return true;
        } catch (InterruptedException | IOException e) {
            Tools.addLog("mc_machine_entity",
                    ResManager.loadKDString("执行命令", "ProcessHelper_0", "bos-mc-core"), getCommandLog());
            message = String.format(ResManager.loadKDString("执行命令时出错：%s", "ProcessHelper_1", "bos-mc-core"), e.getMessage());
            return false;
        } finally {
            // When the task already fired there is nothing pending; otherwise the scheduled kill
            // is cancelled.
            if (Objects.nonNull(timer) && !timeout) {
                timer.cancel();
            }
            if (Objects.nonNull(inReader)) {
                try {
                    inReader.close();
                } catch (IOException e) {
                    LOGGER.warn("InputBufferedReader close error.", e);
                }
            }
            // completed is still false only if something failed before the join, and only then is
            // the error thread interrupted.
            if (Objects.nonNull(processErrorOutput) && !completed) {
                processErrorOutput.interrupt();
            }
            if (Objects.nonNull(errReader)) {
                try {
                    errReader.close();
                } catch (IOException e) {
                    LOGGER.warn("ErrorBufferedReader close error.", e);
                }
            }
            // Destroys the process in every outcome, so no child outlives this call.
            if (Objects.nonNull(process)) {
                process.destroy();
            }
        }
    }

    /**
     * Reads 512-char chunks until read signals end of stream. For example, 1200 characters arrive
     * in reads of 512, 512 and 176.
     */
    private void toExecResult(BufferedReader inReader) throws IOException {
        output = new StringBuffer();
        char[] buf = new char[512];
        int nRead;
        while ((nRead = inReader.read(buf, 0, buf.length)) > 0) {
            output.append(buf, 0, nRead);
        }
    }

    /**
     * Rejects the whole command if any element contains "..". The message quotes the first
     * offending element, for example "../x".
     */
    private boolean isInvalidCommand(String[] commands) {
        for (String command : commands) {
            if (command.contains("..")) {
                message = String.format(ResManager.loadKDString("存在非法的执行命令“%s”，请检查路径参数。", "ProcessHelper_2", "bos-mc-core"),
                        command);
                return true;
            }
        }
        return false;
    }

}
