/*
 * Write-only command that clears one checkpoint by sending a one-bit mask.
 */
package com.bribevex.pillbox.lib.cmd;

public class CmdClearOneCheckPointByIndexB9 extends PillboxCmd {
    /**
     * One bit per checkpoint, 1 to 6; for example index 3 selects params[2] = 0x04, which is bit
     * 2.
     */
    private byte params[] = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

    /**
     *
     * @param index
     *            the index of checkpoint,from 1 to 6;
     */
    public CmdClearOneCheckPointByIndexB9(int index) {
        // Indexes outside 1..6 return early and leave the write parameters unset.
        if(index<=0 || index>params.length){
            return;
        }
        setWriteParams(new byte[]{params[index - 1]});
    }

    @Override
    public Byte getWriteCmdId() {
        return CMD_ID_WRITE_CLEAR_ONE_CHECKPOINT;
    }

    @Override
    public String getName() {
        return "Clear Check Point By Index";
    }

}
