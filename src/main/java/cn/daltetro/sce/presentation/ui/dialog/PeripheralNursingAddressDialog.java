/*
 * Collects a nursing address through four numbered fields (building, floor, room and bed) plus a
 * free-text field, and pairs each numbered field with an indicator view. A watcher on each
 * numbered field shows a green box on its indicator when the field holds text and a blank box when
 * it is empty. The save button's click is passed on to the listener that setOnButtonClicked
 * stored. The editors are public fields so the caller can read the entered values.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.daltetro.sce.R;

public class PeripheralNursingAddressDialog extends Dialog implements View.OnClickListener {

    public PeripheralNursingAddressDialog(Context context) {
        super(context, R.style.DialogTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_peripheral_nursing_address, null);
        // Uses the ordinary Dialog setContentView, which this class does not override.
        setContentView(view);

        buildingNumberIndicator = view.findViewById(R.id.building_number_indicator);
        floorNumberIndicator = view.findViewById(R.id.floor_number_indicator);
        roomNumberIndicator = view.findViewById(R.id.room_number_indicator);
        bedNumberIndicator = view.findViewById(R.id.bed_number_indicator);

        buildingNumber = view.findViewById(R.id.building_number);
        floorNumber = view.findViewById(R.id.floor_number);
        roomNumber = view.findViewById(R.id.room_number);
        bedNumber = view.findViewById(R.id.bed_number);
        customEditor = view.findViewById(R.id.custom_address);

        // onTextChanged receives the whole current text, so its length shows whether the field is
        // empty after each edit; deleting the last digit gives length 0 and brings back the blank
        // box.
        buildingNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                buildingNumberIndicator.setBackgroundResource(s.length() == 0? R.drawable.blank_box : R.drawable.green_box);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        floorNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                floorNumberIndicator.setBackgroundResource(s.length() == 0? R.drawable.blank_box : R.drawable.green_box);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        roomNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                roomNumberIndicator.setBackgroundResource(s.length() == 0? R.drawable.blank_box : R.drawable.green_box);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bedNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bedNumberIndicator.setBackgroundResource(s.length() == 0? R.drawable.blank_box : R.drawable.green_box);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // customEditor has no watcher and no indicator, and only the save button is wired for
        // clicks.
        View saveAddress = view.findViewById(R.id.save_address);
        saveAddress.setOnClickListener(this);
    }

    /**
     * Set by setOnButtonClicked and null until then.
     */
    View.OnClickListener listener;

    public void setOnButtonClicked(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Bound in the constructor; their background resource is the only state the text watchers
     * change.
     */
    View buildingNumberIndicator;
    View floorNumberIndicator;
    View roomNumberIndicator;
    View bedNumberIndicator;

    public EditText buildingNumber;
    public EditText floorNumber;
    public EditText roomNumber;
    public EditText bedNumber;
    public EditText customEditor;

    @Override
    public void onClick(View v) {
        // Clicks that come before a listener is set are dropped; otherwise the clicked save button
        // view is passed on unchanged.
        if (listener != null)
            listener.onClick(v);
    }
}
