package com.huawei.aamonitor.util.cmd;

import com.huawei.aamonitor.util.cmd.model.CmdResult;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * 脚本执行: runs a shell script with bash and feeds the inputs to its stdin, one a line, so that
 * passwords stay out of the command line.
 *
 */
public class CmdAgentUtil {
    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * This code marks only a start failure or an interrupt, never a real script exit.
     */
    private static final String FAILED_CODE = "-1";

    /**
     * execute a script
     *
     * @param pipInputs lines written to the script's stdin, in order
     * @param shellFilePath script path
     * @param timeoutMillis timeout; the script and what it started are killed after it
     * @return result holding the exit code
     */
    public CmdResult executeScript(List<String> pipInputs, String shellFilePath, int timeoutMillis) {
        ProcessBuilder builder = new ProcessBuilder("bash", shellFilePath);
        builder.redirectErrorStream(true);
        // Output and errors are both discarded, so the script can never block on a full pipe. Only
        // the exit code is kept.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            LOG.error("start script failed");
            return new CmdResult(FAILED_CODE);
        }
        // Closing stdin sends end of file, so a script asking for more lines than given stops
        // waiting.
        try (OutputStream stdin = process.getOutputStream()) {
            for (String input : pipInputs) {
                stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A script that exits before reading every input breaks the pipe. Its exit code still
            // decides the result.
            LOG.info("script closed its input early");
        }
        try {
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                LOG.error("script timed out after {} ms", timeoutMillis);
                // Descendants are collected before the kill: once bash dies, its children are
                // reparented and can no longer be found from it.
                List<ProcessHandle> started = process.descendants().collect(Collectors.toList());
                process.destroyForcibly().waitFor();
                started.forEach(ProcessHandle::destroyForcibly);
            }
            // After a timeout the forced kill has already been waited for, so exitValue does not
            // throw. It returns the kill status, not FAILED_CODE.
            return new CmdResult(String.valueOf(process.exitValue()));
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return new CmdResult(FAILED_CODE);
        }
    }
}
