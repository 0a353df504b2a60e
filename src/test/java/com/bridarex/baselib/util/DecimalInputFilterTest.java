/*
 * Checks that DecimalInputFilter on an EditText lets at most one digit follow the point, for
 * positive and negative readings.
 */
package com.bridarex.baselib.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calibration fields take a reading with at most one decimal digit. */
@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    @Test
    public void calibrationFieldKeepsOneDecimalDigit() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new DecimalInputFilter()});
        field.setText("24");
        field.append(".2");
        // A second digit after the point is refused, so the text stays 24.2.
        field.append("5");
        assertEquals("24.2", field.getText().toString());
        // A minus sign with one decimal digit passes whole.
        field.setText("-20.5");
        assertEquals("-20.5", field.getText().toString());
    }
}
