// Stand-in for the stream SDK's Command: a named call with its arguments.
package com.quanoria.uv.core.command;

public class Command {

    public final String name;
    public final Object[] args;

    public Command(String name, Object... args) {
        this.name = name;
        this.args = args;
    }
}
