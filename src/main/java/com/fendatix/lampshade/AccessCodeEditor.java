package com.fendatix.lampshade;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * The access code dialog: one field of at most 8 letters or digits, confirm and cancel.
 */
final class AccessCodeEditor {
    static AlertDialog show(Activity activity, String current, Consumer<String> confirmed, Runnable dismissed) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Anything but ASCII letters and digits is dropped as it is typed.
        InputFilter plain = (source, start, end, dest, dstart, dend) -> {
            String kept = source.subSequence(start, end).toString().replaceAll("[^A-Za-z0-9]", "");
            return kept.length() == end - start ? null : kept;
        };
        field.setFilters(new InputFilter[]{plain, new InputFilter.LengthFilter(8)});
        field.setHint("8 位 Access Code");
        field.setText(current);
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(48, 16, 48, 0);
        frame.addView(field);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("打印机 Access Code")
            .setMessage("请输入打印机屏幕上显示的 8 位 Access Code")
            .setView(frame)
            .setPositiveButton("确定", (d, w) -> confirmed.accept(field.getText().toString()))
            .setNegativeButton("取消", null)
            .create();
        dialog.setOnDismissListener(d -> dismissed.run());
        dialog.show();
        return dialog;
    }
}
