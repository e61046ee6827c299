/*
 * Stand-in for the StreamBase marker of operators whose properties are set through bean setters.
 */
package com.melnodor.sb.operator;

public interface Parameterizable {
}
