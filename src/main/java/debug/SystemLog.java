package debug;

/**
 * Logging is disabled.
 */
public class SystemLog {

    /**
     * Discards every message.
     */
    public static void out(String out){
    }
}
