/*
 * Runs this class's main in a child JVM as root, where it loads bccj through BccUnix and switches
 * group, then user. It prints the Uid and Gid from /proc/self/status. The parent joins each output
 * line with '|' and compares the result with what the id command reports for nobody.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;

/**
 * The native library bccj, loaded through BccUnix in a child JVM that starts as root.
 */
public class BccUnixTest {
    /** In the child: change to the given group and user, then print the ids the process has. */
    public static void main(String[] args) throws Exception {
        System.out.println(BccUnix.loadLibrary());
        try {
            BccUnix.setGroupID(args[0]);
            BccUnix.setUserID(args[1]);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Only the second field, the real id, of each line is printed, Uid before Gid in file
        // order.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
            if (line.startsWith("Uid:") || line.startsWith("Gid:"))
                System.out.println(line.split("\\s+")[1]);
    }

    private static String child(String group, String user) throws Exception {
        // target/native lets the child find bccj; merged error output is captured along with the
        // rest.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.library.path=target/native", BccUnixTest.class.getName(),
                group, user).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null;)
            out.append(line).append('|');
        p.waitFor();
        return out.toString();
    }

    private static String id(String option, String name) throws Exception {
        Process p = new ProcessBuilder("id", option, name).start();
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    @Test
    public void rootBecomesTheNamedUserAndGroup() throws Exception {
        Assume.assumeTrue("root".equals(System.getProperty("user.name")));
        assertEquals("true|" + id("-u", "nobody") + "|" + id("-g", "nobody") + "|", child("nogroup", "nobody"));
        // With an unknown user the group change holds but the user change fails, so its message
        // prints and the uid stays 0.
        assertEquals("true|setUserID nosuchuser: no such user|0|" + id("-g", "nobody") + "|",
                child("nogroup", "nosuchuser"));
    }
}
