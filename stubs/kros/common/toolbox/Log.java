package kros.common.toolbox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * the gate's loggers, handed on to log4j 2.
 */
public class Log {

    public static Logger log(String name, String context) {
        return LogManager.getLogger(name + "." + context);
    }
}
