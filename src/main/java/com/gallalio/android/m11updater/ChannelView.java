/*
 * Edits one channel's settings: a mapping choice, a reverse flag, and min, mid, max and OOC values
 * typed as numbers. Setters take device units, multiply by ten and clamp into 900-2100 before
 * writing text. Getters parse the text, clamp again and divide by ten, so setMax(150) shows "1500"
 * and getMax() returns 150. Every edit, toggle or spinner selection raises one shared changed
 * flag, which callers read with isChanged and reset with setChanged. setModel swaps the list of
 * mapping names the spinner offers.
 */
package com.gallalio.android.m11updater;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelView extends LinearLayout {

    /**
     * Selects which name array setModel loads; T12 and any value other than T10 or SG take the
     * default array.
     */
    public enum Model {
        T12, T10, SG
    }

    private final Context context;

    private CheckBox reverseCheckBox;
    private Spinner mappingSpinner;
    private EditText minEdit;
    private EditText maxEdit;
    private EditText midEdit;
    private EditText oocEdit;

    private TextInputLayout minLayout;
    private TextInputLayout maxLayout;
    private TextInputLayout midLayout;
    private TextInputLayout oocLayout;

    private ArrayAdapter<String> adapter;
    /**
     * Backing list for the adapter, which holds this exact list, so setModel refills it in place;
     * its size also bounds setMapping.
     */
    private final ArrayList<String> mappingNames = new ArrayList<String>();
    /**
     * A loaded mapping past the current names, which the spinner cannot select; getMapping returns
     * it until another name is picked or another mapping is set. 0 when there is none.
     */
    private byte unlistedMapping = 0;
    // The position the spinner settles on meanwhile; its own layout may report it as selected.
    private int unlistedPosition;

    private TextView headerView;
    /**
     * The setters also fire these listeners: setText triggers the text watcher and setChecked a
     * toggle, so loading values marks the view changed until setChanged(false) is called.
     */
    private boolean changed = false;

    // Values outside 900-2100 snap to the nearer bound.
    private int clampChannel(final int value) {
        if (value <= 2100 && value >= 900) {
            return value;
        }
        // Example: 2500 is 400 from 2100 and 1600 from 900, giving 2100; 500 gives 900.
        return Math.abs(value - 2100) <= Math.abs(value - 900) ? 2100 : 900;
    }

    // Like clampChannel, but 0 is kept as is.
    private int clampOocChannel(final int value) {
        // Zero must bypass clampChannel, which would turn it into 900 (0 is 2100 from 2100 but
        // only 900 from 900).
        if (value == 0) {
            return 0;
        }
        return clampChannel(value);
    }

    private void initViews() {
        // Inflates the layout as children of this view; every findViewById below depends on this
        // having run first.
        inflate(context, R.layout.channel_view, this);

        headerView = findViewById(R.id.textViewHeader);

        mappingSpinner = findViewById(R.id.mapping);

        minEdit = findViewById(R.id.editTextMin);
        midEdit = findViewById(R.id.editTextMid);
        maxEdit = findViewById(R.id.editTextMax);
        oocEdit = findViewById(R.id.editTextOOC);

        reverseCheckBox = findViewById(R.id.checkboxReverse);

        minLayout = findViewById(R.id.textInputLayoutMin);
        maxLayout = findViewById(R.id.textInputLayoutMax);
        midLayout = findViewById(R.id.textInputLayoutMid);
        oocLayout = findViewById(R.id.textInputLayoutOOC);

        reverseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changed = true;
            }
        });

        // The adapter wraps mappingNames itself, which is why setModel can change the names later
        // without building a new adapter.
        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, mappingNames);

        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        mappingSpinner.setAdapter(adapter);

        mappingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != unlistedPosition) unlistedMapping = 0;
                changed = true;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                changed = true;
            }
        });

        final TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                changed = true;
                // err starts true, so text that does not parse, including an empty field, shows
                // the error; it clears only after a successful parse of an in-range value.
                boolean err = true;
                // The edited field is told apart by its Editable's hash code.
                if (s.hashCode() == oocEdit.getText().hashCode()) {
                    try {
                        // Accepts 900-2100 inclusive or exactly 0; e.g. 950 and 0 pass, 500 and
                        // 2200 fail.
                        if (Integer.parseInt(s.toString()) <= 2100 && Integer.parseInt(s.toString()) >= 900 ||
                                Integer.parseInt(s.toString()) == 0) {
                            err = false;
                        }
                    } catch (Exception ignored) {
                    }
                    // A valid value disables the error row and returns before setError, so an
                    // earlier message does not reappear.
                    oocLayout.setErrorEnabled(err);
                    if (!err) return;
                    oocLayout.setError("0, 900-2100");
                } else {
                    try {
                        if (Integer.parseInt(s.toString()) <= 2100 && Integer.parseInt(s.toString()) >= 900) {
                            err = false;
                        }
                    } catch (Exception ignored) {
                    }
                    if (s.hashCode() == minEdit.getText().hashCode()) {
                        minLayout.setErrorEnabled(err);
                        if (!err) return;
                        minLayout.setError("900-2100");
                    } else if (s.hashCode() == maxEdit.getText().hashCode()) {
                        maxLayout.setErrorEnabled(err);
                        if (!err) return;
                        maxLayout.setError("900-2100");
                    } else if (s.hashCode() == midEdit.getText().hashCode()) {
                        midLayout.setErrorEnabled(err);
                        if (!err) return;
                        midLayout.setError("900-2100");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Runs after the adapter exists, because setModel calls notifyDataSetChanged, and before
        // the watchers are attached; it fills the spinner with the default names.
        setModel(Model.T12);

        midEdit.addTextChangedListener(textWatcher);
        minEdit.addTextChangedListener(textWatcher);
        maxEdit.addTextChangedListener(textWatcher);
        oocEdit.addTextChangedListener(textWatcher);
    }

    public ChannelView(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ChannelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ChannelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public boolean isChanged() {
        return changed;
    }

    public byte getMapping() {
        if (unlistedMapping != 0) return unlistedMapping;
        // Spinner positions are zero-based and mapping values one-based: position 0 returns 1.
        // With no selection the position is -1 and this returns 0.
        return (byte) (mappingSpinner.getSelectedItemPosition() + 1);
    }

    public int getMax() {
        try {
            // Example: "1555" stays 1555 and returns 155 by integer division; "3000" clamps to
            // 2100 and returns 210; empty or non-numeric text returns 0.
            return clampChannel(Integer.parseInt(maxEdit.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMid() {
        try {
            return clampChannel(Integer.parseInt(midEdit.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMin() {
        try {
            return clampChannel(Integer.parseInt(minEdit.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getOOC() {
        try {
            // An OOC of zero returns 0, the same value a parse failure gives.
            return clampOocChannel(Integer.parseInt(oocEdit.getText().toString())) / 10;
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getReverse() {
        return reverseCheckBox.isChecked();
    }

    public void setChanged(final boolean changed) {
        this.changed = changed;
    }

    public void setHeader(final String headerString) {
        headerView.setText(headerString);
    }

    public void setHorizontal(final boolean horizontal) {
        ((LinearLayout) findViewById(R.id.layout)).setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    public void setMapping(final byte value) {
        // The mask reads the byte as unsigned, so (byte) 200 gives 199 rather than a negative
        // index; value 3 selects position 2, the inverse of getMapping.
        int n = (value & 0xFF) - 1;
        if (n >= mappingNames.size()) {
            unlistedMapping = value;
            // The spinner keeps its selection, cut to the names it now holds.
            unlistedPosition = Math.max(0, Math.min(mappingSpinner.getSelectedItemPosition(), mappingNames.size() - 1));
        } else {
            unlistedMapping = 0;
            mappingSpinner.setSelection(n);
        }
    }

    public void setMappingEnabled(final boolean enabled) {
        mappingSpinner.setEnabled(enabled);
    }

    public void setMax(final int value) {
        // Example: 150 shows "1500"; 50 becomes 500 and is clamped to 900.
        maxEdit.setText(Integer.toString(clampChannel(value * 10)));
    }

    public void setMid(final int value) {
        midEdit.setText(Integer.toString(clampChannel(value * 10)));
    }

    public void setMidEnabled(final boolean enabled) {
        midEdit.setEnabled(enabled);
    }

    public void setMin(final int value) {
        minEdit.setText(Integer.toString(clampChannel(value * 10)));
    }

    public void setModel(final Model model) {
        final String[] names;
        switch (model) {
            case T10:
                names = context.getResources().getStringArray(R.array.mapping_t10_array);
                break;
            case SG:
                names = context.getResources().getStringArray(R.array.mapping_sg_array);
                break;
            default:
                names = context.getResources().getStringArray(R.array.mapping_array);
                break;
        }
        // The list is cleared and refilled instead of replaced, because the adapter keeps a
        // reference to this same object.
        mappingNames.clear();
        Collections.addAll(mappingNames, names);
        adapter.notifyDataSetChanged();
    }

    public void setOOC(final int value) {
        // Value 0 shows "0"; any other value is scaled and clamped like the other fields.
        oocEdit.setText(Integer.toString(clampOocChannel(value * 10)));
    }

    public void setReverse(final boolean value) {
        reverseCheckBox.setChecked(value);
    }

    public void setReverseEnabled(final boolean enabled) {
        reverseCheckBox.setEnabled(enabled);
    }
}
