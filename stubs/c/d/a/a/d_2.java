// Stand-in for the obfuscated name c.d.a.a.d_2: colorpicker's ColorPickerDialogListener.
package c.d.a.a;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public interface d_2 extends ColorPickerDialogListener {
    void a(int dialogId, int color);

    @Override
    default void onColorSelected(int dialogId, int color) {
        a(dialogId, color);
    }
}
