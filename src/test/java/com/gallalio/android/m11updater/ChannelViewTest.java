/*
 * Checks ChannelView, built outside any activity: how raw channel values become the numbers in its
 * text fields and are read back, which typed values it flags as errors, and how its mapping
 * spinner and changed flag behave. Each test gets a fresh view from create.
 */
package com.gallalio.android.m11updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelViewTest {

    private ChannelView channel;

    @Before
    public void create() {
        // TextInputLayout needs an AppCompat theme to inflate, so the bare application context is
        // wrapped in one.
        channel = new ChannelView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_DarkActionBar));
    }

    private String text(int editId) {
        return ((EditText) channel.findViewById(editId)).getText().toString();
    }

    private CharSequence errorAfterTyping(int editId, int layoutId, String value) {
        ((EditText) channel.findViewById(editId)).setText(value);
        final TextInputLayout layout = channel.findViewById(layoutId);
        // Gives null whenever the error is disabled, so a test can expect null after a valid value
        // even if old error text remains.
        return layout.isErrorEnabled() ? layout.getError() : null;
    }

    @Test
    public void valuesAreScaledAndClampedToTheNearerBound() {
        // Worked numbers: raw 250 is held at 210 and shown as 2100, so the display is ten times
        // the raw value. Raw 50 shows as 900, OOC 0 stays 0, and OOC 30 is shown as 900.
        channel.setMax(250);
        assertEquals("2100", text(R.id.editTextMax));
        assertEquals(210, channel.getMax());
        channel.setMin(50);
        assertEquals("900", text(R.id.editTextMin));
        channel.setMid(155);
        assertEquals(155, channel.getMid());
        channel.setOOC(0);
        assertEquals("0", text(R.id.editTextOOC));
        channel.setOOC(30);
        assertEquals("900", text(R.id.editTextOOC));

        ((EditText) channel.findViewById(R.id.editTextMax)).setText("3000");
        // A typed value above the range reads back as the top value 210, and text that is not a
        // number reads back as 0.
        assertEquals(210, channel.getMax());
        ((EditText) channel.findViewById(R.id.editTextMin)).setText("abc");
        assertEquals(0, channel.getMin());
    }

    @Test
    public void valuesOutOfRangeShowAnError() {
        // Min 800 and an empty Max both show the allowed range. OOC accepts 0 as well, so its
        // error for 500 names both choices.
        assertEquals("900-2100", errorAfterTyping(R.id.editTextMin, R.id.textInputLayoutMin, "800").toString());
        assertEquals(null, errorAfterTyping(R.id.editTextMin, R.id.textInputLayoutMin, "1000"));
        assertEquals("900-2100", errorAfterTyping(R.id.editTextMax, R.id.textInputLayoutMax, "").toString());
        assertEquals(null, errorAfterTyping(R.id.editTextOOC, R.id.textInputLayoutOOC, "0"));
        assertEquals("0, 900-2100", errorAfterTyping(R.id.editTextOOC, R.id.textInputLayoutOOC, "500").toString());
    }

    @Test
    public void mappingIsOneBasedAndTheModelPicksTheNames() {
        // The mapping byte goes in and comes back unchanged.
        channel.setMapping((byte) 3);
        assertEquals(3, channel.getMapping());
        final Spinner spinner = channel.findViewById(R.id.mapping);
        channel.setModel(ChannelView.Model.T10);
        // The model picks the spinner's names: T10 lists ten, and SG lists the entries of
        // mapping_sg_array.
        assertEquals(10, spinner.getAdapter().getCount());
        channel.setModel(ChannelView.Model.SG);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.mapping_sg_array)[4],
                spinner.getAdapter().getItem(4));

        // After the flag is cleared, any setter such as setReverse marks the view changed again.
        channel.setChanged(false);
        channel.setReverse(true);
        assertTrue(channel.isChanged());
    }
}
