package com.soltevo.common.remote.jvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main class of a JVM to launch and its program arguments. The launcher supplies the java
 * program and the class path.
 */
public class JvmLaunchCommand {

    private String className;

    private String[] args;

    public JvmLaunchCommand(String className, String... args) {
        this.className = className;
        setArgs(args);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * A copy of the program arguments.
     */
    public String[] getArgs() {
        return args.clone();
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args.clone();
    }

    /**
     * {@code <java> [jvmOptions] -cp <classPath> <className> <args>}.
     */
    List<String> toArgumentList(String java, List<String> jvmOptions, String classPath) {
        List<String> argv = new ArrayList<>();
        argv.add(java);
        argv.addAll(jvmOptions);
        argv.add("-cp");
        argv.add(classPath);
        argv.add(className);
        argv.addAll(Arrays.asList(args));
        return argv;
    }

    @Override
    public String toString() {
        return className + (args.length == 0 ? "" : " " + String.join(" ", args));
    }
}
