/*
 * Builds a standard date picker dialog and, on API level 24 only, uses reflection to replace the
 * picker's internal delegate with the spinner delegate. findField locates each private field by
 * name or, failing that, by type. The constructor then discards the old delegate and child views,
 * installs a new spinner delegate and re-initialises the picker with the caller's date. Any
 * reflection failure is swallowed, and the dialog stays as the superclass built it.
 */
package com.zalratra.android.utility;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class DatePickerDialogFix extends DatePickerDialog{

    public DatePickerDialogFix(
            Context context,
            OnDateSetListener listener,
            int year,
            int month,
            int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            try {
                DatePicker picker = null;
                Field pickerField = findField(DatePickerDialog.class, DatePicker.class, "mDatePicker");
                // If findField returned null, this or a later step throws inside the try, and the
                // catch abandons the swap.
                picker = (DatePicker) pickerField.get(this);

                Field delegateField = findField(DatePicker.class,
                        Class.forName("android.widget.DatePicker$DatePickerDelegate"), "mDelegate");
                Object delegate = delegateField.get(picker);
                Class<?> spinnerDelegateClass =
                        Class.forName("android.widget.DatePickerSpinnerDelegate");

                // The rebuild is skipped when the picker already uses the spinner delegate.
                if (delegate.getClass() != spinnerDelegateClass) {
                    delegateField.set(picker, null); // throw out the current delegate
                    picker.removeAllViews(); // remove the current child views
                    Constructor spinnerDelegateConstructor = spinnerDelegateClass
                            .getDeclaredConstructor(DatePicker.class, Context.class, AttributeSet.class,
                                    int.class, int.class);
                    spinnerDelegateConstructor.setAccessible(true);

                    // instantiate the spinner delegate
                    Object spinnerDelegate = spinnerDelegateConstructor.newInstance(picker, context, null,
                            android.R.attr.datePickerStyle, 0);
                    // The new delegate is in place before init runs, so init and the two setters
                    // act on the spinner delegate. init also registers this dialog again as the
                    // date-change listener.
                    delegateField.set(picker, spinnerDelegate);

                    // set up the picker again
                    picker.init(year, month, dayOfMonth, this);
                    picker.setCalendarViewShown(false);
                    picker.setSpinnersShown(true);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * getDeclaredField searches objectClass only, not its superclasses. If the name is absent, the
     * first declared field whose type is exactly fieldClass is used; getDeclaredFields has no
     * fixed order, so with two such fields either one may be returned. null means neither lookup
     * found a field.
     */
    private Field findField(Class objectClass, Class fieldClass, String expectedName) {
        try {
            Field field = objectClass.getDeclaredField(expectedName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            // search for it if it wasn't found under the expected ivar name
        }

        Field[] fields = objectClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == fieldClass) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
