/*
 * Template base for certificate managers. Each public lifecycle operation is final: it calls a
 * subclass hook, wraps FileException or PwdException into a CertException that carries the
 * component name, and prints a success line only when the hook returns normally. Subclasses that
 * do shell work follow a fixed sequence. They write the configured command text to a temporary .sh
 * file with generateExecFile, build arguments starting from initShellInputParams, and pass both to
 * generate0(String, List), which runs the script and then deletes it. The password helpers convert
 * null results from CloudSOPEncryptionImpl into PwdException.
 */
package com.huawei.aamonitor.cert.mgmt;

import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.cmd.CmdAgentUtil;
import com.huawei.aamonitor.util.cmd.model.CmdResult;
import com.huawei.aamonitor.util.encryption.CloudSOPEncryptionImpl;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 具有通用方法的顶层抽象类
 *
 */
public abstract class CommonCertMgmt implements BaseCertMgmt {

    private static final String SUCCESS = "success";

    private static final String FAILED = "failed";

    /**
     * Script body, fixed at construction, that is written out again on every generateExecFile
     * call.
     */
    private final String execCommand;

    /**
     * Label used in the success and failure messages, e.g. "generate CA success".
     */
    protected final String name;

    /**
     * Names the script after the current epoch milliseconds, e.g. 1700000000000.sh, and returns
     * the tmp folder, a separator and that name joined, which is where writeStringToFile placed
     * it.
     */
    private String generateExecuteFile(String execCommand) throws FileException {
        String tmpExecFile = MessageFormat.format("{0}.sh", System.currentTimeMillis());
        AAMFileUtil.writeStringToFile(CertPathUtil.getTmpFolder(), tmpExecFile, execCommand);
        return CertPathUtil.getTmpFolder() + File.separator + tmpExecFile;
    }

    private CmdResult exec(String shellFilePath, List<String> pipInputs) {
        CmdAgentUtil cmdAgent = new CmdAgentUtil();
        // The pipe inputs go to the script in list order, with 10 * 1000 = 10000 as the time-limit
        // argument.
        return cmdAgent.executeScript(pipInputs, shellFilePath, 10 * 1000);
    }

    /**
     * Any return code other than the string "0", including null, counts as failure.
     */
    private void handleCmdResult(CmdResult result) throws CertException {
        if (!"0".equals(result.getRetCode())) {
            throw new CertException("execute command ", FAILED);
        }
    }

    /**
     * Returns a new mutable list each call whose first two elements are the etcd root and then the
     * monitor root. Subclasses append their own positional arguments after these.
     */
    protected final List<String> initShellInputParams() {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, EnvsUtil.getEtcdRoot(), EnvsUtil.getMonitorRoot());
        return list;
    }

    /**
     * Steps run in order: run, check, delete. The finally removes the script whether or not the
     * return code was "0". A failed delete is only printed, so it never replaces the CertException
     * from a failed command.
     */
    private void executeAndHandleResult(String executeFile, List<String> params)
            throws CertException {
        CmdResult result = exec(executeFile, params);

        try {
            handleCmdResult(result);
        } finally {
            try {
                AAMFileUtil.delete(executeFile);
            } catch (FileException e) {
                SystemToolUtil.println("delete execution file" + FAILED);
            }
        }
    }

    /**
     * The caller receives the decoded characters as an array and is responsible for zeroing them
     * after use.
     */
    protected final char[] getDecodePwd(String encryptedPwd) throws PwdException {
        if (encryptedPwd == null) {
            throw new PwdException("encrypted pwd is null, decrypt failed");
        }
        char[] passwd = CloudSOPEncryptionImpl.decode(encryptedPwd.toCharArray());
        if (passwd == null) {
            throw new PwdException("decrypt", FAILED);
        }
        return passwd;
    }

    protected final String getEncodePwd(char[] pwd) throws PwdException {
        String encryptedPwd = CloudSOPEncryptionImpl.encode(pwd);
        if (encryptedPwd == null) {
            throw new PwdException("encrypt", FAILED);
        }
        return encryptedPwd;
    }

    /**
     * This overload is separate from the abstract no-argument generate0 below: it runs the given
     * script path with the given arguments.
     */
    protected final void generate0(String tmpExecFile, List<String> list)
            throws CertException {

        executeAndHandleResult(tmpExecFile, list);
    }

    /**
     * Hook invoked by generate() after checkCertEmpty. Any CertException it throws passes through
     * generate unwrapped.
     */
    protected abstract void generate0() throws CertException, PwdException, FileException;

    protected final String generateExecFile() throws CertException {
        try {
            return generateExecuteFile(execCommand);
        } catch (FileException e) {
            // A failure to write the script surfaces as a CertException that names the component
            // and carries the call stack.
            throw new CertException("generate", name, "command",
                    FAILED, ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    public final void backup() throws CertException {
        try {
            backup0();
        } catch (FileException e) {
            throw new CertException("backup", name,
                    FAILED, ExceptionStackLogger.getCallStack(e));
        }
        SystemToolUtil.println("backup " + name + " " + SUCCESS);
    }

    protected abstract void backup0() throws FileException;

    protected abstract void saveManifest(String encryptedPwd) throws CertException, PwdException;

    protected abstract void checkCertEmpty() throws FileException;

    /**
     * checkCertEmpty runs first, so generation stops before any script runs when a subclass finds
     * its target file already present.
     */
    @Override
    public final void generate() throws CertException {
        try {
            checkCertEmpty();
            generate0();
        } catch (FileException |PwdException e) {
            throw new CertException(e, "generate", name, FAILED);
        }
        SystemToolUtil.println("generate " + name + " " + SUCCESS);
    }


    @Override
    public final void clear() throws CertException {
        try {
            clear0();
        } catch (FileException e) {
            throw new CertException(e,"clear", name, FAILED);
        }
        SystemToolUtil.println("clear " + name + " " + SUCCESS);
    }

    protected abstract void clear0() throws FileException;

    @Override
    public final void revert() throws CertException {
        try {
            revert0();
        } catch (FileException e) {
            throw new CertException(e,"revert", name, FAILED);
        }
        SystemToolUtil.println("revert " + name + " " + SUCCESS);
    }

    protected abstract void revert0() throws FileException;

    @Override
    public final void clearBackup() throws CertException {
        try {
            clearBackup0();
        } catch (FileException e) {
            throw new CertException(e,"clearBackup", name, FAILED);
        }
        SystemToolUtil.println("clearBackup " + name + " " + SUCCESS);
    }

    protected abstract void clearBackup0() throws FileException;

    /**
     * replace0 may throw CertException itself, and that exception propagates without this wrapper.
     */
    @Override
    public final void replace() throws CertException {
        try {
            replace0();
        } catch (FileException| PwdException e) {
            throw new CertException(e,"replace", name, FAILED);
        }
        SystemToolUtil.println("replace " + name + " " + SUCCESS);
    }

    protected abstract void replace0() throws FileException, CertException, PwdException;

    public CommonCertMgmt(String name, String execCommand) {
        this.name = name;
        this.execCommand = execCommand;
    }
}
