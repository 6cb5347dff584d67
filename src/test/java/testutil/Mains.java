package testutil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main in a JVM of its own (the mains end with System.exit), in a given folder. */
public final class Mains
{
    private Mains()
    {
    }

    /** The exit code and everything the program printed. */
    public static final class Result
    {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    public static Result run(File dir, List<String> jvmArgs, Class<?> main, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path") + File.pathSeparator + new File("target/classes").getAbsolutePath());
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }
}
