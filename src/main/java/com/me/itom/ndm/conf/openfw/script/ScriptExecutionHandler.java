package com.me.itom.ndm.conf.openfw.script;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptExecutionHandler {

    private static ScriptExecutionHandler instance = null;
    private static boolean isWindows;
    private static String scriptTempDir = null;
    private static Pattern cmdLineVarPattern = Pattern.compile("\\{([^}]+)\\}");
    private static Pattern cmdLineEnvPattern = Pattern.compile("env\\{([^}]+)\\}");

    private ScriptExecutionHandler() {
        isWindows = OSCheckUtil.isWindows();
        try {
            scriptTempDir = new File(OpenFWConstants.SCRIPT_TEMP_DIR).getCanonicalPath();
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.ScriptExecutionHandler() :: Script temp directory canonical path: {0}", scriptTempDir);
        } catch (IOException e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.ScriptExecutionHandler() :: IOException while getting canonical path for script temp directory. Exception Details: ", e);
            scriptTempDir = new File(OpenFWConstants.SCRIPT_TEMP_DIR).getAbsolutePath();
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.ScriptExecutionHandler() :: Script temp directory absolute path: {0}", scriptTempDir);
        }
        File parentDir = new File(scriptTempDir);
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.ScriptExecutionHandler() :: Checking and creating script temp directory at: {0}", new Object[]{parentDir.getPath()});
        if (parentDir != null) {
            if (!parentDir.exists()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.ScriptExecutionHandler() :: Script temp directory does not exist. Creating directory at: {0}, status: {1}", new Object[]{parentDir.getPath(), parentDir.mkdirs()});
            }
        }
    }

    public static ScriptExecutionHandler getInstance() {
        if (instance == null) {
            instance = new ScriptExecutionHandler();
        }
        return instance;
    }

    public ScriptResult executeScriptLocally(ScriptDetails scriptDetails) {
        ScriptResult result = new ScriptResult();
        result.setScriptID(scriptDetails.getScriptID());
        String fullFilePath = null;
        boolean isChecksumUpdateNeeded = false;
        try {
            ScriptUtil util = ScriptUtil.getInstance();
            String ext = util.getFileExtension(scriptDetails.getCommandLine());
            ext = ext != null ? ext : "";
            File workingDir = getWorkingDir(scriptDetails);

            String fileName = getScriptFileName(scriptDetails.getScriptID(), scriptDetails.getScriptType());
            fullFilePath = scriptTempDir + File.separator + fileName + ext;
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: scriptID: {0}, fileName: {1}, ext: {2}, workingDir: {3}, fullFilePath: {4}",
                    new Object[]{scriptDetails.getScriptID(), fileName, ext, workingDir.getPath(), fullFilePath});

            if (new File(fullFilePath).exists()) {
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: File already exists. Validating checksum scriptID: {0}", scriptDetails.getScriptID());
                String checkSumFromDB = OpenFWUtil.getInstance().getScriptFileChecksumFromDB(scriptDetails.getScriptID(), scriptDetails.getScriptType());
                String currentChecksum = getFileChecksum(fullFilePath);
                if (checkSumFromDB != null && !checkSumFromDB.isEmpty()) {
                    if (!checkSumFromDB.equals(currentChecksum)) {
                        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: Checksum mismatch. Updating the existing script file content. scriptID: {0}", scriptDetails.getScriptID());
                        util.writeScriptToFile(fullFilePath, scriptDetails.getScriptBody());
                        isChecksumUpdateNeeded = true;
                    } else {
                        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: Checksum matched. Using existing script file. scriptID: {0}", scriptDetails.getScriptID());
                    }
                } else {
                    OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: No checksum found in DB. Creating / Updating the script file. scriptID: {0}", scriptDetails.getScriptID());
                    util.writeScriptToFile(fullFilePath, scriptDetails.getScriptBody());
                    isChecksumUpdateNeeded = true;
                }
            } else {
                util.writeScriptToFile(fullFilePath, scriptDetails.getScriptBody());
                isChecksumUpdateNeeded = true;
            }

            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(workingDir);
            String command = null;
            String quotes = isWindows ? "\"" : "";
            if (scriptDetails instanceof DiscoveryScriptDetails) {
                command = getConstructedCommandLineForDiscovery((DiscoveryScriptDetails) scriptDetails, asSingleArgument(quotes + fullFilePath + quotes), ext, pb);
            } else if (scriptDetails instanceof MonitorScriptDetails) {
                command = getConstructedCommandLineForMonitor((MonitorScriptDetails) scriptDetails, asSingleArgument(quotes + fullFilePath + quotes), ext, pb);
            } else {
                throw new ScriptExecutionException("Invalid Script Details");
            }

            long startTime = System.currentTimeMillis();
            List<String> cmdList = new ArrayList<>();
            for (String arg : command.split(" ")) {
                cmdList.add(arg.replace('\u0000', ' '));
            }
            runScriptAndGetOutput(scriptDetails, result, cmdList, pb);

            if (result.getMessage().trim().length() != 0) {
                result.setMessage(result.getMessage());
            }
            command = null;
            long endTime = System.currentTimeMillis();
            OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.executeScriptLocally() :: Time taken to execute the scriptID: {0} is {1} ms",
                    new Object[]{scriptDetails.getScriptID(), (endTime - startTime)});

            performAuditForScriptExecution(scriptDetails);
        } catch (ScriptExecutionException ex) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.executeScriptLocally() :: ScriptExecutionException ScriptID: " + scriptDetails.getScriptID(), ex);
            result.setExitCode(4);
            result.setMessage(ex.getMessage());
            result.setErrMessage(ex.getMessage());
            performAuditForScriptFailure(scriptDetails, ex.getMessage());
        } catch (TimeoutException tex) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.executeScriptLocally() :: TimeoutException Occured scriptID: " + scriptDetails.getScriptID(), tex);
            result.setExitCode(4);
            result.setMessage(tex.getMessage());
            result.setErrMessage(tex.getMessage());
        } catch (Exception exc) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.executeScriptLocally() :: Exception Occured scriptID: " + scriptDetails.getScriptID(), exc);
            result.setExitCode(4);
            result.setMessage(NmsUtil.GetString("webclient.general.unknownerror"));
            result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
        } finally {
            // Discovery script files are removed after each run; monitor script files are kept and their checksum stored
            if (fullFilePath != null && scriptDetails.getScriptType() == OpenFWConstants.OPENFW_SCRIPT_TYPE_DISCOVERY_INT) {
                new File(fullFilePath).delete();
            } else if (isChecksumUpdateNeeded && fullFilePath != null && scriptDetails.getScriptType() == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT) {
                OpenFWUtil.getInstance().updateScriptGraphChecksum(scriptDetails.getScriptID(), getFileChecksum(fullFilePath));
            }
        }
        return result;
    }

    public String getScriptFileNameWithExtension(ScriptDetails scriptDetails) {
        try {
            String ext = ScriptUtil.getInstance().getFileExtension(scriptDetails.getCommandLine());
            File workingDir = getWorkingDir(scriptDetails);
            String fileName = getScriptFileName(scriptDetails.getScriptID(), scriptDetails.getScriptType());
            String fileNameWithExt = workingDir.getPath() + File.separator + fileName;
            fileNameWithExt = (ext != null && !ext.equals("")) ? (fileNameWithExt + ext) : fileNameWithExt;
            return fileNameWithExt;
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.getScriptFileNameWithExtension() :: Exception while getting script file name with extension for scriptID: {0} : Exception : {1}", new Object[]{scriptDetails.getScriptID(), e.getMessage()});
            return null;
        }
    }

    private void performAuditForScriptExecution(ScriptDetails scriptDetails) {
        Properties auditProps = getAuditPropsForScript(true);
        String auditMsg = null;
        Long moId = null;
        if (scriptDetails instanceof DiscoveryScriptDetails) {
            DiscoveryScriptDetails devScript = ((DiscoveryScriptDetails) scriptDetails);
            auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.discovery.exec.success"), devScript.getScriptName(), devScript.getDeviceName());
            moId = devScript.getMoId();
        } else if (scriptDetails instanceof MonitorScriptDetails) {
            MonitorScriptDetails monScript = ((MonitorScriptDetails) scriptDetails);
            auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.monitor.exec.success"), monScript.getScriptName(), monScript.getDeviceName());
            moId = monScript.getMoId();
        }
        auditProps.put("DESCRIPTION", auditMsg);
        if (moId != null) {
            auditProps.put("MOID", String.valueOf(moId));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    private void performAuditForScriptFailure(ScriptDetails scriptDetails, String errorMessage) {
        Properties auditProps = getAuditPropsForScript(false);
        String auditMsg = null;
        Long moId = null;
        if (scriptDetails instanceof DiscoveryScriptDetails) {
            DiscoveryScriptDetails devScript = ((DiscoveryScriptDetails) scriptDetails);
            auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.discovery.exec.failure"), devScript.getScriptName(), devScript.getDeviceName(), errorMessage);
            moId = devScript.getMoId();
        } else if (scriptDetails instanceof MonitorScriptDetails) {
            MonitorScriptDetails monScript = ((MonitorScriptDetails) scriptDetails);
            auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.openfw.script.monitor.exec.failure"), monScript.getScriptName(), monScript.getDeviceName(), errorMessage);
            moId = monScript.getMoId();

        }
        auditProps.put("DESCRIPTION", auditMsg);
        if (moId != null) {
            auditProps.put("MOID", String.valueOf(moId));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    private Properties getAuditPropsForScript(boolean isSuccess) {
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", "" + auditOperations.get("webclient.openfw.script.execution." + (isSuccess ? "success" : "failure")));
        auditProps.put("TIME", "" + System.currentTimeMillis());
        auditProps.put("LEVEL", 1);
        Properties auditMap = (Properties) APIThreadLocal.get();
        if (auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))) {
            auditProps.put("USERNAME", "System");
            try {
                auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return auditProps;
    }

    private File getWorkingDir(ScriptDetails scriptDetails) throws Exception {
        File file = null;
        String workingDir = scriptDetails.getExecutionDirectory();
        boolean chkHome = false;
        if (workingDir.contains("../") || workingDir.contains("..\\") || workingDir.endsWith("..")
                || workingDir.contains("\\\\") || workingDir.contains("//")) {
            OpenFWConstants.LOGOUT.log(Level.SEVERE, "ScriptExecutionHandler.getWorkingDir() :: Filepath is not complete path : {0}  ,scriptID:{1}", new Object[]{workingDir, scriptDetails.getScriptID()});
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"), workingDir));
        }
        if (workingDir.equals("${TempDir}")) {

            workingDir = PureUtils.rootDir + File.separator + "temp";
            file = new File(workingDir);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.createtempfail"), file.getPath()));
                }
            }
            chkHome = true;
        } else if (workingDir.startsWith("${UserHomeDir}")) {
            String userDir = System.getProperty("user.home");
            if (userDir == null) {
                throw new ScriptExecutionException(NmsUtil.GetString("webclient.script.gethomedirfail"));
            }
            workingDir = workingDir.replace("${UserHomeDir}", userDir);
            chkHome = true;
        }
        if (chkHome) {
            // The resolved directory must lie within the server home
            File serverHome = new File(System.getProperty("server.home"));
            File f = new File(workingDir);
            try {
                if (f.getCanonicalPath().startsWith(serverHome.getCanonicalPath())) {
                } else {
                    OpenFWConstants.LOGOUT.log(Level.SEVERE, "ScriptExecutionHandler.getWorkingDir() :: Filepath is invalid/out of scope for scriptID: {0}", new Object[]{scriptDetails.getScriptID()});
                    throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), workingDir));
                }
            } catch (IOException e) {
                throw e;
            }
        }
        file = new File(workingDir);
        if (!(file.exists() && file.isDirectory())) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), file.getPath()));
        }
        if (!file.canWrite()) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnopermission"), file.getPath()));
        }
        return file;
    }

    private String getConstructedCommandLineForDiscovery(DiscoveryScriptDetails scriptDetails, String filePath, String ext, ProcessBuilder pb) {

        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.getConstructedCommandLineForDiscovery() :: scriptID: {0}, device: {1}, filePath: {2}", new Object[]{scriptDetails.getScriptID(), scriptDetails.getDeviceName(), filePath});
        String cmdLine = scriptDetails.getCommandLine();
        cmdLine = cmdLine.replace("${FileName}" + ext, filePath);
        cmdLine = cmdLine.replace("{deviceName}", (scriptDetails.getDeviceName() != null) ? asSingleArgument(scriptDetails.getDeviceName()) : "");
        if (cmdLine.contains("env{parentScalarProps}")) {
            if (scriptDetails.getParentScalarProps() != null) {
                pb.environment().put("parentScalarProps", scriptDetails.getParentScalarProps().toString());
            }
            cmdLine = cmdLine.replaceAll("\\s*env\\{parentScalarProps\\}\\s*", " ");
        }
        if (scriptDetails.getParentScriptOutput() != null) {
            pb.environment().put("parentScriptOutput", scriptDetails.getParentScriptOutput());
        }
        if (scriptDetails.isTestCredentials()) {
            pb.environment().put("isTestCredentials", "true");
        }
        if (scriptDetails.isRediscovery()) {
            pb.environment().put("isRediscovery", "true");
        }
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.getConstructedCommandLineForDiscovery() :: scriptID: {0}, device: {1}, command to execute before Args replacement: {2}", new Object[]{scriptDetails.getScriptID(), scriptDetails.getDeviceName(), cmdLine});
        String constructedCmd = getConstructedCommandLine(cmdLine, scriptDetails.getCredentialProps(), pb);
        return constructedCmd;
    }

    private String getConstructedCommandLineForMonitor(MonitorScriptDetails scriptDetails, String fileName, String ext, ProcessBuilder pb) {
        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.getConstructedCommandLineForMonitor() :: scriptID: {0}, device: {1}, filePath: {2}", new Object[]{scriptDetails.getScriptID(), scriptDetails.getDeviceName(), fileName});
        String cmdLine = scriptDetails.getCommandLine();
        cmdLine = cmdLine.replace("${FileName}" + ext, fileName);
        cmdLine = cmdLine.replace("{deviceName}", (scriptDetails.getDeviceName() != null) ? asSingleArgument(scriptDetails.getDeviceName()) : "");
        cmdLine = cmdLine.replace("{monitorName}", (scriptDetails.getMonitorName() != null) ? asSingleArgument(scriptDetails.getMonitorName()) : "");
        cmdLine = cmdLine.replace("{reportingServer}", (scriptDetails.getReportingServer() != null) ? asSingleArgument(scriptDetails.getReportingServer()) : "");
        cmdLine = cmdLine.replace("{displayName}", (scriptDetails.getDisplayName() != null) ? asSingleArgument(scriptDetails.getDisplayName()) : "");

        if (cmdLine.contains("env{scalarProps}")) {
            if (scriptDetails.getScalarProps() != null) {
                pb.environment().put("scalarProps", scriptDetails.getScalarProps().toString());
            }
            cmdLine = cmdLine.replaceAll("\\s*env\\{scalarProps\\}\\s*", " ");
        }

        if (cmdLine.contains("env{parentScalarProps}")) {
            if (scriptDetails.getParentScalarProps() != null) {
                pb.environment().put("parentScalarProps", scriptDetails.getParentScalarProps().toString());
            }
            cmdLine = cmdLine.replaceAll("\\s*env\\{parentScalarProps\\}\\s*", " ");
        }

        OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.getConstructedCommandLineForMonitor() :: scriptID: {0}, device: {1}, command to execute before Args replacement: {2}", new Object[]{scriptDetails.getScriptID(), scriptDetails.getDeviceName(), cmdLine});
        String constructedCmd = getConstructedCommandLine(cmdLine, scriptDetails.getCredentialProps(), pb);
        return constructedCmd;
    }

    private String getConstructedCommandLine(String cmdLine, Properties credentialProps, ProcessBuilder pb) {
        if (credentialProps != null && !credentialProps.isEmpty()) {
            // env{key} placeholders are passed as environment variables and removed from the command line
            Matcher envMatcher = cmdLineEnvPattern.matcher(cmdLine);
            List<String> matchedKeys = new ArrayList<>();
            while (envMatcher.find()) {
                String key = envMatcher.group(1);
                String lowerKey = key.toLowerCase();
                if (credentialProps.containsKey(lowerKey)) {
                    matchedKeys.add(key);
                    pb.environment().put(key, credentialProps.getProperty(lowerKey));
                }
            }

            for (String key : matchedKeys) {
                cmdLine = cmdLine.replaceAll("\\s*env\\{" + Pattern.quote(key) + "\\}\\s*", " ");
            }

            // remaining {key} placeholders are substituted inline
            Matcher matcher = cmdLineVarPattern.matcher(cmdLine);
            List<String> varKeys = new ArrayList<>();
            while (matcher.find()) {
                varKeys.add(matcher.group(1));
            }

            for (String key : varKeys) {
                String lowerKey = key.toLowerCase();
                if (credentialProps.containsKey(lowerKey)) {
                    cmdLine = cmdLine.replace("{" + key + "}", asSingleArgument(credentialProps.getProperty(lowerKey)));
                }
            }
        }
        return cmdLine;
    }

    // Keeps a substituted value in one argument when the command line is split on spaces
    private String asSingleArgument(String value) {
        return value.replace(' ', '\u0000');
    }

    private void runScriptAndGetOutput(ScriptDetails scriptDetails, ScriptResult result, List<String> command, ProcessBuilder pb) throws ScriptExecutionException, TimeoutException, IOException {

        pb.command(command);
        pb.redirectErrorStream(true);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.runScriptAndGetOutput() :: Exception while starting the process for scriptID: {0}", new Object[]{scriptDetails.getScriptID()});
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.runScriptAndGetOutput() :: Exception Details: ", e);
            throw new ScriptExecutionException(NmsUtil.GetString("webclient.process.wrong.cmd"));
        } finally {
            if (p != null) {
                p.getOutputStream().close();
            }
        }
        StringBuilder buffer = new StringBuilder();
        try {
            // Interrupts this thread once the script timeout elapses
            final Timer timer = new Timer();
            timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf(scriptDetails.getTimeout() * 1000));
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                p.waitFor();
                col.join();
            } catch (InterruptedException e) {
                Thread.interrupted();
                throw new TimeoutException(MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), scriptDetails.getTimeout()));
            } finally {
                timer.cancel();
            }
            result.setExitCode(p.exitValue());
            getExecResult(result, buffer.toString());

            if (scriptDetails instanceof DiscoveryScriptDetails) {
                DiscoveryScriptDetails devScript = ((DiscoveryScriptDetails) scriptDetails);
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.runScriptAndGetOutput() :: scriptID: {0}, device: {1}", new Object[]{scriptDetails.getScriptID(), devScript.getDeviceName()});
            } else if (scriptDetails instanceof MonitorScriptDetails) {
                MonitorScriptDetails monScript = ((MonitorScriptDetails) scriptDetails);
                OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptExecutionHandler.runScriptAndGetOutput() :: scriptID: {0}, monitor : {1} device: {2}", new Object[]{scriptDetails.getScriptID(), monScript.getMonitorName(), monScript.getDeviceName()});
            }
            if (col.isAlive()) {
                col.interrupt();
            }
        } finally {
            if (p != null) {
                p.destroy();
            }
            command = null;
        }
    }

    private synchronized String getScriptFileName(long scriptID, int scriptType) {
        StringBuffer sb = new StringBuffer();
        sb.append(scriptType == OpenFWConstants.OPENFW_SCRIPT_TYPE_DISCOVERY_INT ? "discovery" : "monitor")
                .append("_script_")
                .append(scriptID)
                .append("_")
                .append(scriptType);
        return sb.toString();
    }

    private String getFileChecksum(String fullFilePath) {
        FileInputStream fis = null;
        StringBuilder checkSum = new StringBuilder();
        try {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            File inputFile = new File(fullFilePath);
            if (inputFile.exists()) {
                fis = new FileInputStream(inputFile);
                byte[] byteArray = new byte[1024];
                int bytesCount = 0;
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    sha256Digest.update(byteArray, 0, bytesCount);
                }
                byte[] bytes = sha256Digest.digest();
                for (int i = 0; i < bytes.length; i++) {
                    checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                }
            } else {
                OpenFWConstants.LOGOUT.log(Level.WARNING, "ScriptExecutionHandler.getFileChecksum() :: File does not exist for checksum calculation: {0}", new Object[]{fullFilePath});
            }
        } catch (Exception e) {
            OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptExecutionHandler.getFileChecksum() :: Exception while calculating checksum for file: " + fullFilePath, e);
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }
        return checkSum.toString();
    }

    private ScriptResult getExecResult(ScriptResult result, String output) {
        result.setOutput(output);
        Scanner s = new Scanner(output);
        while (s.hasNextLine()) {
            String line = s.nextLine();
            if (line.startsWith("Message:") || line.startsWith("Message :")) {
                result.setMessage(line.substring("Message".length()).replaceFirst("^\\s*:\\s*", ""));
                break;
            } else if (line.startsWith("Error:") || line.startsWith("Error :")) {
                result.setErrMessage(line.substring("Error".length()).replaceFirst("^\\s*:\\s*", ""));
                break;
            }
        }
        s.close();
        return result;
    }

    private class InterruptCommand extends TimerTask {

        Thread target = null;

        public InterruptCommand(Thread target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.interrupt();
        }
    }

    private class CommandOutputListener extends Thread {

        Process p;
        StringBuilder sb;

        public CommandOutputListener(Process p, StringBuilder sb) {
            this.p = p;
            this.sb = sb;
        }

        @Override
        public void run() {
            Scanner s = null;
            try {
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), NmsUtil.getParameter("CHAR_ENCODING"))));
                if (s.hasNextLine()) {
                    sb.append(s.nextLine());
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(s.nextLine());
                }
            } catch (Exception ex) {
                OpenFWConstants.LOGERR.log(Level.SEVERE, "CommandOutputListener.run() :: Exception while reading output for the command.", ex);
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception ex) {
                    OpenFWConstants.LOGERR.log(Level.SEVERE, "CommandOutputListener.run() :: Exception while closing Scanner.", ex);
                }
            }
        }
    }
}
