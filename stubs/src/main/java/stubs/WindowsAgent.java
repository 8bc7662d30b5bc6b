// Stand-in for Windows: a Java agent (-javaagent:stubs jar) that makes the JVM report os.name
// "Windows 10". The Unix process launcher reads os.name when java.lang.ProcessImpl is first
// initialized, so that class is initialized first and ProcessBuilder.start() keeps working.
package stubs;

public final class WindowsAgent {
    private WindowsAgent() {}

    public static void premain(String args) throws ClassNotFoundException {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
    }
}
