// Stand-in for the crystal range seekbar's change listener (com.crystal:crystalrangeseekbar is not
// served here): told the selected min and max while they change.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
