/*
 * Stand-in for the StreamBase runtime's count of an operator's input and output ports.
 */
package com.melnodor.sb.operator;

public class PortCounts {
    private final int inputPorts;
    private final int outputPorts;

    public PortCounts(int inputPorts, int outputPorts) {
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
    }

    @Override
    public String toString() {
        return inputPorts + " in, " + outputPorts + " out";
    }
}
