// Stand-in for the stream SDK's CommandWriter: writes a command as AMF0 values (name, transaction id if any, arguments).
package com.quanoria.uv.core.codec;

import com.quanoria.uv.amf.support.DefaultObjectEncoder;
import com.quanoria.uv.core.command.Command;

import java.io.IOException;
import java.io.OutputStream;

public final class CommandWriter {

    private CommandWriter() {
    }

    /**
     * @param transactionId
     *          written after the name when not null; FLV script data has none
     */
    public static void writeCommand(OutputStream output, Command command, DefaultObjectEncoder encoder,
            Number transactionId) throws IOException {
        encoder.encode(output, command.name);
        if (transactionId != null)
            encoder.encode(output, transactionId);
        if (command.args != null) {
            for (Object arg : command.args)
                encoder.encode(output, arg);
        }
    }
}
