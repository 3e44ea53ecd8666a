// Stand-in for the obfuscated name c.d.a.a.c_2: colorpicker's ColorPickerDialog, with k_2 as its Builder.
package c.d.a.a;

import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

public final class c_2 {
    public static k_2 g() {
        return new k_2(ColorPickerDialog.newBuilder());
    }

    public static final class k_2 {
        private final ColorPickerDialog.Builder builder;

        k_2(ColorPickerDialog.Builder builder) {
            this.builder = builder;
        }

        public k_2 a(int color) {
            builder.setColor(color);
            return this;
        }

        public k_2 c(int dialogId) {
            builder.setDialogId(dialogId);
            return this;
        }

        public void a(FragmentActivity activity) {
            builder.show(activity);
        }
    }
}
