/*
 * Names the gate kinds and computes one boolean from two inputs. Every kind after NOR passes the
 * left input through unchanged. byIndex maps any int onto a kind.
 */
package hu.lanvevio.cookie.logic;

public enum LogicGate {
    AND,
    OR,
    NOT,
    XOR,
    NAND,
    NOR,
    MEMORY,
    DIODE_RIGHT,
    DIODE_LEFT,
    DIODE_DOWN,
    DIODE_UP,
    DELAY,
    NEURAL;

    public boolean evaluate(boolean left, boolean right) {
        return switch (this) {
            case AND -> left && right;
            case OR -> left || right;
            case NOT -> !left;
            case XOR -> left ^ right;
            case NAND -> !left || !right;
            case NOR -> !left && !right;
            case MEMORY -> left;
            case DIODE_RIGHT, DIODE_LEFT, DIODE_DOWN, DIODE_UP -> left;
            case DELAY, NEURAL -> left;
        };
    }

    public static LogicGate byIndex(int index) {
        LogicGate[] values = values();
        // floorMod keeps negative indices in range: with 13 kinds, -1 maps to NEURAL and 13 wraps
        // to AND.
        return values[Math.floorMod(index, values.length)];
    }
}
