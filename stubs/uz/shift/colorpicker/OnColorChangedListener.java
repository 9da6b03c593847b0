// Replacement for the colour picker library's listener (the library is not served).
package uz.shift.colorpicker;

public interface OnColorChangedListener {
    /** c is the newly selected colour (ARGB). */
    void onColorChanged(int c);
}
