package kros.common.toolbox;

import kros.common.enums.Command;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a command queued for a device, with its parameter.
 */
public class CommandDescriptor {

    private final Command command;
    private final Object param;

    public CommandDescriptor(Command command) {
        this(command, null);
    }

    public CommandDescriptor(Command command, Object param) {
        this.command = command;
        this.param = param;
    }

    public Command getCommand() {
        return command;
    }

    public Object getParam() {
        return param;
    }
}
