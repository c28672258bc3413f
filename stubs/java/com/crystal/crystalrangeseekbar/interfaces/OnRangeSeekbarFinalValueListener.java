// Stand-in for the crystal range seekbar's final-value listener (com.crystal:crystalrangeseekbar is
// not served here): told the selected min and max once a change is done.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
