package com.f1j.spreadsheet;

// Maps the low opcode byte to its high byte and, where known, to a fixed record length (255 = none).
class OpcodeTable {
    byte[] prefixes;
    byte[] slots;

    OpcodeTable() {
        prefixes = new byte[256];
        slots = new byte[256];
        for (int i = 0; i < 256; ++i) {
            // -1 (255) in both arrays means no prefix and no fixed length.
            slots[i] = (prefixes[i] = -1);
        }
    }

    short getSlot(final short opcode) {
        return (short)(this.slots[opcode & 0xFF] & 0xFF);
    }

    short toFullOpcode(final short op) {
        // An unregistered low byte yields high byte 0xFF.
        return (short)((this.prefixes[op & 0xFF] & 0xFF) << 8 | (op & 0xFF));
    }

    boolean hasSlot(final short x) {
        return (this.slots[x & 0xFF] & 0xFF) < 255;
    }

    void setPrefix(final short opcode) {
        // Leaves any slot already set for this low byte in place.
        this.prefixes[opcode & 0xFF] = (byte)(opcode >> 8);
    }

    void setSlot(final short opcode, final int len) {
        this.prefixes[opcode & 0xFF] = (byte)(opcode >> 8);
        // len must fit 0..254; 255 (or -1) means no fixed length.
        this.slots[opcode & 0xFF] = (byte)len;
    }
}
