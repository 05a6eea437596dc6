/*
 * Write-only command 0xA0 carrying one byte: the cage id cast to byte, so 258 becomes 2.
 */
package com.bribevex.pillbox.lib.cmd;

public class CmdEnableLedA0 extends PillboxCmd {
    public CmdEnableLedA0(int cageId) {
        super(new byte[]{(byte) cageId});
    }
    @Override
    public Byte getWriteCmdId() {
        return (byte) (0xA0);
    }

    @Override
    public String getName() {
        return "EnableLED";
    }
}
