/*
 * Stand-in for the StreamBase runtime's base class of input adapters.
 */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class InputAdapter extends Operator {
}
